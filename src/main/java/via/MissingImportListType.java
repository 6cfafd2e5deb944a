/*
 * Gson type token that captures the full generic type, a List of missing imports, so the element
 * type survives deserialization.
 */
package via;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import lorlerix.analysis.vulnerabilities.JavaScript.roughDotGraphGenerator.JSRoughFileGraphBuilder;

public final class MissingImportListType extends TypeToken<List<JSRoughFileGraphBuilder.MissingImport>> {
}
