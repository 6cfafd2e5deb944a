/*
 * Collects the vertices reachable from a set of starts in one breadth-first walk that follows edge
 * directions.
 */
package via;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.traverse.BreadthFirstIterator;

public class GraphReachability {

    /**
     * @return every vertex reachable from the starts, the starts included
     */
    public static <V, E> Set<V> reachable(Graph<V, E> graph, Collection<V> starts) {
        Set<V> result = new HashSet<>();
        // With no starts this returns an empty set instead of handing the iterator an empty start
        // collection.
        if (!starts.isEmpty()) {
            new BreadthFirstIterator<>(graph, starts).forEachRemaining(result::add);
        }
        return result;
    }
}
