/*
 * Base class for impact analyzers. setDependencies stores the resolved trees, and runAnalysis
 * reads them to find vulnerable dependencies, match their vulnerable declarations in the project's
 * Python files, and trace each match through importing files to application code. Subclasses
 * supply parsing and matching through the protected hooks; the defaults here return null, the path
 * unchanged, or empty sets. Every match is added to one GlobalAnalysisResult that is never reset,
 * so repeated runs accumulate in it.
 */
package via;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.utils.files.FilesScanner;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Common base of the impact analyzers: the options, the resolved dependency trees and the result.
 */
public abstract class AbstractAnalyzer implements FailureTracker {

    /**
     * Matches a "site-packages" or "dist-packages" folder with a '/' or '\' on both sides;
     * "/venv/lib/site-packages/x.py" matches, "/a/mysite-packages/x.py" does not.
     */
    private static final Pattern PACKAGES = Pattern.compile("[/\\\\](site|dist)-packages[/\\\\]");

    protected final AnalyzerArgs args;
    /**
     * options and args always refer to the same object.
     */
    protected final AnalyzerArgs options;
    protected String projectDir;
    protected ViaLogger logger = ViaLogger.getInstance();
    protected final ProgressReporter progress = new ProgressReporter();
    protected final ResultRecorder reporter = new ResultRecorder();
    /**
     * The roots of the trees, and every node of them (the same objects).
     */
    protected Collection<DependencyInfo> dependencies = new ArrayList<>();
    /**
     * Filled breadth-first by setDependencies, so the roots come first.
     */
    protected Collection<DependencyInfo> dependencyInfos = new ArrayList<>();
    private final GlobalAnalysisResult result = new GlobalAnalysisResult();

    protected AbstractAnalyzer() {
        this(new AnalyzerArgs());
    }

    protected AbstractAnalyzer(AnalyzerArgs args) {
        this.args = args;
        this.options = args;
    }

    /**
     * Takes the resolved trees. Deduped nodes get their twin's children first; the walk does not
     * go below deduped nodes.
     */
    public void setDependencies(Collection<DependencyInfo> roots) {
        // Runs before the walk so deduped nodes already carry copied children; the default does
        // nothing.
        resolveDedupedChildren(roots);
        dependencies = roots;
        // Replaced on each call, not appended to.
        dependencyInfos = new ArrayList<>();
        Queue<DependencyInfo> queue = new LinkedList<>(roots);
        while (!queue.isEmpty()) {
            DependencyInfo dependency = queue.poll();
            dependencyInfos.add(dependency);
            // A deduped node is listed, but its children are not queued: for A→B(deduped)→C the
            // list is A, B. A node object reachable along two paths is listed twice.
            if (!dependency.isDeduped() && dependency.getChildren() != null) {
                queue.addAll(dependency.getChildren());
            }
        }
    }

    public GlobalAnalysisResult getResult() {
        return result;
    }

    /**
     * The analysis by units and imports (Python): the vulnerable declarations of the found
     * dependencies, each with a trace from it, through the files that import it, to application
     * code.
     */
    public GlobalAnalysisResult runAnalysis(AnalysisInput input) {
        File workDir = new File(input.workDir);
        // A file path uses its parent folder: ".../proj/main.py" gives ".../proj".
        projectDir = (workDir.isDirectory() ? workDir : workDir.getParentFile()).getPath();
        Map<AnalysisLibVulnerability, Set<DependencyInfo>> found = new VulnerableDependencyFinder(input, dependencies).findVulnerableDependencies();
        Set<String> files = new LinkedHashSet<>();
        // Every .py file is scanned with no excludes, so installed packages are included; the
        // filter below relies on that.
        for (String file : new FilesScanner().getDirectoryContent(projectDir, new String[]{"**/*.py"}, new String[0], false, false, false)) {
            files.add(resolvePath(file, new File(projectDir)));
        }
        for (Map.Entry<AnalysisLibVulnerability, Set<DependencyInfo>> entry : found.entrySet()) {
            AnalysisLibVulnerability vulnerability = entry.getKey();
            Map<VulnerableElement, VulnerabilityRule> rules = new LinkedHashMap<>();
            vulnerability.getElementsCopy().forEach(element -> rules.put(element, toVulnerability(element)));
            // Vulnerabilities that hit no dependency or list no elements are skipped.
            if (entry.getValue().isEmpty() || rules.isEmpty()) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Predicate<AnalyzedUnit> predicate = new VulnerableTypePredicate(rules.values());
            // A new run is built per vulnerability over the same file set; missing imports are
            // only logged.
            AnalysisRun run = createResult(files, module -> logger.log("Missing import: " + module), predicate);
            ModuleResolverResult resolver = new ModuleTypeProvider(new ResolverContext(new File(projectDir)), options.settings)
                    .configure(Collections.emptyMap(), files.stream().filter(file -> PACKAGES.matcher(file).find()).collect(Collectors.toSet()));
            for (AnalyzedUnit unit : run.getUnits()) {
                for (ARType type : collectTypes(unit.file)) {
                    rules.forEach((element, rule) -> {
                        // Each matching type adds a new element to the result under the
                        // vulnerability's sha1, even when no trace is found.
                        if (rule.matches(type)) {
                            AnalysisVulnerableElement vulnerable = new AnalysisVulnerableElement(element.getElement());
                            getResult().add(vulnerability.getSha1(), vulnerable);
                            AnalysisVulnerabilityTrace trace = trace(run, resolver, vulnerability, unit.file, type);
                            if (trace != null) {
                                vulnerable.getVulnerableTraces().add(trace);
                            }
                        }
                    });
                }
            }
        }
        return getResult();
    }

