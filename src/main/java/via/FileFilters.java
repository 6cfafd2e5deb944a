package via;

public final class FileFilters {

    /**
     * Extensions of the JavaScript source files.
     */
    public static final String[] SOURCE_FILTER = {"js"};

    private FileFilters() {
    }
}
