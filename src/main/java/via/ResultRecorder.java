/*
 * Records a status per library and vulnerability in the result's nested map, keyed first by the
 * library's SHA-1 and then by the vulnerability. setStatus always overwrites. recordUndetermined
 * only fills an empty slot, so the order of the two calls decides which status wins. Trace
 * attempts are logged at debug level with their elapsed time.
 */
package via;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;
import org.lorlerix.utils.logger.LoggerFactory;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * Writes the statuses of the result.
 */
public class ResultRecorder {

    private static final Logger logger = LoggerFactory.getLogger(ResultRecorder.class);

    public static void setStatus(String sha1, VulnerabilityAnalysisResult.Status status, String vulnerability, GlobalAnalysisResult result) {
        // The inner LinkedHashMap keeps vulnerabilities in the order they were first recorded. A
        // second status for the same SHA-1 and vulnerability replaces the first.
        result.getStatuses().computeIfAbsent(sha1, key -> new LinkedHashMap<>()).put(vulnerability, status);
    }

    public static void recordFailure(GlobalAnalysisResult result, AnalysisLibVulnerability vulnerability, FailureTracker tracker) {
        setStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vulnerability.getVulnerability(), result);
    }

    /**
     * Leaves a status already recorded (a FAILURE) in place.
     */
    public static void recordUndetermined(GlobalAnalysisResult result, AnalysisLibVulnerability vulnerability, FailureTracker tracker) {
        result.getStatuses().computeIfAbsent(vulnerability.getSha1(), key -> new LinkedHashMap<>())
                .putIfAbsent(vulnerability.getVulnerability(), VulnerabilityAnalysisResult.Status.UNDETERMINED);
    }

    public void reportMissingFile(GlobalAnalysisResult result, AnalysisLibVulnerability vulnerability) {
        // A missing file counts as a FAILURE for that library and vulnerability, and it overwrites
        // any status already there.
        recordFailure(result, vulnerability, null);
    }

    public void reportTraceAttempt(long startMs, String[] messages, int level) {
        // Elapsed time is wall-clock now minus startMs; a start 1500 ms ago logs 1500. The
        // messages are joined with single spaces.
        logger.debug("Trace attempt after {} ms at level {}: {}", System.currentTimeMillis() - startMs, level, String.join(" ", messages));
    }
}
