/*
 * Creates module sources through a static factory, which must be assigned before any call. If the
 * factory fails for the given root, it retries once with the module's parent directory as root,
 * and a second failure propagates to the caller.
 */
package via;

import java.io.File;

public final class SourceModuleResolver {
    public static ModuleFactory factory = null;

    public static ModuleSource createModule(File rootPath, File moduleAbsolutePath) {
        if (factory == null) {
            throw new RuntimeException("Source file module factory was not initialized");
        }
        ModuleSource moduleSource;
        try {
            moduleSource = factory.createModule(rootPath, moduleAbsolutePath);
        } catch (Exception e) {
            moduleSource = factory.createModule(moduleAbsolutePath.getParentFile(), moduleAbsolutePath);
        }
        return moduleSource;

    }
}
