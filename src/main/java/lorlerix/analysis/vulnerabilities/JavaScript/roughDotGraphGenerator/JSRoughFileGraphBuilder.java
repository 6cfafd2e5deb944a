package lorlerix.analysis.vulnerabilities.JavaScript.roughDotGraphGenerator;

public class JSRoughFileGraphBuilder {

    /**
     * An import of a file that names a module the analysis could not find.
     */
    public static class MissingImport {

        /**
         * Both fields are package-private and start as null.
         */
        String file;
        String module;
    }
}
