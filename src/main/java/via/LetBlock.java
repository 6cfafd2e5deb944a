/*
 * A `let (...)` block node, with node type 158, made of a required variable list and an optional
 * body. `setVariables` rejects null, but `setBody` accepts it. `format` and `accept` both read
 * `variables` without a null check, so they need `setVariables` to have been called first.
 */
package via;

public final class LetBlock extends Operation {

    public VarList variables;
    public Node body;

    public LetBlock() { this.type = 158; }

    public LetBlock(int start) {
        super(start);
        this.type = 158;
    }

    public final void setVariables(VarList variables) {
        this.assertNotNull(variables);
        this.variables = variables;
        variables.setParent(this);
    }

    public final void setBody(Node body) {
        this.body = body;
        if (body != null) {
            body.setParent(this);
        }
    }

    @Override
    public final String format(int indentLevel) {
        String indent = makeIndent(indentLevel);
        StringBuilder builder = new StringBuilder();
        builder.append(indent);
        builder.append("let (");
        // Prints only the declarations inside the list, not the list node itself.
        printList(this.variables.variables, builder);
        builder.append(") ");
        if (body != null) {
            // The body is formatted at the same level as the `let` and follows ") " on the same
            // line.
            builder.append(body.format(indentLevel));
        }
        return builder.toString();
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        if (visitor.visit(this)) {
            // The variable list is visited before the body, matching the printed order.
            variables.accept(visitor);
            if (body != null) {
                body.accept(visitor);
            }
        }
    }
}
