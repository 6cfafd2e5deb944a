package via;

import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * The sources and main file of a call graph, as a cache key.
 */
@EqualsAndHashCode
public final class CallGraphKey {

    public final Set<String> sourcePaths;
    private final String mainPath;

    /**
     * Equality covers both fields, so the set must not change while the key is in use.
     */
    public CallGraphKey(Set<String> sourcePaths, String mainPath) {
        this.sourcePaths = sourcePaths;
        this.mainPath = mainPath;
    }

    public String mainPath() {
        return mainPath;
    }
}
