/*
 * Loosens the DATA-mode text comparison of `NameGetter` from exact equality of sanitized strings
 * to a fuzzy match. `matchesName` is only called from the DATA branch of the inherited `visit`, so
 * the other modes are unchanged.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import org.apache.commons.text.similarity.LevenshteinDistance;

import via.NodeVersionProvider;
import via.SimilarityUtil;

public class NameGetterData extends NameGetter {

    public NameGetterData(String target, String sourcePath, String type, String projectRoot) {
       super(target, sourcePath, type, projectRoot);
    }

    @Override
    protected final boolean matchesName(String target, String current) {

        String targetSanitized = NodeVersionProvider.sanitize(target);
        String currentSanitized = NodeVersionProvider.sanitize(current);

        LevenshteinDistance dist = new LevenshteinDistance();
        // The distance is measured between the raw strings, while the ratio checks below use each
        // sanitized string.
        Integer levenScore = dist.apply(target, current);

        // Both sides must pass the 0.1 limit.
        boolean match = SimilarityUtil.distanceRatio(targetSanitized, levenScore) <= 0.1 &&
                SimilarityUtil.distanceRatio(currentSanitized, levenScore) <= 0.1;

        // fall back to comparing the sanitized names, then the raw ones
        match = match || SimilarityUtil.isSimilar(targetSanitized, currentSanitized, dist);

        match = match || SimilarityUtil.isPartialMatch(target, current, dist);

        return match;
    }
}
