/*
 * Both accessors are synchronized on the single instance, so one thread's check-and-copy can't
 * interleave with another thread setting or reading the folder.
 */
package via;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The folder that holds the node script NodeJsJavaScriptAST/javaScriptParser.js, copied there
 * from the classpath on first use and whenever it is gone.
 */
public enum PathEnvironment {
    INSTANCE;

    private static final String PARSER_SCRIPT = "NodeJsJavaScriptAST/javaScriptParser.js";

    private Path rootPath;

    public synchronized void setRootPath(Path rootPath) {
        this.rootPath = rootPath;
    }

    public synchronized Path getRootPath() {
        // A root set through setRootPath that lacks the script is replaced, as is a missing root.
        if (rootPath == null || !Files.isRegularFile(rootPath.resolve(PARSER_SCRIPT))) {
            try (InputStream script = PathEnvironment.class.getResourceAsStream("/" + PARSER_SCRIPT)) {
                // Each repair makes a new temp folder; earlier ones are not removed here.
                Path root = Files.createTempDirectory("security-agent-js");
                Files.createDirectories(root.resolve(PARSER_SCRIPT).getParent());
                // The plain copy would fail on an existing target, but the folder was just
                // created, so it is empty.
                Files.copy(script, root.resolve(PARSER_SCRIPT));
                rootPath = root;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return rootPath;
    }
}
