/*
 * A traversal callback: each node's `accept` passes itself to `visit`, and nodes with children
 * skip those children when it returns false.
 */
package via;

public interface NodeVisitor {
    boolean visit(Node node);
}
