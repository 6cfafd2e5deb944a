/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SourceCache {

    /**
     * The parsed files (Rhino's AstRoot) by canonical path.
     */
    public static final Map<String, Object> entries = new ConcurrentHashMap<>();
    /**
     * Each file's nodes in the last graph, by canonical path.
     */
    public static final Map<String, Set<CallNode>> sourceFiles = new ConcurrentHashMap<>();

    private SourceCache() {
    }
}
