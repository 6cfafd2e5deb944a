/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.util.Iterator;
import java.util.List;

/**
 * The nodes reached from FakeRoot, FakeRoot first.
 */
public final class CallGraph implements Iterable<CallNode> {

    private final List<CallNode> nodes;

    CallGraph(List<CallNode> nodes) {
        this.nodes = nodes;
    }

    @Override
    public Iterator<CallNode> iterator() {
        return nodes.iterator();
    }
}
