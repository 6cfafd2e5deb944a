/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

/**
 * The one instruction of every node: the use of a call edge is the edge's line.
 */
public final class Instruction implements LineSource {

    static final Instruction INSTANCE = new Instruction();

    private Instruction() {
    }

    public Argument[] getUses(CallEdge edge) {
        return new Argument[]{new Argument(edge.line)};
    }

    @Override
    public int lineOf(int value) {
        return value;
    }
}
