/*
 * An AST leaf for a statement label, with node type 130. It prints as the label name followed by a
 * colon and a newline.
 */
package via;

public final class Label extends Node2 {

    public String name;

    public Label() { this.type = 130; }

    public Label(int line, int column) {
        this.type = 130;
        this.line = line;
        this.column = column;
    }

    public final void setName(String name) {
        // Surrounding whitespace is trimmed before storing, so "  outer " becomes "outer". A null
        // or blank name is rejected.
        String trimmed = (name == null) ? null : name.trim();
        if (trimmed == null || "".equals(trimmed)) {
            throw new IllegalArgumentException("invalid label name");
        }
        this.name = trimmed;
    }

    @Override
    public final String format(int indentLevel) {
        StringBuilder builder = new StringBuilder();
        builder.append(makeIndent(indentLevel));
        // If `setName` was never called, `name` is null and prints as "null:".
        builder.append(name);
        builder.append(":\n");
        return builder.toString();
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        // The visitor's return value is ignored because a label has no children.
        visitor.visit(this);
    }
}
