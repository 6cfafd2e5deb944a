/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package via;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class FileList implements Iterable<File> {

    private final List<File> files;

    FileList(List<File> files) {
        this.files = files;
    }

    @Override
    public Iterator<File> iterator() {
        return files.iterator();
    }
}
