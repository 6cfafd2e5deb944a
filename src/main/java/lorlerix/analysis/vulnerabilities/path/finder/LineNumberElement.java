/*
 * Records a line range of a file together with the element names found there. The file is kept in
 * canonical form, while the root folder and the element set are stored as given.
 */
package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * A place in a file: its lines, and the elements named there.
 */
public class LineNumberElement {

    private final File rootDir;
    private final File file;
    private final Set<String> elements;
    private final int startLine;
    private final int endLine;

    public LineNumberElement(File rootDir, File file, Set<String> elements, int startLine, int endLine) throws IOException {
        this.rootDir = rootDir;
        // getCanonicalFile resolves ".." and symbolic links, and may throw the IOException the
        // constructor declares.
        this.file = file.getCanonicalFile();
        this.elements = elements;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getPath();
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
