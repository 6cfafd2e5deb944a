/*
 * Finds which files a module reaches in a JavaScript dependency graph and records the dependency
 * paths it finds. resolveDependencies strips node_modules prefixes from the parsed files and gets
 * DOT text of the graph from resolveMainFile, cached per module path and identifiers; it can also
 * write that text to the output directory. It then imports the text as a graph and calls
 * findPaths. findPaths first has buildDependencyMap walk edges backwards from the parsed files
 * into the dependencies map; collectPaths then searches forward from keys inside the module, and
 * addReachableFiles adds every file reachable from the hits. New paths go into the static
 * reportedPaths set, which all instances share until clearCycles.
 */
package via;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageIdentifier;

public class DependencyResolver {
    private static final ViaLogger logger = ViaLogger.getInstance();
    /**
     * Static, so it is shared by every instance and keeps growing across resolveDependencies calls
     * until clearCycles empties it.
     */
    private static final Set<List<String>> reportedPaths = new HashSet<>();
    /**
     * Maps a vertex path to the target paths of its outgoing edges. Each buildDependencyMap call
     * clears and rebuilds it, so findPaths always works on the map from its own call.
     */
    private final Map<String, Set<String>> dependencies = new HashMap<>();
    /**
     * Unbounded per-instance cache from module path plus identifiers to DOT text, so the graph is
     * built once per key.
     */
    private final Cache<CacheKey<String, List<PackageIdentifier>>, String> resultCache = CacheBuilder.newBuilder().build();

    public DependencyResolver() {
    }

    /**
     * Returns the shared set itself, so later resolutions and clearCycles show through the
     * returned reference.
     */
    public static Set<List<String>> getCycles() {
        return reportedPaths;
    }

    public static void clearCycles() {
        reportedPaths.clear();
    }

    /**
     * Builds DOT text for the whole module directory when CanonicalPaths finds an existing main
     * file. An IOException from that lookup is logged and treated like a missing main file, which
     * is logged in detail and then raised as ModuleResolutionException.
     */
    @Deprecated
    @SneakyThrows
    private static String resolveMainFile(final String modulePath,
                                          final List<PackageIdentifier> identifiers, Set<File> excludeFiles) {
        JsReachabilityGraphBuilder builder = new JsReachabilityGraphBuilder();
        File mainFile = null;
        try {
            mainFile = CanonicalPaths.getMainFile(new File(modulePath));
        } catch (IOException e) {
            logger.log("IOException: " + e.getMessage());
        }
        if (mainFile != null && mainFile.exists()) {
            return builder.buildGraph(modulePath, identifiers, excludeFiles);
        }
        logInvalidEntry(MessageCode.EUA250, modulePath, mainFile);
        throw new ModuleResolutionException("Failed to get main file of module " + new File(modulePath).getName());
    }

