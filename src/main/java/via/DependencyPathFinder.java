/*
 * For each distinct vulnerability, finds every chain of dependencies that runs from one of the
 * given roots down to a dependency whose artifact id equals the vulnerability's artifact id. The
 * search is depth-first from each root and shares one prefix list, which grows on entry to a
 * dependency and shrinks on exit. It stops at any dependency whose sha1 and additional sha1 are
 * both unknown. Found chains are deduplicated, then each element is replaced by a serialized copy
 * with its children emptied, so a returned path holds no subtrees.
 */
package via;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public final class DependencyPathFinder {

    /**
     * Keys built from the input hashes; a dependency matching neither of its two hashes is skipped
     * together with its whole subtree.
     */
    private final Set<HashKey> knownHashes;
    private final AnalysisVulnerabilityElements vulnerabilityElements;
    private final Collection<DependencyInfo> dependencies;

    public DependencyPathFinder(AnalysisInput flowInput, Collection<DependencyInfo> dependencies) {
        this.knownHashes = DependencyHelper.toKeys(flowInput.hashes);
        this.vulnerabilityElements = flowInput.vulnerabilityElements;
        this.dependencies = dependencies;
    }

    public final Map<AnalysisLibVulnerability, Set<List<DependencyInfo>>> findVulnerablePaths() {
        // A vulnerability listed under several sha1 keys appears once only because of distinct,
        // since Collectors.toMap throws IllegalStateException on a duplicate key.
        return vulnerabilityElements.getSha1ToElements().values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toMap(Function.identity(), this::pathsFor));
    }

    /**
     * Each root starts with a fresh empty prefix; chains are gathered into a set before cloning,
     * so equal chains found from different roots are cloned once.
     */
    private Set<List<DependencyInfo>> pathsFor(AnalysisLibVulnerability vuln) {
        return dependencies.stream()
                .map(d -> collectPaths(d, vuln, new LinkedList<>()))
                .flatMap(Set::stream)
                .collect(Collectors.toSet())
                .stream()
                .map(this::cloneChain)
                .collect(Collectors.toSet());
    }

    private List<DependencyInfo> cloneChain(List<DependencyInfo> chain) {
        return chain.stream()
                .map(this::cloneWithoutChildren)
                .collect(Collectors.toList());
    }

    private DependencyInfo cloneWithoutChildren(DependencyInfo original) {
        // SerializationUtils.clone copies the whole object graph, so clearing the clone's children
        // leaves the original's tree untouched.
        DependencyInfo clone = SerializationUtils.clone(original);
        clone.getChildren().clear();
        return clone;
    }

    private Set<List<DependencyInfo>> collectPaths(DependencyInfo dependency, AnalysisLibVulnerability vuln, List<DependencyInfo> prefix) {
        // This check runs before the dependency joins the prefix, so a pruned dependency never
        // appears in any chain.
        if (!knownHashes.contains(new HashKey(dependency.getSha1())) && !knownHashes.contains(new HashKey(dependency.getAdditionalSha1()))) {
            return Collections.emptySet();
        }

        Set<List<DependencyInfo>> paths = new HashSet<>();

        prefix.add(dependency);

        if (dependency.getArtifactId() != null && dependency.getArtifactId().equals(vuln.getArtifactId())) {
            // The prefix is copied because it keeps changing; the search still descends after a
            // match, so with A→B→C where B and C both match, it yields [A,B] and [A,B,C].
            paths.add(new LinkedList<>(prefix));
        }

        paths.addAll(collectChildPaths(vuln, prefix, dependency));
        // A dependency is never already on the prefix when added, so it occurs once there and
        // remove drops exactly this entry, restoring the prefix for the caller's next sibling.
        prefix.remove(dependency);

        return paths;
    }

    private Set<List<DependencyInfo>> collectChildPaths(AnalysisLibVulnerability vuln, List<DependencyInfo> prefix, DependencyInfo dependency) {
        Set<List<DependencyInfo>> paths = new HashSet<>();

        for (DependencyInfo child : dependency.getChildren()) {
            // Skipping children already on the current chain makes cycles terminate; a dependency
            // reached through different branches is still explored again on each branch.
            if (!prefix.contains(child)) {
                paths.addAll(collectPaths(child, vuln, prefix));
            }
        }
        return paths;
    }
}
