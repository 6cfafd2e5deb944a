package via;

/**
 * A file of the require graph.
 */
public class DependencyVertex {

    /**
     * Equality is by identity, not by path, because equals is not overridden.
     */
    private final String path;

    public DependencyVertex(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
