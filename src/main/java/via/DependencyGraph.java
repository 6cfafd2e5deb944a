/*
 * A directed require graph over DependencyVertex with plain edges; parallel edges are refused and
 * loops allowed.
 */
package via;

import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

public class DependencyGraph extends DefaultDirectedGraph<DependencyVertex, DefaultEdge> {

    private static final long serialVersionUID = 1L;

    public DependencyGraph() {
        super(DefaultEdge.class);
    }
}
