/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.net.URL;

public class FileArgument extends Argument {

    private final URL file;

    public FileArgument(URL file) {
        super(0);
        this.file = file;
    }

    public URL getFile() {
        return file;
    }
}