    /**
     * The declaration, then each import site on the shortest chain of importers up to an
     * application file; null when no application file imports it.
     */
    private static AnalysisVulnerabilityTrace trace(AnalysisRun run, ModuleResolverResult resolver, AnalysisLibVulnerability vulnerability, ARFile file, ARType type) {
        // Each file is classified by resolving its own path.
        Function<ARFile, InvocationType> typeOf = f -> resolver.resolve(new DependencyVertex(f.getFile().getPath()), f.getFile());
        InvocationType fileType = typeOf.apply(file);
        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerability.getVulnerability());
        trace.add(new AnalysisCodeInvocation(fileType, type.getName(), file.getFile().getPath(), type.getStartLine()));
        // A declaration already in application code gives a one-step trace.
        if (fileType == InvocationType.APPLICATION) {
            return trace;
        }
        // Maps each reached importer to the file it imports. putIfAbsent keeps the first, and so
        // shortest, discovery, and the check against the start file stops cycles back to it.
        Map<ARFile, ARFile> imported = new HashMap<>();
        Queue<ARFile> queue = new LinkedList<>(Collections.singleton(file));
        while (!queue.isEmpty()) {
            ARFile current = queue.poll();
            // The map's values are used below as the line of each invocation.
            for (ARFile importer : run.importersOf(current).keySet()) {
                if (importer != file && imported.putIfAbsent(importer, current) == null) {
                    if (typeOf.apply(importer) == InvocationType.APPLICATION) {
                        LinkedList<ARFile> chain = new LinkedList<>();
                        // Walks the parent links back to the declaration's file: with F imported
                        // by G and G by app file A, the map is {G→F, A→G} and the chain becomes G,
                        // A.
                        for (ARFile step = importer; step != file; step = imported.get(step)) {
                            chain.addFirst(step);
                        }
                        for (ARFile step : chain) {
                            trace.add(new AnalysisCodeInvocation(typeOf.apply(step), step.getName(), step.getFile().getPath(),
                                    run.importersOf(imported.get(step)).get(step)));
                        }
                        return trace;
                    }
                    // Non-application importers are searched further, one level at a time.
                    queue.add(importer);
                }
            }
        }
        // The search ran out without reaching application code.
        return null;
    }

    protected AnalysisRun createResult(Set<String> files, Consumer<String> onMissingImport, Predicate<AnalyzedUnit> shouldAnalyze) {
        return null;
    }

    protected String resolvePath(String path, File file) {
        return path;
    }

    protected Set<ARType> collectTypes(ARFile file) {
        return Collections.emptySet();
    }

    protected VulnerabilityRule toVulnerability(VulnerableElement element) {
        return null;
    }

    protected void reportMissingElement(AnalysisLibVulnerability vulnerability, VulnerableElement element) {
        logger.log("Vulnerable element " + element.getElement() + " of " + vulnerability.getVulnerability() + " is missing");
    }

    protected void handleMissingTrace(CallGraph graph) {
        int nodes = 0;
        // The graph is only iterated to count its nodes.
        for (CallNode ignored : graph) {
            nodes++;
        }
        logger.log("No trace found in a call graph of " + nodes + " nodes");
    }

    public void resolveDedupedChildren(Collection<DependencyInfo> dependencies) {
    }

    protected String getManifestFileName() {
        return null;
    }

    public boolean isManifestFile(File file) {
        // The default manifest name is null, so no file counts as a manifest unless a subclass
        // overrides it.
        return file.getName().equals(getManifestFileName());
    }

    protected boolean requiresMainFile() {
        return false;
    }

    public int getPriority() {
        return 0;
    }

    public boolean usesFullCallGraph() {
        return false;
    }

    protected boolean matchesCallEdge(CallNode caller, CallEdge call) {
        return true;
    }

    protected boolean isEntryNode(CallNode node) {
        return false;
    }

    protected void markVisited(CallNode node, CallEdge call) {
    }
}
