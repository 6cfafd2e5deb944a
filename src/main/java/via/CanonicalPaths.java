/*
 * Finds a package folder's main file after first resolving the folder to its canonical path.
 */
package via;

import java.io.File;
import java.io.IOException;

public final class CanonicalPaths {

    private CanonicalPaths() {
    }

    public static File getMainFile(File module) throws IOException {
        return MainFileUtils.findMainFile(module.getCanonicalFile());
    }
}
