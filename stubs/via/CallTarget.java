/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Objects;

/**
 * A function, a file's top-level code ("nodejsModule", lines 0 to 0) or FakeRoot (no file).
 */
public final class CallTarget {

    private final File file;
    private final String name;
    private final int startLine;
    private final int endLine;

    CallTarget(File file, String name, int startLine, int endLine) {
        this.file = file;
        this.name = name;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public CallTarget getTarget() {
        return this;
    }

    /**
     * @return the file, as argument 1; null for any other index and for FakeRoot
     */
    public Argument getArgument(int index) {
        try {
            return index == 1 && file != null ? new FileArgument(file.toURI().toURL()) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public File getFile() {
        return file;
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

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallTarget)) {
            return false;
        }
        CallTarget other = (CallTarget) o;
        return Objects.equals(file, other.file) && name.equals(other.name) && startLine == other.startLine;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, name, startLine);
    }
}
