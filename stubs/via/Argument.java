/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

public class Argument {

    private final int value;

    public Argument(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
