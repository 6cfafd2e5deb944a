/*
 * A checked exception that carries only a message.
 */
package via;

public class ModuleResolutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ModuleResolutionException(String message) {
        super(message);
    }
}
