package via;

public class ParserOptions {

    /**
     * AstParser also passes this same listener to JsParser as its own argument.
     */
    public ErrorListener errorListener;
    /**
     * Go on past syntax errors, reporting them to the error listener.
     */
    public boolean tolerant;
    /**
     * Passed to Rhino as its flag for recording comments.
     */
    public boolean comments;
}
