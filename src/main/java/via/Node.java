/*
 * Base of the project's AST: each node keeps its parent, start position, length and line, and
 * subclasses define how it formats as text at an indent level and how visitors walk it.
 */
package via;

import java.util.List;

/**
 * A node of the project's JavaScript AST.
 */
public abstract class Node {

    protected int type;
    public int line;
    public int column;
    public Node parent;
    /**
     * Absolute character offset of the start, as passed to Node(int); the no-argument constructor
     * leaves it 0.
     */
    protected int position;
    /**
     * No constructor sets this; it stays 0 until setLength is called.
     */
    protected int length;

    public Node() {
    }

    public Node(int start) {
        this.position = start;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    /**
     * Rejects null with an IllegalArgumentException.
     */
    protected void assertNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("arg cannot be null");
        }
    }

    /**
     * @return two spaces a level
     */
    protected String makeIndent(int indentLevel) {
        // Level 3 gives six spaces; zero or a negative level gives "".
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < indentLevel; i++) {
            indent.append("  ");
        }
        return indent.toString();
    }

    /**
     * Appends the nodes, each formatted without indent, separated by ", ".
     */
    protected void printList(List<? extends Node> nodes, StringBuilder builder) {
        // Nodes a and b give "a, b"; an empty list appends nothing.
        for (int i = 0; i < nodes.size(); i++) {
            builder.append(i == 0 ? "" : ", ").append(nodes.get(i).format(0));
        }
    }

    public abstract String format(int indentLevel);

    public abstract void accept(NodeVisitor visitor);
}
