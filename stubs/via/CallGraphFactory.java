/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.io.File;
import java.util.Set;

public final class CallGraphFactory {

    static volatile File baseDir = new File(".");

    private CallGraphFactory() {
    }

    /**
     * @param dir the folder that relative paths resolve against
     */
    public static void setBaseDir(File dir) {
        baseDir = dir;
    }

    public static CallGraphSession createSession(File rootDir, Set<File> entries, Set<File> sources) {
        return new CallGraphSession(rootDir, entries, sources);
    }
}
