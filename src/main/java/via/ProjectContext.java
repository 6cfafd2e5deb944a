package via;

import java.io.File;

/**
 * Opens module files of a project.
 */
public final class ProjectContext {

    /**
     * The project folder of the running analysis, and the path it was given as.
     */
    public static File root;
    public static File rootFile;

    private ProjectContext() {
    }

    /**
     * @throws IllegalArgumentException when the file does not lie under the root
     */
    public static ModuleSource fromFiles(File root, File file) {
        // Both sides are made absolute and normalized, so "root/a/../b" counts as under root; the
        // check is lexical and follows no links.
        if (!file.getAbsoluteFile().toPath().normalize().startsWith(root.getAbsoluteFile().toPath().normalize())) {
            throw new IllegalArgumentException(file + " is not under " + root);
        }
        return new ModuleSource(file);
    }
}
