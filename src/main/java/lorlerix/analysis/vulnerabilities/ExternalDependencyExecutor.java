/*
 * Scans a project's source files for require('...') calls and sorts each specifier into a local
 * module or a global module. A local module is the folder holding the nearest package.json; a
 * global module is a package name not installed in any excludedFolderName folder.
 * getExternalDependencies lists the files ending in the extension, skipping those under a folder
 * named excludedFolderName, and reads each as UTF-8. It feeds every match to addModule. A file
 * that fails to read is logged at debug and skipped.
 */
package lorlerix.analysis.vulnerabilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.lorlerix.utils.files.FilesScanner;

import lorlerix.via.api.vulnerability.ExternalDependencyResult;

/**
 * Collects the require('...') specifiers of a project's source files and sorts them into global
 * and local modules.
 */
public class ExternalDependencyExecutor {

    /**
     * Captures the quoted specifier of a literal require call, e.g. require( 'lodash/fp' ) gives
     * lodash/fp; a computed argument such as require(name) does not match.
     */
    private static final Pattern REQUIRE = Pattern.compile("\\brequire\\s*\\(\\s*['\"]([^'\"]+)['\"]\\s*\\)");

    private final String rootDir;
    private final String excludedFolderName;
    private final String extension;
    private final Logger logger;

    public ExternalDependencyExecutor(String rootDir, String excludedFolderName, String extension, Logger logger) {
        this.rootDir = rootDir;
        this.excludedFolderName = excludedFolderName;
        this.extension = extension;
        this.logger = logger;
    }

    public ExternalDependencyResult getExternalDependencies() {
        ExternalDependencyResult result = new ExternalDependencyResult();
        Path root = Paths.get(rootDir);
        String[] files = new FilesScanner().getDirectoryContent(rootDir, new String[]{"**/*" + extension},
                new String[]{"**/" + excludedFolderName + "/**"}, false, false, false);
        for (String file : files) {
            Path source = root.resolve(file);
            try {
                Matcher matcher = REQUIRE.matcher(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    // The requiring file's folder is passed so that relative specifiers and the
                    // installed-module walk both start from it.
                    addModule(result, root, source.getParent(), matcher.group(1));
                }
            } catch (IOException e) {
                logger.debug("Failed to read {}: {}", source, e.getMessage());
            }
        }
        return result;
    }

    private void addModule(ExternalDependencyResult result, Path root, Path folder, String module) {
        // A specifier starting with "." or "/" names a path; resolve() of an absolute one ignores
        // the folder. If no folder up to the filesystem root holds a package.json, nothing is
        // recorded.
        if (module.startsWith(".") || module.startsWith("/")) {
            // the nearest folder at or above the target that holds a package.json
            for (Path target = folder.resolve(module).normalize(); target != null; target = target.getParent()) {
                if (Files.isRegularFile(target.resolve("package.json"))) {
                    result.getLocalModules().add(target.toString());
                    return;
                }
            }
            return;
        }
        String[] parts = module.split("/");
        // A scoped name keeps its first two segments, e.g. @scope/pkg/sub gives @scope/pkg; any
        // other keeps only the first, e.g. lodash/fp gives lodash.
        String name = module.startsWith("@") && parts.length > 1 ? parts[0] + "/" + parts[1] : parts[0];
        // Walks from the file's folder up to the root; a module installed in an excludedFolderName
        // folder anywhere on the way counts as present, so it is not added.
        for (Path current = folder; current != null && current.startsWith(root); current = current.getParent()) {
            if (Files.isDirectory(current.resolve(excludedFolderName).resolve(name))) {
                return;
            }
        }
        result.getGlobalModules().add(name);
    }
}
