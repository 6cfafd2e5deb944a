/*
 * Makes a vertex whose path is the file's path as given, not canonicalised.
 */
package via;

import java.io.File;

public final class DotNodeFactory {

    private DotNodeFactory() {
    }

    public static DependencyVertex create(File file) {
        return new DependencyVertex(file.getPath());
    }
}
