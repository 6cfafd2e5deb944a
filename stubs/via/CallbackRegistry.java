/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.io.File;
import java.util.function.Function;

public final class CallbackRegistry {

    static volatile Function<File, String> mainResolver = folder -> null;

    private CallbackRegistry() {
    }

    /**
     * @param resolver gives the main file of a package folder holding a package.json
     */
    public static void setMainResolver(Function<File, String> resolver) {
        mainResolver = resolver;
    }
}
