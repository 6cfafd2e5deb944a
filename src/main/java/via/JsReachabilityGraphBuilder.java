package via;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageIdentifier;

/**
 * Builds a DOT graph of require edges that lead into files of the given packages.
 */
public final class JsReachabilityGraphBuilder {

    public static Comparator<String> pathComparator = JsReachabilityGraphBuilder::compareCanonical;
    private final static ViaLogger logger = ViaLogger.getInstance();

    private static int compareCanonical(String lhs, String rhs) {
        try {
            // Paths like /home/project/index.js and /home/project/../project/index.js
            // only compare equal by their canonical paths.

            return new File(lhs).getCanonicalPath().compareTo(new File(rhs).getCanonicalPath());
        } catch (IOException ex) {
            logger.error(String.format("Failed comparing %s and %s by canonical path. \nException: %s", lhs, rhs, ex.getLocalizedMessage()));
        }
        // Compare failures return -1, which is inconsistent ordering and may let a path enter the
        // set twice.
        return -1;
    }

    /**
     * Set of files we need to explore.
     */
    private final Set<String> pendingFiles = new TreeSet<>(pathComparator);

    /**
     * Set of already visited files.
     */
    private final Set<String> visitedFiles = new TreeSet<>(pathComparator);


    private final JsRequireCollector collector = new JsRequireCollector();

    @SneakyThrows
    private static void appendCanonicalPath(StringBuilder sb, File f) {
        if (f != null) {
            sb.append(f.getCanonicalPath());
        }
    }

