/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

public class CallGraphException extends Exception {

    private static final long serialVersionUID = 1L;

    public CallGraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
