/*
 * Analyzes whether the vulnerable elements of npm dependencies can be reached from a project's
 * code. runAnalysis resolves rootDir, moves dependency paths onto hoisted package copies and gets
 * dependency paths per library vulnerability. It then calls analyzeVulnerability for each
 * vulnerability that lists elements. For each path, analyzeVulnerability collects the element
 * files and their resolved dependencies under a timeout, builds a call graph from each candidate
 * main file, and asks PathFinder for call paths from the main file to each element. Found paths
 * become traces in the shared result; otherwise an undetermined or FAILURE status is recorded. The
 * flags timedOut, traceFailed and elementMissing, rootDir and the static CallGraphRegistry error
 * map are shared state between these steps, so runAnalysis must set rootDir before any
 * per-vulnerability work.
 */
package via;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jgrapht.io.ImportException;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.ViaLogger;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageIdentifier;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * JavaScript flavour of AbstractAnalyzer that plugs package.json manifests, a full call graph and
 * CallGraphFilter-based edge rules into the base analyzer, and records its findings in
 * getResult().
 */
@Deprecated
public final class JavaScriptAnalyzer extends AbstractAnalyzer
{
    /**
     * Static so that the static helpers below can log through the same instance.
     */
    static final ViaLogger logger = ViaLogger.getInstance();

    /**
     * Field initializers run after super(args) returns, so the builder receives args in whatever
     * state the superclass constructor left it, plus this analyzer as a back reference.
     */
    private final CallGraphBuilder callGraphBuilder

            = new CallGraphBuilder(args, this);

    /**
     * Turns vulnerable files into the full set of files to parse; used only by resolveFiles.
     */
    private final LegacyDependencyResolver legacyResolver = new LegacyDependencyResolver();
    /**
     * Source files whose parse errors were already logged, kept for the analyzer's lifetime so
     * each failing file is reported once across all vulnerabilities.
     */
    private final Set<String> parseErrorFiles = new HashSet<>();

    /**
     * Project root, set by runAnalysis; every relative-path decision (main files inside the
     * project, APPLICATION vs EXTENSION invocations) is measured against it.
     */
    File rootDir;
    /**
     * Set by resolveElementFile when an element's file is absent; while true, analyzeVulnerability
     * skips the EUA110 log for a PreciseAnalysisException.
     */
    private boolean elementMissing;
    /**
     * Reset at the start of each vulnerability; set from the builder's partial results or from any
     * caught failure, and leads to an undetermined record when no trace is found.
     */
    private boolean traceFailed = false;
    /**
     * Reset per vulnerability; set by a file-collection timeout or by any recorded parse error,
     * and adds a FAILURE status on top of the undetermined record.
     */
    private boolean timedOut = false;
    private AnalysisInput analysisRequest;
    static {
        // Create the module resolver
        SourceModuleResolver.factory =
                new ParentFallbackResolver();
    }
    /**
     * Matches on the cause's toString text rather than its type, so an exception wrapping an
     * OutOfMemoryError counts, as does a TimeoutException itself.
     */
    static boolean isResourceExhaustion(Exception exception) {  // Timeouts and out-of-memory failures
        return exception instanceof TimeoutException
                || (exception.getCause() != null && exception.getCause().toString().contains("OutOfMemoryError"));
    }

    /**
     * Builds a single-entry list and joins it, so the logged message is "EUA120: : can not build
     * CallGraph error:" followed by the file name.
     */
    static void logCallGraphError(final String fileName) {
        List<String> text=new ArrayList<>();
        text.add( ": can not build CallGraph error:" + fileName);

        String messageText = String.join(System.lineSeparator(), text);
        ViaLogger.getInstance().log(MessageCode.EUA120 + ": " + messageText);
    }

    public JavaScriptAnalyzer(AnalyzerArgs args) {
        super(args);
    }

    /**
     * Lower-cases before every suffix test, so "lib/Index.JS" and "data.JSON" pass while "a.ts"
     * does not; any name ending in ".package.json" also ends in ".json".
     */
    public static Predicate<String> jsResourceFilter() {
        return s -> (s.toLowerCase().endsWith(".js") ||
                s.toLowerCase().endsWith(".package.json") ||
                s.toLowerCase().endsWith(".json")) || s.toLowerCase().endsWith(".wasm");
    }

    /**
     * Two breadth-first passes over the dependency tree. The first indexes every non-deduped node
     * by its sha1 and walks only into non-deduped children. The second gives each deduped node the
     * children of the full node with the same sha1. Children of deduped nodes are never queued in
     * either pass, which keeps shared subtrees from being walked again.
     */
    @Override
    public final void resolveDedupedChildren(final Collection<DependencyInfo> dependencies) {
        Map<HashKey, DependencyInfo> nonDeduped = new HashMap<>();
        Queue<DependencyInfo> queue = new LinkedList<>(dependencies);

        while (!queue.isEmpty()) {
            DependencyInfo current = queue.poll();

            if (!current.isDeduped()) {
                // If two non-deduped nodes share a sha1, the one polled later replaces the earlier
                // one in the map.
                nonDeduped.put(new HashKey(current.getSha1()), current);
                if (current.getChildren() != null) {
                    queue.addAll(current.getChildren());
                }
            }
        }

        // The second pass restarts from the roots because the first queue is empty by now.
        queue = new LinkedList<>(dependencies);

        while (!queue.isEmpty()) {
            DependencyInfo current = queue.poll();

            if (current.isDeduped()) {
                HashKey key = new HashKey(current.getSha1());
                // A deduped node with no sha1, or with no full counterpart, keeps whatever
                // children it had.
                if (key.hash == null || !nonDeduped.containsKey(key)) {
                    continue;
                }
                // The deduped node's children are not queued, so the borrowed subtree is not
                // revisited.
                current.setChildren(nonDeduped.get(key).getChildren());
            } else {
                if (current.getChildren() != null) {
                    queue.addAll(current.getChildren());
                }
            }
        }
    }
    @Override
    protected final String getManifestFileName() {
        return "package.json";
    }

