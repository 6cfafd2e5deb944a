/*
 * Builds a DependencyGraph from DOT text, with one vertex per DOT node id and one plain edge per
 * DOT edge.
 */
package via;

import java.io.StringReader;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.io.DOTImporter;

public final class DependencyGraphBuilder {

    private DependencyGraphBuilder() {
    }

    /**
     * Reads the DOT text of {@link JsReachabilityGraphBuilder#buildGraph}, one vertex a file path.
     */
    public static DependencyGraph importGraph(String dot) {
        DependencyGraph graph = new DependencyGraph();
        // Labels and attributes are dropped; each vertex's path is the DOT node id exactly as
        // written.
        new DOTImporter<DependencyVertex, DefaultEdge>((id, attributes) -> new DependencyVertex(id),
                (from, to, label, attributes) -> new DefaultEdge()).importGraph(graph, new StringReader(dot));
        return graph;
    }
}
