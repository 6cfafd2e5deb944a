/*
 * A call node holding a target and an ordered argument list; each child added through the setters
 * gets this call as its parent, so walks upward from a child reach the call.
 */
package via;

import java.util.ArrayList;
import java.util.List;

/**
 * A call: target(arguments).
 */
public class Invocation extends Node {

    protected Node target;
    protected List<Node> arguments = new ArrayList<>();

    public Invocation() {
    }

    public Invocation(int start) {
        super(start);
    }

    public Node getTarget() {
        return target;
    }

    /**
     * A null target fails here, since its parent is set at once.
     */
    public void setTarget(Node target) {
        this.target = target;
        target.setParent(this);
    }

    public List<Node> getArguments() {
        return arguments;
    }

    public void addArgument(Node argument) {
        arguments.add(argument);
        argument.setParent(this);
    }

    @Override
    public String format(int indentLevel) {
        // Only the call itself is indented; target and arguments print at level 0, so level 1 with
        // arguments a and b gives "  f(a, b)".
        StringBuilder builder = new StringBuilder(makeIndent(indentLevel)).append(target.format(0)).append("(");
        printList(arguments, builder);
        return builder.append(")").toString();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        // A false visit skips the target and all arguments; otherwise the target is visited first,
        // then the arguments in order.
        if (visitor.visit(this)) {
            target.accept(visitor);
            for (Node argument : arguments) {
                argument.accept(visitor);
            }
        }
    }
}