    @Override
    protected final boolean requiresMainFile() {
        return true;
    }

    /**
     * Accepts any file whose name ends with package.json, or a directory that directly contains a
     * package.json.
     */
    @Override
    public final boolean isManifestFile(File file) {
        return file.getName().endsWith("package.json")
                || file.isDirectory() && Paths.get(file.getPath(), "package.json").toFile().exists();
    }

    /**
     * Order matters: rootDir and normalized dependency paths must exist before
     * DependencyPathFinder runs, and the trace reversal at the end runs only after every
     * vulnerability has written its traces.
     */
    @Override
    @SneakyThrows
    public final GlobalAnalysisResult runAnalysis(AnalysisInput analysisInput)  {
        this.analysisRequest =  analysisInput;
        File analysisRequestFile = new File(analysisRequest.workDir);
        // A workDir that points at a file uses that file's parent directory as the project root.
        rootDir = analysisRequestFile.isDirectory() ? analysisRequestFile : analysisRequestFile.getParentFile();
        logger.log("JS analysis rootDir: " + rootDir);
        // Rewrites nested dependency paths to hoisted copies of the same name and version, so
        // later path prefix checks see one location per package.
        normalizePackagePaths(rootDir, dependencyInfos);

        // resolve the directory of the JavaScript AST tool
        GeneratorLocator locator = new GeneratorLocator();
        String tempDir = args.tempDir;
        String goal = "NodeJsJavaScriptAST";
        // Finds the directory of the Node.js AST tool in the temp area; it is deleted after
        // analysis unless keepTempFiles is set.
        Path astHome = locator.locate(tempDir, "js", "", tempDir,
                name -> name.contains(goal))
                .resolve(goal);

        // Static, so other classes read this project root for the rest of the run.
        ProjectContext.root = rootDir;
        DependencyPathFinder finder = new DependencyPathFinder(analysisRequest, dependencies);
        Map<AnalysisLibVulnerability, Set<List<DependencyInfo>>> vulnerableDepInfos
                = finder.findVulnerablePaths();
        // Iterates a copy of the keys; vulnerableDepInfos still supplies the dependency paths for
        // each key.
        Set<AnalysisLibVulnerability> entries = new HashSet<>(vulnerableDepInfos.keySet());
        logger.logToFile(vulnerableDepInfos, "vulnerableDepInfos.json", new SafeLogCallback());
        // Count of vulnerabilities that list elements; it is the denominator of the progress value
        // reported per dependency.
        long libVulnWithElemCount = entries.stream().filter(this::hasElements).count();
        // A double, so the later division processed/total is floating point; for example 2 of 5
        // gives 40 instead of 0.
        double processedLibVulnCount = 0;

        // Shared across all vulnerabilities in this run: maps a main file that hit a timeout or
        // memory limit to the files it was asked to parse, so similar later traces can be skipped.
        Map<File, Set<File>> timedOutMainFiles = new HashMap<>();
        for (AnalysisLibVulnerability libVuln : entries) {
            if (hasElements(libVuln)) {
                processedLibVulnCount++;
                analyzeVulnerability(vulnerableDepInfos.get(libVuln), libVuln, libVulnWithElemCount, processedLibVulnCount,
                        timedOutMainFiles);
            }
        }
        // Drops the parse errors left by the last vulnerability so they do not leak into later
        // runs.
        CallGraphRegistry.parseErrorsByThread.clear();

        if (!args.keepTempFiles && astHome != null && astHome.toFile().exists()) {
            FileUtils.forceDelete(astHome.toFile());
        }

        // Traces whose first invocation is APPLICATION are stored in reverse; the loop below flips
        // them, so [app A, B, ext C] becomes [ext C, B, app A].
        List<AnalysisVulnerabilityTrace> traces = getResult().getAllTraces();
        traces.forEach(vulnerabilityTrace -> {
            boolean isApplicationInvocation = false;
            if (vulnerabilityTrace.getCodeInvocations().size() > 0)
                isApplicationInvocation = vulnerabilityTrace
                        .getCodeInvocations()
                        .get(0)
                        .getInvocationType()
                        .equals(InvocationType.APPLICATION);
            if (isApplicationInvocation) {
                List<AnalysisCodeInvocation> vulnerabletracesReverse = new ArrayList<>(vulnerabilityTrace.getCodeInvocations());
                vulnerabilityTrace.getCodeInvocations().clear();
                // Reads the copy from its last index down to 1 and appends each entry to the
                // emptied list.
                for (int i = vulnerabletracesReverse.size(); i > 0; i--) {
                    vulnerabilityTrace.getCodeInvocations().add(vulnerabletracesReverse.get(i - 1));
                }
            }
        });
        // Final progress step after all vulnerabilities have been handled.
        progress.report(10);
        return getResult();
    }

    /**
     * A vulnerability without elements has nothing to search for, so runAnalysis skips it and
     * leaves it out of the progress count.
     */
    private boolean hasElements(AnalysisLibVulnerability entry) {
        return entry.getElementsCopy().size() != 0;
    }

