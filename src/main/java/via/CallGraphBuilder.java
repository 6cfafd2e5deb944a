/*
 * Builds a call graph for one main file plus a set of source files, caching results by key and
 * bounding each build with a timeout. On a cache miss, buildCallGraphCached calls
 * buildCallGraphWithTimeout, which runs buildCallGraphGuarded on a new pool thread; that method
 * clears static trace and source registries, calls doBuildCallGraph, and then merges any traces
 * the worker thread left. Failing builds are recorded in a caller-supplied map from main file to
 * source files, and the partialResults field is reset and set along the way.
 */
package via;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageJson;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

public final class CallGraphBuilder {

    private final AnalyzerArgs options;
    private final FailureTracker failureHandler;
    private final ViaLogger logger;
    /**
     * A bounded Guava cache holds at most 10 graphs and evicts older entries once that size is
     * exceeded, so only the most recent keys skip a rebuild.
     */
    private Cache<CallGraphKey, CallGraph> resultCache = CacheBuilder.newBuilder()
            .maximumSize(10)
            .build();
    /**
     * Set to true only when the worker thread left traces in CallGraphRegistry. It is reset at the
     * start of both the timed build and the guarded build.
     */
    boolean partialResults;

    public CallGraphBuilder(AnalyzerArgs options, FailureTracker failureHandler) {
        this.options = options;
        this.failureHandler = failureHandler;
        logger = ViaLogger.getInstance();
    }

    /**
     * Installed as the main resolver for the session. It returns null when the package.json cannot
     * be read, and otherwise returns its main entry.
     */
    private static String readMainFromPackageJson(File file) {
        PackageJson packageJson = MainFileUtils.readPackageJson(file);
        return packageJson == null ? null : packageJson.getMain();
    }

