/*
 * Python-specific hooks of the analyzer. It starts an analysis run over the project directory
 * using a file list built from a set of paths. It resolves a path under a file's canonical path.
 * It gathers a file's declared types while leaving out class and file nodes. It also parses
 * delimited vulnerable-element strings into rules.
 */
package via;

import com.google.common.collect.Queues;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public final class PythonAnalyzer extends AbstractAnalyzer {

    @Override
    protected final AnalysisRun createResult(Set<String> files, Consumer<String> onMissingImport, Predicate<AnalyzedUnit> shouldAnalyze) {
        return AnalysisRun.create(Language.Python, new File(projectDir), toFileList(files), onMissingImport, options, shouldAnalyze);
    }

    @Override
    @SneakyThrows
    protected final String resolvePath(String path, File file) {
        // The file is treated as a directory to join under; for example, a file /p/src with path
        // mod.py gives /p/src/mod.py.
        return Paths.get(file.getCanonicalPath(), path).toAbsolutePath().toString();
    }

    private FileList toFileList(Set<String> roughSetOfFiles) {
        try {
            // Any failure while logging the path set is swallowed, so the file list is still
            // built.
            logger.log("Rough set of files: " + new Gson().toJson(roughSetOfFiles));
        } catch (Throwable ex) {
            // ignore
        }

        return FileListFactory.create(roughSetOfFiles);
    }

    @Override
    protected final Set<ARType> collectTypes(ARFile file) {
        ArrayDeque<ARType> queue = Queues.newArrayDeque();
        queue.add(file);

        Set<ARType> items = new HashSet<>();

        while (!queue.isEmpty()) {
            ARType item;

            // Breadth-first walk: ARClass and ARFile nodes are not collected, yet their
            // declarations are still queued, so members nested inside classes are reached.
            if (!((item = queue.poll()) instanceof ARClass) && !(item instanceof ARFile)) {
                items.add(item);
            }

            queue.addAll(item.getDeclarations());
        }

        return items;
    }

    @Override
    protected final VulnerabilityRule toVulnerability(VulnerableElement element) {
        String container = element.getElement();

        String method = null, target;
        // Element format is class@@@target%%% or class@@@target&&&method%%%; for A@@@B&&&m%%% the
        // target is B and the method m, while without &&& the method stays null.
        if (container.contains("&&&")) {
            target = extractBetween(container, "@@@", "&&&");
            method = extractBetween(container, "&&&", "%%%");
        } else {
            target = extractBetween(container, "@@@", "%%%");
        }

        // The element must contain @@@; otherwise indexOf returns -1 and substring throws.
        String targetClass = container.substring(0, container.indexOf("@@@"));

        return new VulnerabilityRule(targetClass, target, method, new RuleOptions());
    }

    private static String extractBetween(String input, String start, String end) {
        String result = null;

        String[] parts;

        // Only the text after the last occurrence of start is used, cut at the first following
        // end; the delimiters contain no regex metacharacters, so split matches them literally.
        if ((parts = input.split(start)).length > 0) {
            result = parts[parts.length - 1].split(end)[0];
        }

        return result;
    }
}