    /**
     * Works through each dependency path of one vulnerability until a trace is found, the paths
     * run out, or a timeout or out-of-memory failure stops the loop. For each path it collects the
     * files, picks main files inside the project, builds one call graph per main file, and
     * searches paths from the main file to every element. If nothing is found and any failure flag
     * is set, it records the vulnerability as undetermined.
     */
    private void analyzeVulnerability(Collection<List<DependencyInfo>> traces,
                                      AnalysisLibVulnerability vuln,
                                      long libVulnWithElemCount,
                                      double processedLibVulnCount, Map<File, Set<File>> timedOutMainFiles) {
        // Clears static resolver state, so cycles seen for an earlier vulnerability do not affect
        // this one.
        LegacyDependencyResolver.clearCycles();
        // Start time handed to reporter.reportTraceAttempt for every attempt on this
        // vulnerability.
        Long startTime = Instant.now().toEpochMilli();
        // The instance flags and the static parse-error map are per-vulnerability, so they are
        // reset here before any trace is examined.
        CallGraphRegistry.parseErrorsByThread.clear();
        traceFailed = false;
        timedOut = false;

        boolean analysisFailure = false;
        boolean traceFound = false;
        // set after a timeout or out-of-memory error; stops working on further traces
        boolean resourcesExhausted = false;
        logger.safeLogInfo("-------------:work on  :",vuln );
        logger.safeLogInfo(traces, "vulnerable package traces:", new SafeLogCallback());
        Queue<List<DependencyInfo>> traceLeft = new LinkedList<>(traces);

        while (!resourcesExhausted && !traceLeft.isEmpty()) {
            try {
                List<DependencyInfo> trace = traceLeft.poll();
                logger.safeLogInfo(trace, "vulnerable package trace:", new SafeLogCallback());


                // May set timedOut as a side effect, either through a collection timeout or
                // through recorded parse errors.
                Set<File> filesInTrace =
                        getFilesInTrace(vuln, trace);

                logger.log("filesInTrace: " + EntriesWriter.format(filesInTrace));
                // True only when some main file of the path lies inside the directory of a
                // dependency that is vulnerable for this vulnerability; see containsTraceFile.
                boolean isVulnInTrace  = containsTraceFile(collectMainFiles(trace),
                        trace.stream().filter(dependencyInfo -> DependencyHelper.isVulnerableDependency(dependencyInfo,vuln)).collect(Collectors.toList()));


                logger.log("Is vulnerable dependency info in trace: " + isVulnInTrace);
                // A path with no vulnerable package on its main-file chain, or with no files to
                // parse, is skipped without touching any failure flag.
                if ( !isVulnInTrace||
                        filesInTrace == null|| filesInTrace.size() == 0) {
                    logger.log("Should not work on trace: " + trace);
                    continue;
                }
                // Only files under rootDir can serve as starting points for the call graph.
                Set<File> mainFiles = filesInTrace.stream().filter(f -> LegacyDependencyResolver.isAncestorDir(rootDir, f)).collect(Collectors.toSet());
                List<File> extendedMainFiles;
                // The project's own main file is added as a last candidate unless it is already in
                // the set; a project without one aborts this path through the exception.
                if (mainFiles.size() > 0) {
                    LinkedList<File> candidates = Lists.newLinkedList(mainFiles);
                    String projectDir = rootDir.toString();
                    File projectMainFile = toMainFile(projectDir);
                    if (projectMainFile == null || !projectMainFile.exists()) {
                        ViaLogger.getInstance().error(MessageCode.EUA250, projectDir, "");
                        throw new PreciseAnalysisException("no main file found in project: " + projectDir);
                    }
                    if (!mainFiles.contains(projectMainFile)) {
                        candidates.addLast(projectMainFile);
                    }
                    extendedMainFiles = candidates;
                } else {
                    // mainFiles is empty here, so the list stays empty and the loop below does no
                    // work for this path.
                    extendedMainFiles = Lists.newLinkedList(mainFiles);
                }
                List<File> existingMainFiles = extendedMainFiles.stream().filter(File::exists).collect(Collectors.toList());
                // Logs the set before the project main file was added, not the extended list.
                logger.log("extended main files: " + EntriesWriter.format(mainFiles));

                for (File main : existingMainFiles) {
                    boolean skipTrace = false;
                    if (timedOutMainFiles.containsKey(main)) {
                        Set<File> timedOutFilesInTrace = timedOutMainFiles.get(main);
                        // Two-way similarity test: the inner call is true when at least 60% of
                        // this path's files timed out before, and the outer call is true when at
                        // least 60% of the earlier timed-out set is in this path, or the inner
                        // result already holds. Example: earlier {a,b,c,d,e}, now {a,b,c}: inner
                        // 3/3 = 1.0, so the path is skipped.
                        skipTrace = isSimilarToFailedTrace(timedOutFilesInTrace,
                                isSimilarToFailedTrace(filesInTrace, false, timedOutFilesInTrace), filesInTrace);
                    }
                    // A skipped main file still counts as a failure, so the vulnerability ends
                    // undetermined if no other main file finds a trace.
                    if (timedOutMainFiles.containsKey(main) && skipTrace) {
                        analysisFailure = true;
                        continue;
                    }
                    logger.log("current main: " + main.getCanonicalPath());

                    // Returns null when no graph can be built for this main file; the next
                    // candidate is then tried.
                    CallGraph graph = callGraphBuilder.buildCallGraphWithTimeout(
                            rootDir.toString(),
                            getResult(),
                            vuln,
                            filesInTrace,
                            main,
                            timedOutMainFiles);

                    if (graph == null) {
                        continue;
                    }
                    // A graph built from partial input leaves the vulnerability open to an
                    // undetermined record even if the search below finds nothing.
                    traceFailed = callGraphBuilder.partialResults;
                    // Element name to whether its file resolved; shared by all vulnerable
                    // dependencies of this main file and read by reportUnreachable.
                    Map<String, Boolean> foundFlags = new HashMap<>();
                    List<DependencyInfo> vulnerableDepInfos = trace.stream().filter(dependencyInfo -> DependencyHelper.isVulnerableDependency(dependencyInfo,vuln)).collect(Collectors.toList());
                    Iterator<DependencyInfo> depIterator = vulnerableDepInfos.iterator();
                    boolean stopDependencies = false;
                    while (!stopDependencies && depIterator.hasNext()) {
                        DependencyInfo vulnerableDependencyInfo = depIterator.next();
                        // Progress is the share of processed vulnerabilities times 100; for
                        // example 3 of 4 reports 75.
                        progress.report(processedLibVulnCount / libVulnWithElemCount * 100, 10);

                        // A system path that names a file, usually package.json, is replaced by
                        // its directory so element paths resolve under the package root.
                        String pathToNpm = vulnerableDependencyInfo.getSystemPath();
                        if (StringUtils.isNotBlank(pathToNpm) && new File(pathToNpm).isFile())
                            pathToNpm = new File(pathToNpm).getParent();
                        File vulnerableFileDir =null;
                        if (new File(pathToNpm).exists()) {
                            vulnerableFileDir = new File(pathToNpm);
                        }
                        if (vulnerableFileDir != null) {
                                // Search start: the main file with no named element and the full
                                // line range 0..Integer.MAX_VALUE.
                                final LineNumberElement destination = new LineNumberElement(rootDir, main, new HashSet<>(), 0, Integer.MAX_VALUE);

                                try {
                                    reporter.reportTraceAttempt(startTime, new String[]{"Unable to build vulnerability trace for:" + EntriesWriter.format(mainFiles), "CVE:" + new Gson().toJson(trace)}, args.getLevel());
                                    // Path search runs only above the rough level; at the rough
                                    // level the vulnerability is recorded as undetermined and the
                                    // remaining dependencies are not tried.
                                    boolean aboveRoughAnalysis =  args.settings.level > ResolverSettings.RoughAnalysis.level;

                                    if (aboveRoughAnalysis) {
                                        // A found trace stops the dependency loop; the main-file
                                        // loop and the path loop then break as well.
                                        traceFound = markTraceFound(graph, vuln, vulnerableFileDir, destination, foundFlags);
                                        if (traceFound) {
                                            stopDependencies = true;
                                            continue;
                                        }
                                        // Runs only when no trace was found for this dependency;
                                        // the loop then moves on to the next vulnerable
                                        // dependency.
                                        handleMissingTrace(graph);
                                        continue;
                                    }
                                    ResultRecorder.recordUndetermined(getResult(), vuln, this);
                                    stopDependencies = true;
                                } catch (PreciseAnalysisException exception) {
                                    if (!elementMissing) {
                                        String messageText = String.join(System.lineSeparator(),
                                                "Unable to build call graph for:" + EntriesWriter.format(mainFiles),
                                                "CVE:" + new Gson().toJson(trace) + " Exception:" +
                                                exception.getClass().getName() + ":" + exception.getMessage() +
                                                ", cause" + exception.getCause());

                                                logger.log(MessageCode.EUA110 + ": " + messageText);
                                    }

                                    // Stores this main file's file set so later paths sharing most
                                    // of these files skip this main file via
                                    // isSimilarToFailedTrace.
                                    if (isResourceExhaustion(exception)) {

                                        timedOutMainFiles.putIfAbsent(main, new HashSet<>());
                                        timedOutMainFiles.get(main).addAll(filesInTrace);
                                        stopDependencies = true;
                                    }
                                    traceFailed = true;
                                }



                        }
                    }
                    // Runs after every dependency of this main file, so an element whose file
                    // failed to resolve is reported only if no trace was found.
                    reportUnreachable(vuln, traceFound, foundFlags);
                   if(traceFound){
                       break;
                   }
                }
                if (traceFound) {
                    break;
                }
            } catch (Exception exception) {
                boolean isTimeOut=exception instanceof TimeoutException
                        || (exception.getCause() != null && exception.getCause().toString().contains("OutOfMemoryError"));
                if((exception instanceof RuntimeException)){
                    logger.error(Arrays.toString(exception.getStackTrace()));
                    throw new RuntimeException(exception);
                }
                resourcesExhausted = isTimeOut;
                traceFailed = true;
            }
        }
        // With no trace found and any failure seen, the vulnerability is recorded as undetermined;
        // a collection timeout or parse error additionally sets status FAILURE.
        if (!traceFound && (timedOut || traceFailed || analysisFailure)) {
            if (timedOut)
                reportFailure(vuln);
            logger.log(MessageCode.EUA115 + ": " + String.format("EUA: can not build call graph for:%s.", vuln));
            ResultRecorder.recordUndetermined(getResult(), vuln, this);
        }
    }

