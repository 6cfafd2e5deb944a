package via;

/**
 * Receives the parser's warnings and errors.
 */
public interface ErrorListener {

    /**
     * JsParser calls record for warnings and recoverable errors, and report for Rhino runtime
     * errors.
     */
    void record(String filename, String level, int lineno, String message, int columnno);

    ErrorResult report(String filename, String level, int lineno, String message, int columnno);
}
