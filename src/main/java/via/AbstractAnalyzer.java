package via;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.utils.ViaLogger;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Common base of the impact analyzers: the options, the resolved dependency trees and the result.
 */
public abstract class AbstractAnalyzer implements FailureTracker {

    protected final AnalyzerArgs args;
    protected final AnalyzerArgs options;
    protected String projectDir;
    protected ViaLogger logger = ViaLogger.getInstance();
    protected final ProgressReporter progress = new ProgressReporter();
    protected final ResultRecorder reporter = new ResultRecorder();
    /**
     * The roots of the trees, and every node of them (the same objects).
     */
    protected Collection<DependencyInfo> dependencies = new ArrayList<>();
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
        resolveDedupedChildren(roots);
        dependencies = roots;
        dependencyInfos = new ArrayList<>();
        Queue<DependencyInfo> queue = new LinkedList<>(roots);
        while (!queue.isEmpty()) {
            DependencyInfo dependency = queue.poll();
            dependencyInfos.add(dependency);
            if (!dependency.isDeduped()) {
                queue.addAll(dependency.getChildren());
            }
        }
    }

    public GlobalAnalysisResult getResult() {
        return result;
    }

    public abstract GlobalAnalysisResult runAnalysis(AnalysisInput input);

    protected void reportMissingElement(AnalysisLibVulnerability vulnerability, VulnerableElement element) {
        logger.log("Vulnerable element " + element.getElement() + " of " + vulnerability.getVulnerability() + " is missing");
    }

    protected void handleMissingTrace(CallGraph graph) {
        int nodes = 0;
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
