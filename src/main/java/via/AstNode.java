package via;

/**
 * The root of a parsed file: a nameless module whose body is the whole script and whose lines,
 * 0 to 0, stand for file scope.
 */
public class AstNode extends ModuleNode {

    /**
     * The path exactly as passed to AstParser.parse, not made absolute or canonical.
     */
    public String filePath;
}
