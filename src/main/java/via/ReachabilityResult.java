/*
 * Pairs a DOT graph text with a set of files and compares by value on both fields, storing the set
 * as given; empty() gives a graph with no nodes and an immutable empty file set.
 */
package via;

import java.io.File;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

public final class ReachabilityResult {

    public final String dotGraph;
    public final Set<File> files;

    public ReachabilityResult(String dotGraph, Set<File> files) {
        this.dotGraph = dotGraph;
        this.files = files;
    }

    public static ReachabilityResult empty() {
        return new ReachabilityResult("digraph {}", Collections.emptySet());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReachabilityResult)) {
            return false;
        }
        ReachabilityResult that = (ReachabilityResult) o;
        return Objects.equals(dotGraph, that.dotGraph)
                && Objects.equals(files, that.files);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields equals compares, keeping equal results in the same hash
        // bucket.
        return Objects.hash(dotGraph, files);
    }
}
