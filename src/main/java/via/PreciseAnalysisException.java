package via;

/**
 * Checked, so callers of the precise analysis must handle or declare it.
 */
public class PreciseAnalysisException extends Exception {

    private static final long serialVersionUID = 1L;

    public PreciseAnalysisException(String message) {
        super(message);
    }
}
