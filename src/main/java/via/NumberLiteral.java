/*
 * A numeric literal node, with node type 40, that keeps both its source text and its numeric
 * value. `format` prints the text, so a literal written as 1e3 prints as 1e3 rather than 1000.0.
 */
package via;

public final class NumberLiteral extends Node {

    public double number;
    private String text;

    public NumberLiteral() { this.type = 40; }

    /**
     * The text must be non-null, and the node's length is set to the text's length.
     */
    private NumberLiteral(int start, String value) {
        super(start);
        this.type = 40;
        this.assertNotNull(value);
        this.text = value;
        this.setLength(value.length());
    }

    public NumberLiteral(int start, String value, double number) {
        this(start, value);
        this.number = number;
    }

    @Override
    public final String format(int indentLevel) {
        String prefix = this.makeIndent(indentLevel);
        // "<null>" only appears for nodes made with the no-argument constructor, because only the
        // private constructor sets `text`.
        String value = (this.text == null) ? "<null>" : this.text;
        return prefix + value;
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