    /**
     * Walks up the canonical parents of file and returns true on reaching potentialAncestor, or
     * when the two are equal. It stops with false at the first node_modules directory. Example:
     * ancestor /app and file /app/lib/a.js give a.js, lib, /app, so true. File
     * /app/node_modules/x/a.js reaches node_modules before /app, so false. A canonicalisation
     * failure also gives false.
     */
    public static boolean isAncestorDir(final File potentialAncestor, final File file) {
        File parent;
        File child;
        try {
            parent = potentialAncestor.getCanonicalFile();
            child = file.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        while (child != null) {
            if (child.equals(parent)) {
                return true;
            }
            if (child.getName().equals("node_modules")) {
                return false;
            }
            child = child.getParentFile();
        }
        return false;
    }

    public static void logInvalidEntry(MessageCode code, String path, File file) {
        File moduleAbsolutePath = canonicalFile(path);
        String msg = String.format(" The module %s does not point to a valid entry file (%s).",
                                   moduleAbsolutePath.getName(), moduleAbsolutePath);
        String msgDetailed = String.format("%s Main entry file=%s, Files in node_modules folder=%s", msg, file,
                                           listSourceFiles(moduleAbsolutePath));
        logger.error(code, msg, msgDetailed);
    }

    /**
     * Returns absolute paths of all source files under root, recursively. Each file is made
     * relative to root so that the node_modules check only sees the part below root, then it is
     * resolved back. A non-directory gives an empty set.
     */
    private static Set<String> listSourceFiles(File root) {
        if (!root.isDirectory()) {
            return Collections.emptySet();
        }
        return FileUtils.listFiles(root, FileFilters.SOURCE_FILTER, true)
                        .stream()
                        .map(file -> root.toURI().relativize(file.toURI()))
                        .filter(file -> !file.toString().contains("node_modules"))
                        .map(path -> root.toURI().resolve(path).getPath())
                        .collect(Collectors.toSet());
    }

    /**
     * Falls back to the uncanonicalised File when canonicalisation fails, so logging never throws
     * here.
     */
    private static File canonicalFile(String filePath) {
        File root = new File(filePath);
        try {
            return root.getCanonicalFile();
        } catch (IOException e) {
            logger.log("Failed to get canonical file of " + filePath + "IOException :" + e.getMessage());
            return root;
        }
    }

    /**
     * Depth-first search that returns the paths from `from` to nodes accepted by predicate.
     * visited is shared across all branches of one search. This breaks cycles, and a node already
     * entered through one branch yields no further path through another.
     */
    private Set<List<String>> collectPaths(String from, Set<String> visited,
                                           Predicate<String> predicate) {

        if (visited.contains(from)) {
            return new HashSet<>();
        }

        visited.add(from);

        // A matching node ends its path and is not expanded further.
        if (predicate.test(from)) {
            return Collections.singleton(Collections.singletonList(from));
        }

        Set<List<String>> result = new HashSet<>();


        for (String destination : dependencies.get(from)) {
            Set<List<String>> paths = collectPaths(destination, visited,
                                                   predicate);
            for (List<String> path : paths) {
                // Prepends the current node, so each returned list runs from the search start to
                // the matching node.
                LinkedList<String> elements = new LinkedList<>();
                elements.addFirst(from);
                elements.addAll(path);
                result.add(elements);
            }
        }

        return result;
    }

    /**
     * Worklist over files. For each file it finds vertices whose path contains the file's
     * canonical path and queues the non-blank targets of their outgoing edges that have not been
     * resolved yet. Each queued target is also added to startFiles, so the caller's set ends up
     * holding everything forward-reachable.
     */
    @SneakyThrows
    private static void addReachableFiles(final Set<File> startFiles,
                                          DefaultDirectedGraph<DependencyVertex, DefaultEdge> graph) {
        Set<String> resolvedFiles = new HashSet<>();
        Set<File> queue = Sets.newHashSet(startFiles);
        while (queue.size() > 0) {
            File resolvedFile = queue.iterator().next();

            String path = resolvedFile.getCanonicalPath();

            queue.remove(resolvedFile);
            resolvedFiles.add(path);

            Set<DependencyVertex> dependencyVertices = graph.vertexSet();

            for (DependencyVertex dependencyVertex : dependencyVertices) {
                if (dependencyVertex.getPath()
                                    .contains(path)) {
                    Set<DefaultEdge> edges = graph.outgoingEdgesOf(dependencyVertex);
                    for (DefaultEdge edge : edges) {
                        DependencyVertex destinationVertex = graph.getEdgeTarget(edge);
                        if (StringUtils.isNotBlank(destinationVertex.getPath()) && !resolvedFiles.contains(
                                destinationVertex.getPath())) {
                            queue.add(new File(destinationVertex.getPath()));
                            startFiles.add(new File(destinationVertex.getPath()));
                        }
                    }
                }
            }
        }
    }

    protected static boolean lacksEntry(Map<String, Set<String>> dependentMap, String key) {
        if (!dependentMap.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts a path ending in the name of any parsed file; the map is unused here but the legacy
     * override relies on it. Example: for parsed /x/util.js, both /app/util.js and /app/myutil.js
     * match.
     */
    protected Predicate<String> createPredicate(Map<String, Set<String>> dependencyMap,
                                                final Set<File> parsedSet) {
        return s -> parsedSet.stream().map(File::getName).anyMatch(s::endsWith);
    }

    /**
     * Backward worklist starting from the parsed files. For each path, every edge whose target
     * contains it (case-insensitively) adds source to target to dependencies, unless the source
     * was already processed. The source is queued only when it is non-blank and outside
     * modulePath, so the walk stops at the module's own files, which become the search roots in
     * findPaths. Processed paths are compared with pathComparator.
     */
    private void buildDependencyMap(Set<File> parsedSet,
                                    final DefaultDirectedGraph<DependencyVertex, DefaultEdge> graph, File modulePath) {
        dependencies.clear();
        Set<String> resolvedDestinations = new TreeSet<>(JsReachabilityGraphBuilder.pathComparator);
        Set<File> parsedFileSet = new HashSet<>(parsedSet);
        while (parsedFileSet.size() > 0) {
            File sourceVertex = parsedFileSet.iterator().next();


            String path = sourceVertex.toString();
            parsedFileSet.remove(sourceVertex);
            resolvedDestinations.add(path);
            Set<DependencyVertex> dependencyVertices = graph.vertexSet();
            for (DependencyVertex dependencyVertex : dependencyVertices) {
                String vertexPath = dependencyVertex.getPath();

                Set<DefaultEdge> edges = graph.outgoingEdgesOf(dependencyVertex);
                for (DefaultEdge edge : edges) {
                    DependencyVertex targetVertex = graph.getEdgeTarget(edge);
                    String targetPath = targetVertex.getPath();
                    if (targetPath.toLowerCase()
                                  .contains(path.toLowerCase()) && !resolvedDestinations.contains(vertexPath)) {
                        if (!isAncestorDir(modulePath, new File(vertexPath)) && StringUtils.isNotBlank(vertexPath)) {
                            parsedFileSet.add(new File(vertexPath));
                        }
                        if (lacksEntry(dependencies, vertexPath)) {
                            dependencies.put(vertexPath, new HashSet<>());
                        }
                        dependencies.get(vertexPath)
                                    .add(targetPath);
                    }
                }
            }
        }

    }


    /**
     * Fills outResolvedSet with every file on a found path plus everything forward-reachable from
     * those files, and returns the paths. Only dependency keys inside modulePath start a search,
     * each with its own visited set.
     */
    public final Set<List<String>> findPaths(Set<File> modulePaths,
                                             Set<File> outResolvedSet, DefaultDirectedGraph<DependencyVertex, DefaultEdge> graph, File modulePath) {


        Set<List<String>> paths = new HashSet<>();
        buildDependencyMap(modulePaths, graph, modulePath);
        Predicate<String> predicate = createPredicate(dependencies, modulePaths);

        for (String key : dependencies.keySet()) {
            if (isAncestorDir(modulePath, new File(key))) {
                Set<List<String>> detectedDependency = collectPaths(key, new HashSet<>(), predicate);
                detectedDependency.forEach(vals -> vals.forEach(val -> outResolvedSet.add(new File(val))));
                paths.addAll(detectedDependency);
            }
        }
        addReachableFiles(outResolvedSet, graph);
        return paths;
    }

    /**
     * Example of the mapping below: /app/node_modules/lodash/index.js splits into "/app/" and
     * "/lodash/index.js", and the last part is kept, so only the path after the final node_modules
     * remains.
     */
    @Deprecated
    @SneakyThrows
    public final Set<File> resolveDependencies(final String modulePath,
                                               Set<File> parsedSet,
                                               List<PackageIdentifier> moduleAndVersions, AnalyzerArgs analyzerArgs)
            throws IOException, ExecutionException {
        Set<File> filteredSet = parsedSet.stream()
                                         .map(f -> {
                                             String fs = f.toString();
                                             if (fs.contains("node_modules")) {
                                                 String[] path = fs.split("node_modules");
                                                 return new File(path[path.length - 1]);
                                             }
                                             return f;
                                         })
                                         .collect(Collectors.toSet());
        // The loader runs only on a cache miss; an exception from it reaches the caller wrapped in
        // ExecutionException.
        String dotCode = resultCache.get(new CacheKey<>(modulePath, moduleAndVersions),
                                         () -> resolveMainFile(modulePath, moduleAndVersions, filteredSet));
        try {
            if (analyzerArgs.writeDot) {
                logger.log("dotDependencies done");
                // The DOT file name is made of each parsed file's DOT label with path separators
                // replaced by underscores, so the name stays inside outputDir.
                StringBuilder sb = new StringBuilder();
                parsedSet.forEach(f -> {
                    sb.append(DotFormatter.format(DotNodeFactory.create(f))
                                          .replace(File.separatorChar, '_'));

                });
                try (BufferedWriter writer = Files.newBufferedWriter(
                        Paths.get(analyzerArgs.outputDir, "dotDependencies" + sb + ".dot"))) {
                    writer.write(dotCode);
                }

            }
        } catch (IOException e) {
            // A failed DOT write is only logged, and resolution continues with the in-memory text.
            logger.log("Failed to write dotDependencies to file: " + e.getMessage());
        }

        DependencyGraph depGraph = DependencyGraphBuilder.importGraph(dotCode);
        Set<File> resolvedFiles = new HashSet<>();
        // Found paths are merged into the shared reportedPaths, while the files come back through
        // resolvedFiles.
        findPaths(filteredSet, resolvedFiles, depGraph, new File(modulePath))
                .stream()
                .filter(path -> !reportedPaths.contains(path))
                .forEach(reportedPaths::add);
        return resolvedFiles;
    }

}
