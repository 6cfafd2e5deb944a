/*
 * A node for a statement carrying one or more labels, with node type 133. `addLabel` and `setBody`
 * set the parent link on each child they receive. `format` prints every label and then the body
 * one indent level deeper. `accept` visits the block, then each label, then the body. Both
 * `format` and `accept` need a body to have been set.
 */
package via;

import java.util.ArrayList;
import java.util.List;

public final class LabeledBlock extends Node {

    public List<Label> labels;
    public Node body;

    public LabeledBlock() {
        this.labels = new ArrayList<>();
        this.type = 133;
    }

    public LabeledBlock(int start) {
        super(start);
        this.labels = new ArrayList<>();
        this.type = 133;
    }

    public final void addLabel(Label label) {
        this.assertNotNull(label);
        this.labels.add(label);
        label.setParent(this);
    }

    /**
     * Linear search by name that returns null if no label matches. A null `name` throws
     * NullPointerException even when the list is empty.
     */
    public final Label findLabel(String name) {
        for (Label label : labels) {
            if (name.equals(label.name)) {
                return label;
            }
        }
        return null;
    }

    public final void setBody(Node body) {
        this.assertNotNull(body);
        this.body = body;
        body.setParent(this);
    }

    public final Label firstLabel() {
        // Throws IndexOutOfBoundsException if no label was added.
        return labels.get(0);
    }

    @Override
    public final String format(int indentLevel) {
        StringBuilder builder = new StringBuilder();
        for (Label label : labels) {
            builder.append(label.format(indentLevel));
        }
        builder.append(body.format(indentLevel + 1));
        return builder.toString();
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        // If `visit` returns false, the labels and body are not visited.
        if (visitor.visit(this)) {
            for (Node label : labels) {
                label.accept(visitor);
            }
            body.accept(visitor);
        }
    }
}
