package lorlerix.analysis.call.graph.ast.reachability;

/**
 * What a function is looked up by: a line in it, its name, or its body text.
 */
public enum Type {
    /**
     * Renaming a constant changes the text that name() returns and valueOf() accepts.
     */
    LINE,
    METHOD,
    DATA
}
