/*
 * A string literal node, with node type 39, whose length follows its value. Its value is printed
 * as stored, without quotes.
 */
package via;

public final class StringLiteral extends Node {

    /**
     * Public, so code can assign it directly and bypass the null check in `setValue`. The parent
     * finder compares this field directly.
     */
    public String value;

    public StringLiteral() { this.type = 39; }

    public StringLiteral(int start, String value) {
        super(start);
        this.type = 39;
        this.setValue(value);
        this.setLength(value.length());
    }

    public final void setValue(String value) {
        this.assertNotNull(value);
        this.value = value;
        // The node's length is kept equal to the value's length on every change.
        this.setLength(value.length());
    }

    public final int length() {
        // Returns 0 when no value was ever set, as after the no-argument constructor.
        return (this.value == null) ? 0 : this.value.length();
    }

    @Override
    public final String format(int indentLevel) {
        String prefix = this.makeIndent(indentLevel);
        String text = (this.value == null) ? "<null>" : this.value;
        return prefix + text;
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