    @Deprecated
    @SneakyThrows
    public final String buildGraph(String file, List<PackageIdentifier> packageIdentifiers, Set<File> excludeFiles) {
        // node_modules lookups never walk above this start directory.
        File baseDir = toDirectory(file);

        // start with the file we're given
        pendingFiles.add(file);

        // we emit edges
        final List<String> edges = new ArrayList<>();

        while (pendingFiles.size() > 0) {
            // if the thread was interrupted, stop with an exception.
            if (Thread.currentThread().isInterrupted()) {
                String errorMessage = "Getting JS vulnerable reachable files was interrupted";
                logger.log(errorMessage);
                throw new RuntimeException(errorMessage);
            }

            String pending = pendingFiles.iterator().next();
            File dir = toDirectory(pending);
            pendingFiles.remove(pending);

            // making sure the searched script isn't under an excluded folder
            boolean isUnderExcludedFolder = !JsRequireCollector.isNotExcluded(excludeFiles, pending);

            // visited already?
            if (visitedFiles.contains(pending) || isUnderExcludedFolder) {
                continue; // onwards
            }

            visitedFiles.add(pending);

            // collect (require statements + module dependencies; if a file is not under exclude folder)
            collector.collect(pending, excludeFiles);

            Set<String> tmpSet = new HashSet<>(collector.moduleNames);
            tmpSet.addAll(collector.visitedFiles);

            for (String relFile : tmpSet) {
                // Remaining quotes from the require literal are removed before resolution.
                relFile = relFile.replace("'", "");

                File f = new File(relFile);
                final StringBuilder sb = new StringBuilder();
                String canonicalImport;
                if (f.exists()) {
                    canonicalImport = f.getCanonicalPath();
                    sb.append(canonicalImport);
                    relFile = canonicalImport;
                } else {
                    List<File> nodeModules = listNodeModules(baseDir, dir);
                    if (relFile.startsWith(".") || relFile.startsWith("/")) {
                        File moduleFile = resolveModuleFile(new File(dir, relFile));
                        if (moduleFile != null) {
                            // discovered file
                            appendCanonicalPath(sb, moduleFile);
                            canonicalImport = moduleFile.getParent();
                        } else {
                            // A relative specifier that is neither a file nor a file with
                            // extension is treated as a package directory.
                            canonicalImport = resolvePackageMain(new File(dir, relFile), sb);
                        }
                    } else {
                        canonicalImport = resolveInModules(relFile, sb, nodeModules);
                    }
                }
                if (canonicalImport == null) {
                    continue;
                }

                final String importedPackage = packageRoot(canonicalImport);

                // Imports from packages not in the list are dropped, with their edges and further
                // exploration.
                Optional<PackageIdentifier> opt = MainFileUtils.findPackageIdentifier(importedPackage).filter(packageIdentifiers::contains);

                if (!opt.isPresent()) {
                    continue;
                }
                final Map<String, Set<String>> depMap = collector.dependencyMap;
                if (depMap.containsKey(relFile)) {
                    Set<String> set = depMap.get(relFile);
                    set.forEach(importer -> {
                        String s = sb.toString();
                        String edge = String.format("\"%s\"->\"%s\"", importer, s);
                        if (!edges.contains(edge)) {
                            // Edges are kept only when the target resolved to a .js file, so JSON
                            // and unresolved targets produce no edge.
                            if (s.endsWith(".js")) {
                                edges.add(edge);
                            }
                        }
                    });
                }

                // Queued as a directory; toDirectory and collect handle it on the next round.
                pendingFiles.add(canonicalImport);
            }
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("digraph \"DirectedGraph\" {\r\n" +
                "graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];center=true;fontsize=6;node [ color=blue,shape=\"box\"fontsize=6,fontcolor=black,fontname=Arial];edge [ color=black,fontsize=6,fontcolor=black,fontname=Arial]; \r\n");

        edges.forEach(e -> sb.append(e).append("\r\n"));
        sb.append("}");

        return sb.toString();
    }

    /**
     * Takes module path and returns it's root directory. If file is not inside node_modules, then the path is returned as is.
     *
     * @param absPath path to js module
     * @return root node module directory or module path
     */
    private static String packageRoot(String absPath) {
        File f = new File(absPath);
        String stringPath = f.toString();
        if (stringPath.contains("node_modules")) {
            // Walks up to the directory directly under node_modules or under an @scope directory,
            // e.g. /p/node_modules/lodash/fp/map.js gives /p/node_modules/lodash.
            while (f.getParentFile() != null && !f.getParentFile().toString().endsWith("node_modules") && !f.getParentFile().getName().startsWith("@")) {
                f = f.getParentFile();
            }
        }
        return f.getPath();
    }

    private static File toDirectory(String file) {
        File f = new File(file);
        if (!f.isDirectory()) {
            f = f.getParentFile();
        }

        return f;
    }

    /**
     * Resolve {@code moduleName} in any of the {@code nodeModules} paths, if any matched.
     *
     * @param moduleName  module name
     * @param file        target string builder
     * @param nodeModules collection of poss paths where {@code moduleName} can be found
     * @return resolved path, if any, or null
     */
    private static String resolveInModules(String moduleName, StringBuilder file, List<File> nodeModules) {
        for (File nodeModule : nodeModules) {
            File moduleFile = resolveModuleFile(new File(nodeModule, moduleName));
            if (moduleFile != null) {
                appendCanonicalPath(file, moduleFile);
                return moduleFile.getParent();
            }

            String packageMain = resolvePackageMain(new File(nodeModule, moduleName), file);
            if (packageMain != null) {
                return packageMain;
            }
        }
        return null;
    }

    /**
     * Resolve JavaScript moduleFile using same semantics as defined in NodeJS.
     *
     * @param moduleSpecifier relative or absolute module (file) specifier
     * @return moduleFile file object to resolved module
     */
    private static File resolveModuleFile(File moduleSpecifier) {
        if (moduleSpecifier.isFile()) {
            return moduleSpecifier;
        }

        File moduleFile = new File(moduleSpecifier + ".js");
        if (moduleFile.isFile()) {
            return moduleFile;
        }

        moduleFile = new File(moduleSpecifier + ".json"); // specification claims json's are allowed too
        if (moduleFile.isFile()) {
            return moduleFile;
        }

        return null;
    }

    /**
     * Return a collection of all possible node_modules folders, starting at {@code file} and walking up its parents
     * while they are still under {@code baseDir}.
     */
    @SneakyThrows
    private static List<File> listNodeModules(File baseDir, File file) {
        List<File> files = new LinkedList<>();
        // Stops at the filesystem root or on leaving baseDir; a node_modules directory itself gets
        // no nested entry.
        while (file != null && file.getCanonicalPath().startsWith(baseDir.getCanonicalPath()) && file.toPath().getNameCount() > 0) {
            if (!file.getName().equals("node_modules")) {
                files.add(new File(file, "node_modules"));
            }
            file = file.getParentFile();
        }
        return files;
    }

    /**
     * Resolve {@code file} package.json's {@code main} attribute. Only if we find a package.json along the way.
     * NOTE: this could fail when package.json's `main` is wrong, or when `main` points to an unsupported resolution type (e.g. http url).
     *
     * @param file   moduleFile to resolve package.json#main for
     * @param target target string builder
     * @return resolved path, if any, or null
     */
    private static String resolvePackageMain(File file, StringBuilder target) {
        // a directory without its own package.json loads its index.js, as in Node
        if (!new File(file, "package.json").exists() && new File(file, "index.js").isFile()) {
            appendCanonicalPath(target, new File(file, "index.js"));
            return file.getPath();
        }
        // try to find a nearby package.json file
        File packageFile = null;
        // Walks upward to the nearest existing ancestor that contains package.json.
        while (file != null && file.exists()) {
            packageFile = new File(file, "package.json");
            if (packageFile.exists()) {
                break;
            }

            packageFile = null;
            file = file.getParentFile();
        }

        if (packageFile == null || !packageFile.isFile()) {
            return null;
        }

        final File packageParent = packageFile.getParentFile();
        try {
            String main = MainFileUtils.readPackageJson(packageParent).getMain();
            final File mainFile = new File(packageParent, main);
            final File mainJsFile = new File(packageParent, main + ".js");
            if (mainFile.isFile()) {
                appendCanonicalPath(target, resolveModuleFile(mainFile));
            } else if (mainJsFile.isFile()) {
                appendCanonicalPath(target, resolveModuleFile(mainJsFile));
            } else if (mainFile.isDirectory()) {
                appendCanonicalPath(target, resolveModuleFile(mainFile));
                if (StringUtils.isBlank(target.toString())) {
                    appendCanonicalPath(target, resolveModuleFile(new File(mainFile, "index.js")));
                }
            }
            // The package directory is returned even when main resolved to nothing and the builder
            // stayed empty.
            return packageFile.getParent();
        } catch (JSONException je) {
            logger.log("exception reading " + packageFile + " as json -> " + je.getMessage());
            return null;
        }
    }
}
