/*
 * Lists files as one line of paths; sorting makes the text the same whatever order the collection
 * has.
 */
package via;

import java.io.File;
import java.util.Collection;
import java.util.stream.Collectors;

public final class EntriesWriter {

    private EntriesWriter() {
    }

    /**
     * @return the paths, sorted, joined with ", "
     */
    public static String format(Collection<File> files) {
        return files.stream().map(File::getPath).sorted().collect(Collectors.joining(", "));
    }
}
