/*
 * Builds a module source from a base and a destination directory; if that throws, it retries once
 * with the destination's parent as the base.
 */
package via;

import java.io.File;

public final class ParentFallbackResolver implements ModuleFactory {


    @Override
    public final ModuleSource createModule(
            File baseDir,
            File destDir) {
      try {
        return ProjectContext.fromFiles(baseDir, destDir);
      } catch (Exception ioe) {
        // Any exception from the first attempt triggers this retry; an exception here propagates
        // to the caller.
        return ProjectContext.fromFiles(destDir.getParentFile(), destDir);
      }
    }
}