    /**
     * Returns the reachable files for one path, or an empty set when collection fails or times
     * out. It then checks parse errors gathered during collection, logs each newly failing file
     * once, and sets timedOut when any timeout or parse error was recorded.
     */
    private Set<File> getFilesInTrace(AnalysisLibVulnerability vuln, List<DependencyInfo> trace) {
        Set<File> filesInTrace = new HashSet<>();
        try {
            filesInTrace = findReachableFiles(vuln, trace);
        }
        catch (ExecutionException| InterruptedException exception) {
            // The ExecutionException wraps what collectVulnerableFiles threw; when that
            // exception's own cause is a RuntimeException, it is rethrown to stop the analysis.
            if (exception.getCause() != null && exception.getCause().getCause() instanceof RuntimeException) {

                throw new RuntimeException(exception.getCause().getCause());
            }
            // Failures to find a module's main file are expected often enough that they are not
            // logged here.
            if (exception.getMessage() != null && !exception.getMessage().contains(
                    "Failed to get main file of module"))
                logger.log("Error in getFilesInvolvedInTrace :" + " Exception " +
                           exception.getMessage());
        }
        // Starts from the current flag so a timeout from findReachableFiles is not cleared by the
        // assignment below.
        boolean hasErrors = timedOut;
        if (!CallGraphRegistry.parseErrorsByThread.keySet().isEmpty()) {
            CallGraphRegistry.parseErrorsByThread.values().forEach(entry -> {
                Set<String> failedSrcFiles = entry.values().stream()
                        .flatMap(Collection::stream)
                        .filter(file -> !parseErrorFiles.contains(file))
                        .collect(Collectors.toSet());
                if (!failedSrcFiles.isEmpty()) {
                    logger.error(MessageCode.EUA560, "", vuln.getSha1() + ":" + vuln.getVulnerability());
                    logger.log("Parse errors: \n\t\t" + String.join("\n\t\t", failedSrcFiles));
                    parseErrorFiles.addAll(failedSrcFiles);
                }
            });
            // Set whenever any thread recorded errors, even if every failing file had already been
            // reported for an earlier vulnerability.
            hasErrors = true;
        }
        timedOut = hasErrors;
        return filesInTrace;
    }


