/*
 * Base class for operations with a single operand. `setChild` stores the child, links its parent,
 * and stretches this node's length to end where the child ends.
 */
package via;

public abstract class UnaryNode extends Operation {

    protected Node child;
    public UnaryNode() {
    }

    public UnaryNode(int start) {
        super(start);
    }

    public Node getChild() {
        return child;
    }

    public void setChild(Node child) {
        this.child = child;
        // Example: this node at position 5 and a child at 7 with length 3 give a length of 5. A
        // null child throws NullPointerException here.
        this.setLength(child.getPosition() + child.getLength() - getPosition());
        child.setParent(this);
    }
}
