/*
 * Turns paths into canonical strings with "/" separators, so one file gives one string whichever
 * separator its path used.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

public final class PathNormalizer {

    private PathNormalizer() {
    }

    /**
     * @return the canonical path with "/" separators
     */
    public static String normalizePath(Path path) {
        return normalizeFile(path.toFile());
    }

    public static String normalizeFile(File file) {
        try {
            // Canonicalising resolves "." and ".." and symbolic links; an I/O error is rethrown
            // unchecked.
            return file.getCanonicalPath().replace('\\', '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