    /**
     * For each element of the vulnerability, resolves its file in the package directory, searches
     * call paths from the main file to it, and stores at most 10 distinct paths as traces.
     * foundFlags records whether each element's file was readable. If no path was found and the
     * current thread recorded parse errors, a cached call edge whose target is not in the graph
     * raises PreciseAnalysisException, which the caller treats as a failed trace.
     */
    private boolean markTraceFound(CallGraph graph, AnalysisLibVulnerability vuln, File vulnerableFileDir, LineNumberElement destination, Map<String, Boolean> foundFlags)
            throws PreciseAnalysisException, VulnerableFileNotFoundException {
        boolean traceFound = false;
        for (final VulnerableElement element : vuln.getElementsCopy()) {
            try {
                AnalysisVulnerableJavaScriptElement vulnerableElement = new AnalysisVulnerableJavaScriptElement(element.getElement(),
                        element.getStartLine(), element.getEndLine());
                if (vulnerableElement.getFileName() != null) {
                    File sourceRoot = rootDir;
                    File resolveElemFile = resolveElementFile(vulnerableFileDir, vulnerableElement);
                    LineNumberElement elementDest = getLineNumberElement(sourceRoot, resolveElemFile, vulnerableElement);

                    logger.log("vulnerable element: " + vulnerableElement.getElement());
                    logger.log("source: " + destination.getFileName());
                    logger.log("destination: " + elementDest.getFileName());
                    PathFinder.prepare(elementDest.getRootDir(), elementDest.getFileName());
                    PathFinder pt = new PathFinder(destination, elementDest, graph);
                    List<List<CallNode>> paths = pt.findPaths();
                    // Keeps the first 10 paths in PathFinder order; for example 25 found paths
                    // become 10.
                    if (paths.size() > 10) {
                        logger.log("      pathFinder: found " + paths.size() + " paths. Taking first 10.");
                        paths = paths.subList(0, 10);
                    }
                    logger.log("      pathFinder:"+paths);

                    // Removes duplicate paths before any trace is built.
                    Set<List<CallNode>> pathsSet = Sets.newHashSet(paths);
                    logger.log("paths:"+pathsSet);
                    if (pathsSet.size()>0){
                        traceFound = true;
                    }
                    addTracesToElement(vuln, vulnerableElement, Sets.newHashSet(pathsSet));
                    // Marked true once the element's file was resolved, even when no path reached
                    // it.
                    foundFlags.put(element.getElement(), true);
                }
            } catch (IOException ignored) {
                // An IOException downgrades the flag only if no earlier dependency already marked
                // this element true.
                if (!foundFlags.containsKey(element.getElement()) || !foundFlags.get(element.getElement()))
                    foundFlags.put(element.getElement(), false);
            }
        }
        if (!traceFound) {
            String currentThreadName = Thread.currentThread().getName();
            // True when parse errors were recorded under the current thread's name; only then are
            // cached source nodes checked against the graph.
            final boolean callGraphWasBuilt = CallGraphRegistry.parseErrorsByThread.containsKey(currentThreadName) && !CallGraphRegistry.parseErrorsByThread.get(currentThreadName).keySet().isEmpty();
            if (callGraphWasBuilt) {
                for (CallNode node : SourceCache.sourceFiles.values().stream().flatMap(Collection::stream).collect(Collectors.toList())) {

                    Iterator<CallEdge> iterate = node.edges();
                    while (iterate.hasNext()) {
                        CallEdge edge = iterate.next();
                        if (!traceContainsTarget(graph, edge.target)) {
                            throw new PreciseAnalysisException("missing target in callGraph");
                        }
                    }
                }
            }
        }
        return traceFound;
    }

