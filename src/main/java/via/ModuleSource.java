/*
 * Wraps a module file and opens a fresh byte stream on each call; closing it is the caller's job.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The source of a module file.
 */
public class ModuleSource {

    private final File file;

    public ModuleSource(File file) {
        this.file = file;
    }

    public InputStream openStream() throws IOException {
        return Files.newInputStream(file.toPath());
    }
}
