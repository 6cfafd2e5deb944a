/*
 * A constructor-call node, with node type 30, that reuses the target and arguments of
 * `Invocation`. An optional anonymous class body can be attached. It prints as `new`, then the
 * target, the argument list in parentheses, and the class body if there is one.
 */
package via;

public final class NewExpression extends Invocation {

    private ClassBody classBody;

    public NewExpression() { this.type = 30; }

    public NewExpression(int start) {
        super(start);
        this.type = 30;
    }

    public final void setClassBody(ClassBody body) {
        // Null is allowed and means there is no class body; the parent link is set only when a
        // body is given.
        this.classBody = body;
        if (body != null) {
            body.setParent(this);
        }
    }

    @Override
    public final String format(int indentLevel) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.makeIndent(indentLevel));
        builder.append("new ");
        // Formatted at level 0 because it follows "new " on the same line.
        builder.append(this.target.format(0));
        builder.append("(");
        if (this.arguments != null) {
            this.printList(this.arguments, builder);
        }
        builder.append(")");
        if (this.classBody != null) {
            builder.append(" ");
            builder.append(this.classBody.format(0));
        }
        return builder.toString();
    }

    @Override
    public final void accept(NodeVisitor visitor) {
        // The visit order is target, then the arguments in order, then the class body, matching
        // the printed order. Children are skipped if `visit` returns false.
        if (visitor.visit(this)) {
            this.target.accept(visitor);

            for (Node arg : this.getArguments()) {
                arg.accept(visitor);
            }

            if (this.classBody != null) {
                this.classBody.accept(visitor);
            }
        }
    }
}