    /**
     * Runs file collection on a separate single thread bounded by args.timeoutMs. On timeout it
     * sets timedOut, cancels the task with interrupt and returns an empty set. shutdownNow in
     * finally stops the worker in every case; an ExecutionException from the task propagates to
     * getFilesInTrace.
     */
    private Set<File> findReachableFiles(AnalysisLibVulnerability vuln, List<DependencyInfo> trace)
            throws ExecutionException, InterruptedException {
        Set<File> filesInVulnerabilityTrace = new HashSet<>();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        final Future<Set<File>> collectFuture = executorService.submit(() -> collectVulnerableFiles(vuln, trace));
        try {
            filesInVulnerabilityTrace = collectFuture.get(args.timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException exception) {
            logger.log(MessageCode.EUA040 + " timeout in javascript reachable files." );
            timedOut = true;
            collectFuture.cancel(true);
        } finally {
            executorService.shutdownNow();
        }
        return filesInVulnerabilityTrace;
    }

    /**
     * An element without line information gets the range 0..0; otherwise its own start and end
     * lines are used.
     */
    private static LineNumberElement getLineNumberElement(File sourceRoot, File file, AnalysisVulnerableJavaScriptElement vulnerableElement) throws IOException {
        LineNumberElement elementDest = null;
        if (vulnerableElement.hasLines()) {
            elementDest = new LineNumberElement(sourceRoot, file,
                    Collections.singleton(vulnerableElement.getElement()),
                    vulnerableElement.getStartLine(),
                    vulnerableElement.getEndLine());
        } else {
            elementDest = new LineNumberElement(sourceRoot, file,
                    Collections.singleton(vulnerableElement.getElement()), 0, 0);
        }
        return elementDest;
    }

    /**
     * Reports failure for every element whose file could not be read, and only when no trace was
     * found; several such elements log and set the status once each.
     */
    private void reportUnreachable(AnalysisLibVulnerability vuln, boolean traceFound, Map<String, Boolean> foundFlags) {
        for (String item:foundFlags.keySet()) {
            if (foundFlags.containsKey(item) && !foundFlags.get(item) && !traceFound) {
                logger.error(MessageCode.EUA540, "", vuln.getSha1() + ":" + vuln.getVulnerability());
                reportFailure(vuln);
            }
        }
    }

    /**
     * Writes the FAILURE status for the vulnerability's sha1 into the shared result.
     */
    final void reportFailure(AnalysisLibVulnerability vuln) {
        ResultRecorder.setStatus(vuln.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vuln.getVulnerability(), getResult());
    }
    /**
     * Returns true when at least 60% of the first set is contained in the third set; otherwise
     * returns the flag passed in. For example 3 of 5 shared files gives 0.6 and counts as similar,
     * while 2 of 5 does not. An empty first set divides 0 by 0, giving NaN, so the flag is
     * returned unchanged.
     */
    private static boolean isSimilarToFailedTrace(Set<File> filesInTrace,
                                                  boolean traceFailed, Set<File> timedOutFilesInTrace) {

        List<File> filesInOldTrace = filesInTrace.stream().filter(timedOutFilesInTrace::contains).collect(Collectors.toList());
        float similarFiles = filesInOldTrace.size();
        similarFiles /= filesInTrace.size();
        if (0.6 <= similarFiles) {
            traceFailed = true;
            logger.log("Found similar trace that failed. Skipping trace.");
        }
        return traceFailed;
    }

    /**
     * True when any main file lies under the parent directory of any vulnerable dependency's
     * system path. For the package directory /p/node_modules/lodash,
     * /p/node_modules/lodash/index.js matches, but /p/node_modules/lodash-es/x.js does not.
     */
    private static boolean containsTraceFile(Set<File> mainFiles, List<DependencyInfo> vulnerableDependencyInfos) {
        for (DependencyInfo vulnerableDependencyInfo : vulnerableDependencyInfos) {
            final String packageDirPath =
                    PathNormalizer.normalizePath(Paths.get(vulnerableDependencyInfo.getSystemPath()).getParent());
            for (File mainFile : mainFiles) {
                String mainFilePath = PathNormalizer.normalizeFile(mainFile);

                // A prefix test on normalized paths up to a separator, so a sibling directory whose
                // name starts with the package directory name does not match.
                if (mainFilePath.startsWith(packageDirPath + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each vulnerable dependency on the path and each element, resolves the element's file
     * inside the package directory and checks that the element exists there. A missing file is
     * reported instead of collected. The package identifiers of all dependencies on the path,
     * vulnerable or not, then guide resolveFiles in expanding the collected files to everything
     * that must be parsed.
     */
    private Set<File> collectVulnerableFiles(AnalysisLibVulnerability vuln, List<DependencyInfo> trace)
            throws IOException, ExecutionException, ImportException {
        Set<File> vulnerableFiles = new HashSet<>();
        for (DependencyInfo dependencyInfo : trace) {

            for (VulnerableElement element : vuln.getElementsCopy()) {
             if(DependencyHelper.isVulnerableDependency(dependencyInfo,vuln))  {
                 final AnalysisVulnerableJavaScriptElement vulnerableElement = new AnalysisVulnerableJavaScriptElement(element.getElement(),
                         element.getStartLine(), element.getEndLine());
                 try {
                     String systemPathNpm=dependencyInfo.getSystemPath();
                     File nodeModules = new File(systemPathNpm);
                     // A system path to a file such as package.json is replaced by the canonical
                     // path of its directory.
                     if (nodeModules.isFile()) {
                         systemPathNpm = nodeModules.getParentFile().getCanonicalPath();
                     }
                     File vulnerableFile = resolveElementFile(new File(systemPathNpm), vulnerableElement);

                     if (vulnerableFile.exists()) {
                         vulnerableElement.validateElementExistsInFile(vulnerableFile);
                         vulnerableFiles.add(vulnerableFile);
                     }
                 } catch (VulnerableFileNotFoundException exception) {
                     reporter.reportMissingFile(getResult(), vuln);
                     reportMissingElement(vuln, element);
                 }
             }
            }
        }

        logger.log("vulnerableFiles: " + EntriesWriter.format(vulnerableFiles));

        // Dependencies whose package identity cannot be found are left out silently.
        List<PackageIdentifier> listOfVulnerablePackages = trace.stream()
                .map(item -> MainFileUtils.findPackageIdentifier(item.getSystemPath()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
        Set<File> allFiles = resolveFiles(vuln, vulnerableFiles, listOfVulnerablePackages);
        return allFiles;
    }

    /**
     * Asks legacyResolver for all files the vulnerable files depend on from the project root, then
     * adds only the .js vulnerable files themselves. On failure it records the vulnerability as
     * undetermined before rethrowing, so getFilesInTrace sees the error too.
     */
    private Set<File> resolveFiles(AnalysisLibVulnerability vuln, Set<File> vulnerableFiles, List<PackageIdentifier> rootPackageDirs)
            throws IOException, ExecutionException, ImportException {
        try {
            Set<File> allFiles = legacyResolver.resolveDependencies(rootDir.toString(), vulnerableFiles, rootPackageDirs, args);
            allFiles.addAll(vulnerableFiles.stream().filter(f -> f.getName().endsWith(".js")).collect(Collectors.toList()));
            return allFiles;
        } catch (IOException | ExecutionException | ImportException exception) {
            logger.log(MessageCode.EUA110 + ":  Analysis for CVE " +
                    vuln.getVulnerability() + " of " + vuln.getArtifactId() + " failed.  Reason: " + exception.getMessage());
            ResultRecorder.recordUndetermined(getResult(), vuln, this);
            throw exception;
        }
    }

    /**
     * Adds the trace and the element only when the element does not yet hold that trace; the map
     * must already hold a collection for artifactKey, because get's result is used directly.
     */
    static void addTrace(Map<String, Collection<AnalysisVulnerableElement>> analysisVulnerabilityElementsMap, String artifactKey, AnalysisVulnerableElement element, AnalysisVulnerabilityTrace trace) {
        if (!element.getVulnerableTraces().contains(trace)) {
            element.getVulnerableTraces().add(trace);
            analysisVulnerabilityElementsMap.get(artifactKey).add(element);
        }
    }

    @Override
    public final int getPriority() {
        return 10;
    }
   /**
    * Linear scan of the graph; true once any node's method target equals the given target.
    */
   private static boolean traceContainsTarget(CallGraph graph, CallTarget target) {
        boolean traceContainsTarget = false;
        for (final CallNode node : graph) {
            if (node.getMethod().getTarget().equals(target)) {
                traceContainsTarget = true;
                break;
            }
        }
        return traceContainsTarget;
    }

    /**
     * Builds dir/fileLocation/fileName and, if that file is absent, retries with only the file
     * name lower-cased. Example: /p/node_modules/x, "lib", "Parse.js" tries .../lib/Parse.js, then
     * .../lib/parse.js. A null location yields a doubled separator, which the File constructor
     * collapses. If neither file exists, it sets elementMissing and throws.
     */
    private File resolveElementFile(File file, AnalysisVulnerableJavaScriptElement vulnerableElement)
            throws VulnerableFileNotFoundException {

        String fileLocation = vulnerableElement.getFileLocation();
        if (fileLocation == null) {
            fileLocation = "";
        }
        String prefix = file + File.separator + fileLocation + File.separator;
        File resolvedFile =new File(prefix + vulnerableElement.getFileName());
        if (!resolvedFile.exists()) {
            resolvedFile=new File(prefix + vulnerableElement.getFileName().toLowerCase());
        }
        if (!resolvedFile.exists()) {
            elementMissing = true;
            throw new VulnerableFileNotFoundException("EUA: Vulnerable is not exists in the file system");
        }
        return  resolvedFile;
    }

    /**
     * A directory is mapped to its main file through MainFileUtils; any other path is returned as
     * it is, existing or not.
     */
    private static File toMainFile(String moduleDir) throws PreciseAnalysisException {
        File moduleDirFile = new File(moduleDir);
        if (moduleDirFile.isDirectory())
            moduleDirFile = MainFileUtils.findMainFile(moduleDirFile);
        return moduleDirFile;
    }

    /**
     * Paths that are not existing .json files are added unchanged, including directories. A
     * package.json is replaced by its module's main file. Failures are logged at debug level and
     * skip that dependency.
     */
    private static Set<File> collectMainFiles(List<DependencyInfo> trace) {
        Set<File> mainFiles = new HashSet<>();
        File packageFile=null;
        for (DependencyInfo node : trace) {
             packageFile = new File(node.getSystemPath());
            if (!packageFile.isFile() || !packageFile.getName().endsWith(".json")) {
                mainFiles.add(packageFile);
                continue;
            }
            try {

                File mainFile = toMainFile(packageFile.getParentFile().getCanonicalPath());
                if (mainFile != null)
                    mainFiles.add(mainFile);
            } catch (IOException | PreciseAnalysisException exception) {

                logger.debug(String.format("IOException: Couldn't get main file from %s. %s", packageFile, exception));
            }
        }
        return mainFiles;
    }
    /**
     * Repeats until a full pass changes nothing. Each pass points a dependency whose directory has
     * a same-name, same-version copy in an outer node_modules at that copy's package.json.
     * Dependencies whose directory does not exist are left as they are.
     */
    private static void normalizePackagePaths(File rootDir, Collection<DependencyInfo> dependencies) throws IOException {
        boolean rootChanged = true;
        while (rootChanged) {

            rootChanged = false;

            for (DependencyInfo dependency : dependencies) {

                File packageDir = new File(dependency.getSystemPath());
                if (packageDir.isFile()) {
                    packageDir = packageDir.getParentFile();
                }
                if (!packageDir.exists()) {
                    continue;
                }

                File topPackage = findTopLevelPackageDir(rootDir, packageDir);
                if (!topPackage.equals(packageDir)) {
                    dependency.setSystemPath(new File(topPackage.getCanonicalPath(), "package.json").getCanonicalPath());
                    rootChanged = true;
                }
            }
        }
    }
    /**
     * Walks outward through enclosing node_modules directories, moving to an outer copy with the
     * same directory name and the same package.json name and version. Example: with root /p and
     * package /p/node_modules/a/node_modules/b, the nearest outer node_modules above a is
     * /p/node_modules. If /p/node_modules/b matches, it is chosen. The walk stops because /p
     * relative to the root contains no node_modules.
     */
    private static File findTopLevelPackageDir(File rootDir, File currentDir) throws IOException {
        File packageDir = currentDir;
        String packageName = currentDir.getName();

        boolean changed = true;
        while (changed) {
            String relative = rootDir.toURI().relativize(packageDir.toURI()).toString();
            if (!relative.contains("node_modules")) {
                changed = false;
                continue;
            }

            File nmDir = null;
            // Starts at the grandparent so the package's own node_modules directory is passed
            // over.
            for (nmDir = packageDir.getParentFile().getParentFile(); nmDir != null; nmDir = nmDir.getParentFile()) {
                if (nmDir.getName().equals("node_modules")) {
                    break;
                }
            }
            if (nmDir != null) {

                File topPackageDir = new File(nmDir, packageName);
                if (topPackageDir.isDirectory() && !topPackageDir.getCanonicalPath().
                        equals(packageDir.getCanonicalPath()) &&
                        MainFileUtils.readPackageJson(topPackageDir).getName().
                                equals(MainFileUtils.readPackageJson(packageDir).getName()) &&
                        MainFileUtils.readPackageJson(topPackageDir).getVersion().equals(MainFileUtils.readPackageJson(packageDir).getVersion())) {

                    packageDir = topPackageDir;
                }

                // rootDir is a local copy here; moving it inward lets the next pass measure the
                // next outer level, and the walk ends once the next level is outside any
                // node_modules.
                File nextRootDir = nmDir.getParentFile();
                String nextRelative = rootDir.toURI().relativize(nextRootDir.toURI()).toString();
                if (!nextRelative.contains("node_modules")) {
                    changed = false;
                } else {
                    rootDir = nextRootDir;
                }
            } else {
                changed = false;
            }
        }
        return packageDir;
    }

    @Override
    public final boolean usesFullCallGraph() {
        return true;
    }

    @Override
    protected final boolean matchesCallEdge(CallNode caller, CallEdge call) {
        return CallGraphFilter.matchesCallEdge(caller, call);
    }

    @Override
    protected final boolean isEntryNode(CallNode node) {
        return CallGraphFilter.isEntryNode(node);
    }

    @Override
    protected final void markVisited(CallNode node, CallEdge call) {
        CallGraphFilter.markVisited(node, call);
    }
    /**
     * Turns each call path into a trace of code invocations, walking nodes from last to first and
     * skipping nodes whose text contains FakeRoot. For each node it takes the line of the call to
     * the previous node and the file from method argument 1. A trace is kept only if it has an
     * APPLICATION invocation. The element is added to the result even when no trace was kept.
     */
    private void addTracesToElement(AnalysisLibVulnerability vuln, AnalysisVulnerableJavaScriptElement jsElement, Set<List<CallNode>> paths
                                    ) {
        for (final List<CallNode> path : paths) {
            AnalysisVulnerabilityTrace vulnerableTrace = new AnalysisVulnerabilityTrace(vuln.getVulnerability());

            List<CallNode> tracedNodes = path.stream()
                    .filter(n -> !n.toString().contains("FakeRoot"))
                    .collect(Collectors.toList());
            for (int currNodeIdx = tracedNodes.size() - 1; currNodeIdx >= 0; currNodeIdx--) {
                int lineNumber = -1;

                CallNode currNode = tracedNodes.get(currNodeIdx);
                if (currNodeIdx - 1 >= 0) {
                    CallNode prevNode = tracedNodes.get(currNodeIdx - 1);
                    // Nodes for a module's top-level code body get no line lookup and keep -1.
                    if (!currNode.toString().startsWith("Node: <Code body of function Lindex/nodejsModule>")) {
                        Iterator<CallEdge> iterator = currNode.edges();
                        while (iterator.hasNext()) {
                            CallEdge edge = iterator.next();
                            // If several edges reach the previous node, the line from the last
                            // matching edge wins; a line of Integer.MAX_VALUE is stored as -1.
                            if (currNode.getTargets(edge).contains(prevNode)) {

                                Instruction instruction = currNode.getInstruction();

                                if (instruction instanceof LineSource) {
                                    int line = ((LineSource) instruction).lineOf(instruction.getUses(edge)[0].value());
                                    if (line == Integer.MAX_VALUE)
                                        line = -1;
                                    lineNumber = line;
                                }
                            }

                        }
                    }
                }
                else {
                    // the first node only uses its first call edge
                    Iterator<CallEdge> iterator = currNode.edges();
                    if (iterator.hasNext()) {
                        CallEdge edge = iterator.next();
                        Instruction instruction = currNode.getInstruction();

                        if (instruction instanceof LineSource) {

                            lineNumber = ((LineSource) instruction).lineOf(instruction.getUses(edge)[0].value());
                        }
                    }
                }
                // Any failure while building the invocation is logged as EUA540 and only this node
                // is dropped from the trace.
                try {
                    final Argument arg = currNode.getMethod().getArgument(1);
                    if (arg != null && arg instanceof FileArgument) {
                        FileArgument f = (FileArgument) arg;

                        String filePath = f.getFile().getFile();


                        // URI.relativize returns the file's URI unchanged when it is not under the
                        // root, so such a file is EXTENSION only if its full path contains
                        // node_modules.
                        final URI packageURI = rootDir.getAbsoluteFile().toURI().normalize();
                        final URI absoluteURI = f.getFile().toURI();
                        final URI relativeURI = packageURI.relativize(absoluteURI);
                       final String reducedPath = relativeURI.getPath();
                        InvocationType type = InvocationType.APPLICATION;
                        if (reducedPath == null || reducedPath.contains("node_modules")) {
                            type = InvocationType.EXTENSION;
                        }
                        String ele = "Library method";
                        try {
                            ele = findEnclosingElementName(filePath, lineNumber, packageURI.toString());
                        } catch (final Exception e) {
                            // keep the default name
                        }
                        String calledFilePath = "Library";
                        try {
                            calledFilePath = new File(filePath).getCanonicalPath();
                        } catch (final Exception e) {
                            // keep the default path
                        }

                        final AnalysisCodeInvocation invocation = new AnalysisCodeInvocation(type, ele, calledFilePath, lineNumber);
                        // Equal invocations, for example repeated calls on the same line, are
                        // added once.
                        if (!vulnerableTrace.getCodeInvocations().contains(invocation)) {
                            vulnerableTrace.add(invocation);
                        }
                    }

                } catch (final Exception e) {

                    logger.error(MessageCode.EUA540, "", e.toString());
                }
            }
            // Relies on the trace's string form containing the APPLICATION constant's text; a
            // trace made only of EXTENSION calls is dropped.
            if (vulnerableTrace.getCodeInvocations().size() > 0 && vulnerableTrace.toString().
                             contains(InvocationType.APPLICATION.toString())) {
                if (!jsElement.getVulnerableTraces().contains(vulnerableTrace)) {
                        jsElement.getVulnerableTraces().add(vulnerableTrace);
                    }
            }

        }
        getResult().add(vuln.getSha1(), jsElement);
    }
    private static String findEnclosingElementName(String vulFilePath,
                                                   int vulLineNumber,
                                                   String rootPath) throws IOException {
        Element enclosingElement = null;
        String unknownElement = "_FILE_SCOPE_";
        String vulLineNumberStr = String.valueOf(vulLineNumber);
        String traceFilePath = new File(vulFilePath).getCanonicalPath();
        NameGetter finder
                = new NameGetter(vulLineNumberStr, traceFilePath, Type.LINE.name(), rootPath);
        try {
            Set<Element> elements = finder.find();
            Iterator<Element> iter = elements.iterator();
            enclosingElement = iter.next();
            if(enclosingElement.getStartLine()==0&& enclosingElement.getEndLine()==0){
               return unknownElement;
            }
        } catch (Exception exp) {
            enclosingElement = null;
        }
        if (enclosingElement == null) {
            return "";
        }
        return enclosingElement.name;
    }
}
