/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package via;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

public final class FileListFactory {

    private FileListFactory() {
    }

    public static FileList create(Set<String> paths) {
        return new FileList(paths.stream().map(File::new).collect(Collectors.toList()));
    }
}
