/*
 * Gives a vertex's text as its file path, unchanged.
 */
package via;

public final class DotFormatter {

    private DotFormatter() {
    }

    public static String format(DependencyVertex vertex) {
        return vertex.getPath();
    }
}
