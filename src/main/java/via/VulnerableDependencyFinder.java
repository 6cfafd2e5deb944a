/*
 * Builds a directed graph from the children lists of the given root dependencies. For each
 * distinct vulnerability, it returns the dependencies that are both reachable from those roots and
 * able to reach a node matching the vulnerability. The graph is built once, in the constructor.
 * Building it empties the children list of every dependency it expands, so afterwards the graph
 * holds the only copy of the tree. Each lookup walks the graph forward from the roots and the
 * reversed graph from the matching nodes, then intersects the two sets.
 */
package via;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jgrapht.Graphs;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jgrapht.traverse.GraphIterator;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

public final class VulnerableDependencyFinder {

    private final AnalysisVulnerabilityElements vulnerabilityElements;
    private final DefaultDirectedGraph<DependencyInfo, DefaultEdge> graph;
    private final Collection<DependencyInfo> dependencies;

    public VulnerableDependencyFinder(AnalysisInput flowInput, Collection<DependencyInfo> dependencies) {
        this.vulnerabilityElements = flowInput.vulnerabilityElements;
        this.dependencies = dependencies;
        // Building the graph clears the children of the input objects, so callers cannot walk
        // those trees after construction.
        this.graph = buildGraph(dependencies);

    }

    public final Map<AnalysisLibVulnerability, Set<DependencyInfo>> findVulnerableDependencies() {
        // distinct keeps toMap from throwing when one vulnerability is listed under several sha1
        // keys.
        return vulnerabilityElements.getSha1ToElements().values().stream()
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toMap(Function.identity(), this::findDependenciesFor));
    }

    private Set<DependencyInfo> findDependenciesFor(AnalysisLibVulnerability vulnerability) {
        // This set and the reversed graph do not depend on the vulnerability, because the graph is
        // fixed after construction.
        final Set<DependencyInfo> reachable = GraphReachability.reachable(this.graph, dependencies);

        DefaultDirectedGraph<DependencyInfo, DefaultEdge> reversedGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // Reversing the edges lets a walk from the vulnerable nodes move toward everything that
        // depends on them.
        Graphs.addGraphReversed(reversedGraph, graph);

        // Only nodes reachable from the roots are tested, because the search is a depth-first walk
        // starting at them.
        final Set<DependencyInfo> source = findVulnerableNodes(graph, vulnerability);

        final Set<DependencyInfo> reachesVulnerability = GraphReachability.reachable(reversedGraph, source);

        // intersection
        return new HashSet<>(Sets.intersection(reachable, reachesVulnerability));
    }

    private DefaultDirectedGraph<DependencyInfo, DefaultEdge> buildGraph(Collection<DependencyInfo> nodes) {
        DefaultDirectedGraph<DependencyInfo, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);

        // Vertices are matched by DependencyInfo equality, so a root already added as some earlier
        // root's descendant is skipped, along with its already-expanded edges.
        for (DependencyInfo child : nodes) {
            // don't process already-processed nodes
            if (graph.containsVertex(child)) {
                continue;
            }

            // add the node without the children
            graph.addVertex(child);

            // add all the edges
            addChildEdges(graph, child);
        }

        return graph;
    }

    private void addChildEdges(DefaultDirectedGraph<DependencyInfo, DefaultEdge> graph, DependencyInfo dependency) {
        // Equal DependencyInfo objects in different subtrees merge into one vertex, and only the
        // first one expanded contributes its children.
        Collection<DependencyInfo> children = dependency.getChildren();

        // go over children
        for (DependencyInfo child : children) {
            // add new node to graph
            if (!graph.containsVertex(child)) {
                graph.addVertex(child);
                // Only new vertices are expanded, so each node's children are read once and cycles
                // terminate.
                addChildEdges(graph, child); // this is recursion
            }

            // The edge is added even when the child was already present, so every parent–child
            // link from the input is kept.
            graph.addEdge(dependency, child);
        }

        /**
         * save memory: no need to store the children on the object; the graph has them now.
         */
        dependency.getChildren().clear();
    }

    private Set<DependencyInfo> findVulnerableNodes(DefaultDirectedGraph<DependencyInfo, DefaultEdge> graph, AnalysisLibVulnerability vulnerability) {
        // Uses the dependencies field as its start vertices, not the collection passed to
        // buildGraph.
        final GraphIterator<DependencyInfo, DefaultEdge> it = new DepthFirstIterator<>(graph, dependencies);
        Set<DependencyInfo> matches = new HashSet<>();

        while (it.hasNext()) {
            DependencyInfo info = it.next();
            if (DependencyHelper.matchesVulnerability(info, vulnerability)) {
                matches.add(info);
            }
        }

        return matches;
    }
}
