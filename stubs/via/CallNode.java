/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CallNode implements GraphView {

    private final CallTarget method;
    final List<CallEdge> edges = new ArrayList<>();

    CallNode(CallTarget method) {
        this.method = method;
    }

    public Iterator<CallEdge> edges() {
        return edges.iterator();
    }

    public CallTarget getMethod() {
        return method;
    }

    public Instruction getInstruction() {
        return Instruction.INSTANCE;
    }

    @Override
    public Set<CallNode> getTargets(CallEdge edge) {
        return Collections.singleton(edge.node);
    }

    @Override
    public String toString() {
        String file = method.getFile() == null ? "FakeRoot" : method.getFile().getName().replaceAll("\\.js$", "");
        return "Node: <Code body of function L" + file + "/" + method.getName() + ">";
    }
}
