package via;

public final class NodeVersionProvider {

    private NodeVersionProvider() {
    }

    /**
     * @return the text with all white space removed
     */
    public static String sanitize(String text) {
        // Removes every white space character, e.g. " v18.1\n" becomes "v18.1".
        return text.replaceAll("\\s+", "");
    }
}
