package via;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the builds record per thread: the parse errors of the loaded files (the map of
 * {@link JsAstLoader}), and the call graph engine's errors by file.
 */
public final class CallGraphRegistry {

    /**
     * The very same map object as JsAstLoader's, so entries made through either are seen through
     * both.
     */
    public static final Map<String, Map<String, Set<String>>> parseErrorsByThread = JsAstLoader.parseErrorsByThread;
    public static final Map<String, Map<String, Set<String>>> tracesByThread = new ConcurrentHashMap<>();

    private CallGraphRegistry() {
    }
}
