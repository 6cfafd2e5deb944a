package via;

import java.util.HashMap;
import java.util.Map;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/**
 * Reachability results, one per vulnerability.
 */
public final class ReachabilityResults {

    /**
     * A mutable map filled directly by callers; the field is final, but its entries can change.
     */
    public final Map<AnalysisLibVulnerability, ReachabilityResult> resultsByVulnerability = new HashMap<>();
}
