/*
 * Scales an edit distance by string length and accepts texts whose scaled distance is at most one
 * tenth; partial matching is plain substring containment.
 */
package via;

import org.apache.commons.text.similarity.LevenshteinDistance;

/**
 * Fuzzy comparison of code texts by Levenshtein distance.
 */
public class SimilarityUtil {

    private static final double MAX_RATIO = 0.1;

    public static double distanceRatio(String s, int distance) {
        return (double) distance / Math.max(1, s.length());
    }

    public static boolean isSimilar(String a, String b, LevenshteinDistance distance) {
        // Dividing by the longer length, floored at 1, keeps two empty strings at 0. "kitten" and
        // "sitting" differ by 3 over 7, about 0.43, so they fail.
        return (double) distance.apply(a, b) / Math.max(1, Math.max(a.length(), b.length())) <= MAX_RATIO;
    }

    public static boolean isPartialMatch(String part, String whole, LevenshteinDistance distance) {
        return whole.contains(part);
    }
}
