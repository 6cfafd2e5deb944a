/*
 * A PreciseAnalysisException that carries only a message and has a fixed serial version.
 */
package via;

public class VulnerableFileNotFoundException extends PreciseAnalysisException {

    private static final long serialVersionUID = 1L;

    public VulnerableFileNotFoundException(String message) {
        super(message);
    }
}
