/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

/**
 * A call site: the function called, the line and the node it leads to.
 */
public final class CallEdge {

    public final CallTarget target;
    final int line;
    final CallNode node;

    CallEdge(CallNode node, int line) {
        this.target = node.getMethod();
        this.line = line;
        this.node = node;
    }
}
