/*
 * Throwable carrying a list of missing imports, which a static accessor returns as a raw List,
 * exactly as stored.
 */
package via;

import java.util.List;

import lorlerix.analysis.vulnerabilities.JavaScript.roughDotGraphGenerator.JSRoughFileGraphBuilder;

public final class MissingImportException extends Throwable {
    private List<JSRoughFileGraphBuilder.MissingImport> missingImports;

    public static List getMissingImports(MissingImportException missingImportException) {
        return missingImportException.missingImports;
    }


}
