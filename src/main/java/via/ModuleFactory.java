/*
 * Creates the module source for a file under a given root directory.
 */
package via;

import java.io.File;

public interface ModuleFactory {
    ModuleSource createModule(File rootPath, File moduleAbsolutePath);
}
