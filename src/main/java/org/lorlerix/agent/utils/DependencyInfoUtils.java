/*
 * Static helpers over DependencyInfo. One links flat keyed records into trees, one derives a
 * fallback SHA-1 from type, name and version, and one makes a childless copy marked as deduped.
 * The tree builder appends to the children lists of the records in the map it is given, so
 * building twice from the same map adds the children a second time.
 */
package org.lorlerix.agent.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

import com.google.common.hash.Hashing;

public class DependencyInfoUtils {

    private DependencyInfoUtils() {
    }

    /**
     * Builds the trees under the direct keys, breadth first. The first meeting of a key expands the
     * shared instance from the map; every later meeting, cycles included, becomes a childless
     * "deduped" copy. Keys missing from the map are skipped.
     */
    public static Collection<DependencyInfo> buildHierarchyTreeDeduped(Set<String> directs, Map<String, Set<String>> keyToChildKeys,
                                                                       Map<String, DependencyInfo> keyToDependency) {
        List<DependencyInfo> result = new LinkedList<>();
        // Every direct key starts as seen, so a direct that also shows up as a child gets a
        // deduped copy there instead of a second expansion.
        Set<String> seen = new HashSet<>(directs);
        Queue<String> queue = new LinkedList<>();
        for (String direct : directs) {
            DependencyInfo dependency = keyToDependency.get(direct);
            if (dependency != null) {
                result.add(dependency);
                // A direct key with no record is neither returned nor expanded.
                queue.add(direct);
            }
        }
        while (!queue.isEmpty()) {
            String key = queue.poll();
            // The parent is never null here, because only keys that have a record are ever queued.
            DependencyInfo parent = keyToDependency.get(key);
            for (String childKey : keyToChildKeys.getOrDefault(key, Collections.emptySet())) {
                DependencyInfo child = keyToDependency.get(childKey);
                if (child == null) {
                    continue;
                }
                // For example, with a->b, a->c and b->c, where c is met under a first: c is
                // expanded under a and gets a deduped copy under b. A cycle b->a likewise ends in
                // a copy.
                if (seen.add(childKey)) {
                    parent.getChildren().add(child);
                    queue.add(childKey);
                } else {
                    // Copies have no children and are never queued, which keeps the walk finite.
                    parent.getChildren().add(dedupedCopy(child));
                }
            }
        }
        return result;
    }

    /**
     * The SHA-1 of "type:name@version", the key of a package whose file digest is unknown.
     */
    @SuppressWarnings("deprecation")
    public static String calculateAdditionalSha1(String name, String version, DependencyType type) {
        if (StringUtils.isBlank(name) || StringUtils.isBlank(version)) {
            // A blank name or version gives null instead of a hash.
            return null;
        }
        // The input is type, colon, name, at-sign and version joined as UTF-8 text, and the digest
        // is returned as lowercase hex.
        return Hashing.sha1().hashString(type + ":" + name + "@" + version, StandardCharsets.UTF_8).toString();
    }

    private static DependencyInfo dedupedCopy(DependencyInfo original) {
        // The copy takes the identity and file fields but not the children, so a deduped node is
        // always a leaf.
        DependencyInfo copy = new DependencyInfo(original.getGroupId(), original.getArtifactId(), original.getVersion());
        copy.setSha1(original.getSha1());
        copy.setAdditionalSha1(original.getAdditionalSha1());
        copy.setDependencyType(original.getDependencyType());
        copy.setSystemPath(original.getSystemPath());
        copy.setFilename(original.getFilename());
        copy.setDependencyFile(original.getDependencyFile());
        copy.setOptional(original.isOptional());
        copy.setDeduped(true);
        return copy;
    }
}
