package via;

import java.util.HashSet;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * The input of an impact analysis (analysis.json): the project folder, the SHA-1s the analysis
 * may follow, and the vulnerable elements.
 */
public class AnalysisInput {

    public String workDir;
    /**
     * Starts as an empty set rather than null, so callers can iterate it before anything is added.
     */
    public Set<String> hashes = new HashSet<>();
    public AnalysisVulnerabilityElements vulnerabilityElements = new AnalysisVulnerabilityElements();
}
