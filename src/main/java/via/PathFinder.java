package via;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

/**
 * Searches a call graph from the nodes of a source element to the nodes of a destination
 * element. A node matches an element when it lies in the element's file and their lines overlap;
 * a file node counts as lines 0 to 0.
 */
public class PathFinder {

    private final LineNumberElement source;
    private final LineNumberElement destination;
    private final CallGraph graph;

    public PathFinder(LineNumberElement source, LineNumberElement destination, CallGraph graph) {
        this.source = source;
        this.destination = destination;
        this.graph = graph;
    }

    /**
     * Does nothing, because findPaths needs no preparation.
     */
    public static void prepare(File rootDir, String fileName) {
        // the search keeps no state between runs
    }

    /**
     * Breadth first from every source node.
     *
     * @return a shortest path to each destination node reached, callee first and caller last
     */
    public List<List<CallNode>> findPaths() throws IOException {
        Map<CallNode, CallNode> callers = new HashMap<>();
        Queue<CallNode> queue = new LinkedList<>();
        for (CallNode node : graph) {
            // Sources get a null caller, and that null ends the walk back along a path.
            if (matches(node, source)) {
                callers.put(node, null);
                queue.add(node);
            }
        }
        List<CallNode> reached = new ArrayList<>();
        while (!queue.isEmpty()) {
            CallNode node = queue.poll();
            // A source node that also matches the destination yields a one-node path.
            if (matches(node, destination)) {
                reached.add(node);
            }
            for (Iterator<CallEdge> edges = node.edges(); edges.hasNext(); ) {
                CallEdge edge = edges.next();
                // Edges that lead to FakeRoot are skipped entirely.
                if (CallGraphFilter.matchesCallEdge(node, edge)) {
                    for (CallNode target : node.getTargets(edge)) {
                        // The first visit wins, so each node keeps the caller that reached it
                        // first. This gives a path with the fewest edges.
                        if (!callers.containsKey(target)) {
                            callers.put(target, node);
                            queue.add(target);
                        }
                    }
                }
            }
        }
        List<List<CallNode>> paths = new ArrayList<>();
        // Yields one path per destination node reached, in breadth-first order, and none when no
        // destination can be reached.
        for (CallNode node : reached) {
            List<CallNode> path = new ArrayList<>();
            // Walks back through the callers, so the list starts at the destination and ends at a
            // source.
            for (CallNode step = node; step != null; step = callers.get(step)) {
                path.add(step);
            }
            paths.add(path);
        }
        return paths;
    }

    private static boolean matches(CallNode node, LineNumberElement element) throws IOException {
        // A method without a file, such as FakeRoot, never matches.
        CallTarget method = node.getMethod();
        // Only the method's file is canonicalized, so the element's file must already be
        // canonical. Lines overlap inclusively, e.g. 5 to 10 matches 10 to 12 but not 11 to 12.
        return method.getFile() != null && method.getFile().getCanonicalFile().equals(element.getFile())
                && method.getStartLine() <= element.getEndLine() && element.getStartLine() <= method.getEndLine();
    }
}