    private CallGraph buildCallGraphGuarded(String virtualFsMountPoint,
                                            File actualFrom, boolean reportTree,
                                            Set<File> sourceFiles, AnalysisLibVulnerability analysisLibVulnerability,
                                            Map<File, Set<File>> resourceExhaustingTargetCallgraphGenerationSources) {
        try {
            // The static registries are emptied first so traces and cached sources from an earlier
            // build cannot be merged into this one.
            CallGraphRegistry.tracesByThread.clear();
            SourceCache.entries.keySet().clear();

            CallGraph callGraph = null;
            partialResults = false;
            // Build failures are swallowed here so the trace merge below still runs, and callGraph
            // stays null.
            try {
                callGraph = doBuildCallGraph(virtualFsMountPoint, actualFrom, sourceFiles, reportTree, analysisLibVulnerability, resourceExhaustingTargetCallgraphGenerationSources);
            } catch (Exception ignored) {
            }

            // Traces are keyed by thread name. Because this runs on the pool thread, that is the
            // worker's name and not the caller's.
            String currentThreadName = Thread.currentThread().getName();
            if (CallGraphRegistry.tracesByThread.containsKey(currentThreadName) &&
                    !CallGraphRegistry.tracesByThread.get(currentThreadName).isEmpty()) {
                Set<String> mergedTraces = new HashSet<>();
                CallGraphRegistry.tracesByThread.get(currentThreadName)
                        .values()
                        .forEach(mergedTraces::addAll);
                // getCanonicalPath can throw IOException. The outer catch logs it and rethrows it.
                CallGraphRegistry.tracesByThread.get(currentThreadName)
                        .put(actualFrom.getCanonicalPath(), mergedTraces); // all traces of this thread, merged under the main file
                partialResults = true;
            }
            return callGraph;
        } catch (Exception e) {
            logger.log(MessageCode.EUA110 + ": " +
                    String.join(System.lineSeparator(), "       can not build call graph for:" + actualFrom,
                            "CVE:" + analysisLibVulnerability.getVulnerability() + " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause()));
            // The original exception, checked or not, propagates unchanged. The leading throw only
            // satisfies the compiler's return check.
            throw sneakyThrow(e);
        }
    }

    /**
     * On a hit, the stored graph is returned without rebuilding. On a miss, the key's source path
     * strings and main path become File objects. A checked exception raised by the loader arrives
     * wrapped in ExecutionException, and that wrapper itself is rethrown undeclared.
     */
    final CallGraph buildCallGraphCached(String virtualFsMountPoint, GlobalAnalysisResult result,
                                         AnalysisLibVulnerability analysisLibVulnerability,
                                         CallGraphKey key,
                                         Map<File, Set<File>> resourceExhaustingTargetCallgraphGenerationSources) {
        try {
            return resultCache.get(key, () ->
                    buildCallGraphWithTimeout(virtualFsMountPoint, result, analysisLibVulnerability,
                            key.sourcePaths.stream().map(File::new).collect(Collectors.toSet()), new File(key.mainPath()), resourceExhaustingTargetCallgraphGenerationSources));
        } catch (ExecutionException e) {
            throw sneakyThrow(e);
        }
    }

    final CallGraph buildCallGraphWithTimeout(String virtualFsMountPoint, GlobalAnalysisResult result, AnalysisLibVulnerability analysisLibVulnerability, Set<File> sourceFiles, File mainFile, Map<File, Set<File>> resourceExhaustingTargetCallgraphGenerationSources) {
        partialResults = false;
        CallGraph callGraph = null;
        // The set is copied so the main file can be added without changing the caller's set.
        Set<File> sourceFileModules = Sets.newHashSet(sourceFiles);
        sourceFileModules.add(mainFile);
        ExecutorService executorService = Executors.newCachedThreadPool();
        try {
            boolean reportTree = options.reportTree;
            // The build runs on a pool thread so the caller can stop waiting after the configured
            // timeout; the pool is shut down after each call, and a timed-out worker is interrupted.
            callGraph = executorService.submit(() -> buildCallGraphGuarded(virtualFsMountPoint, mainFile, reportTree, sourceFileModules, analysisLibVulnerability, resourceExhaustingTargetCallgraphGenerationSources)).get(options.timeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            logger.log(MessageCode.EUA110 + ":        can not build call graph for:" + new Gson().toJson(analysisLibVulnerability) + " main:" + mainFile + " Exception:" + e.getClass().getName() + ", e:" + e.getMessage() + ", cause" + e.getCause());
            ResultRecorder.recordFailure(result, analysisLibVulnerability, failureHandler);
            // Only resource exhaustion records the failing sources and rethrows. Other timeouts or
            // failures are logged and recorded through ResultRecorder, and the method then returns
            // null.
            if (JavaScriptAnalyzer.isResourceExhaustion(e)) {
                resourceExhaustingTargetCallgraphGenerationSources.putIfAbsent(mainFile, new HashSet<>());
                // The sources stored here exclude the main file, unlike the set that
                // doBuildCallGraph records.
                resourceExhaustingTargetCallgraphGenerationSources.get(mainFile).addAll(sourceFiles);
                throw sneakyThrow(e);
            }
        } finally {
            // shutdownNow interrupts a worker that is still running after a timeout, and a fresh
            // pool is used for every call.
            executorService.shutdownNow();
        }
        return callGraph;
    }


    private CallGraph doBuildCallGraph(String virtualFsMountPoint, File actualFrom, Set<File> sourceFileModules, boolean reportTree, AnalysisLibVulnerability analysisLibVulnerability, Map<File, Set<File>> resourceExhaustingTargetCallgraphGenerationSources) {

        File rootDir = new File(virtualFsMountPoint);
        CallGraph callGraph = null;
        logger.log("CG main file: " + actualFrom);
        logger.log("CG source files & modules: " + EntriesWriter.format(sourceFileModules));
        // If the mount point is a file, its directory serves as the session root, while
        // ProjectContext.rootFile below still receives the original path.
        if (rootDir.isFile()) {
            rootDir = rootDir.getParentFile();
        }
        try {
            ProjectContext.rootFile = new File(virtualFsMountPoint);

            CallGraphFactory.setBaseDir(new File(options.baseDir));
            CallGraphSession callGraphSession = CallGraphFactory.createSession(rootDir, Collections.singleton(actualFrom), sourceFileModules);
            logger.log("try to build CG");

            CallbackRegistry.setMainResolver(CallGraphBuilder::readMainFromPackageJson);
            // The main file is the only entry file, and the other modules are passed as sources.
            callGraph = callGraphSession.build(callGraphSession.entryPoints(), null, true);
            if (reportTree) {
                ReportWriter.write(analysisLibVulnerability, actualFrom.getName(), callGraph, options);
            }
        } catch (RuntimeException | CallGraphException e) {
            JavaScriptAnalyzer.logCallGraphError(e.getMessage());
            resourceExhaustingTargetCallgraphGenerationSources.putIfAbsent(actualFrom, new HashSet<>());
            resourceExhaustingTargetCallgraphGenerationSources.get(actualFrom).addAll(sourceFileModules);
        }
        return callGraph;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at runtime. Callers write throw
        // sneakyThrow(e) so the compiler treats the call site as ending in a throw.
        throw (T) thrown;
    }
}
