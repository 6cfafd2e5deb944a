/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.util.Set;

public interface GraphView {

    Set<CallNode> getTargets(CallEdge edge);
}
