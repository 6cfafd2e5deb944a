/*
 * Matches dependencies to vulnerabilities by SHA-1, and wraps hash strings as set keys.
 */
package via;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

public class DependencyHelper {

    /**
     * Duplicate hashes collapse into one key because HashKey compares by value; a null hash also
     * becomes a key.
     */
    public static Set<HashKey> toKeys(Collection<String> hashes) {
        return hashes.stream().map(HashKey::new).collect(Collectors.toSet());
    }

    /**
     * @return true when the vulnerability's SHA-1 is the dependency's SHA-1 or additional SHA-1
     */
    public static boolean isVulnerableDependency(DependencyInfo dependency, AnalysisLibVulnerability vulnerability) {
        String sha1 = vulnerability.getSha1();
        // A null vulnerability SHA-1 matches nothing, even a dependency whose own SHA-1 is null.
        return sha1 != null && (sha1.equals(dependency.getSha1()) || sha1.equals(dependency.getAdditionalSha1()));
    }

    /**
     * Applies exactly the same test as isVulnerableDependency.
     */
    public static boolean matchesVulnerability(DependencyInfo dependency, AnalysisLibVulnerability vulnerability) {
        return isVulnerableDependency(dependency, vulnerability);
    }
}
