package org.lorlerix.utils;

public class WssStringUtils {

    private WssStringUtils() {
    }

    /**
     * @return the index of the first letter or digit, or -1 when there is none
     */
    public static int firstLetterPositionOf(String s) {
        // Any Unicode letter or digit counts: "--abc" gives 2, while "" and "---" give -1.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
