/*
 * Reads a file as UTF-8 and parses it with JsParser in tolerant mode, so syntax errors go to an
 * ErrorCollector instead of ending the parse. The returned root carries the path it was read from.
 */
package via;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Parses a JavaScript file as it is, without the node step of {@link JsAstLoader}.
 */
public final class AstParser {

    private AstParser() {
    }

    public static AstNode parse(String path) {
        String source;
        try {
            source = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Prefixing "//" turns the shebang line into a comment the parser accepts, and keeps every
        // line number unchanged.
        if (source.startsWith("#!")) {
            source = "//" + source;
        }
        ParserOptions options = new ParserOptions();
        options.errorListener = new ErrorCollector();
        options.tolerant = true;
        options.comments = true;
        AstNode ast = new JsParser(options, options.errorListener).parse(source, path, 1);
        ast.filePath = path;
        return ast;
    }
}
