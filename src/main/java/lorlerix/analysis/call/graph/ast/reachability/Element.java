/*
 * Holds a function's name, start and end lines, two body strings and the path of its file. Only
 * the name and the line range have getters, and the name field alone is public and can be
 * reassigned.
 */
package lorlerix.analysis.call.graph.ast.reachability;

/**
 * A function found in a file: its name, lines, body and the file's path.
 */
public class Element {

    public String name;
    private final int startLine;
    private final int endLine;
    private final String body;
    private final String body2;
    private final String path;

    public Element(String name, int startLine, int endLine, String body, String body2, String path) {
        this.name = name;
        this.startLine = startLine;
        this.endLine = endLine;
        this.body = body;
        this.body2 = body2;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
