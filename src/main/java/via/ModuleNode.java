package via;

/**
 * A function: its name, its lines and its body; moduleName names the file it lies in.
 */
public class ModuleNode extends Node2 {

    public String moduleName;
    public String name;
    public Node body;
    public int endLine;

    /**
     * @return the function's name, "" for an anonymous function
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * The start line is the line JsParser copies from Rhino; endLine is Rhino's end line of the
     * function.
     */
    public int getStartLine() {
        return line;
    }

    @Override
    public String format(int indentLevel) {
        // Prints only the body, so the function's name does not appear in the output.
        return body.format(indentLevel);
    }

    @Override
    public void accept(NodeVisitor visitor) {
        if (visitor.visit(this)) {
            body.accept(visitor);
        }
    }
}
