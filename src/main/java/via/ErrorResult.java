/*
 * An empty result type returned by ErrorListener.report.
 */
package via;

public class ErrorResult {
}
