package via;

/**
 * An analysis whose failures are recorded in its result.
 */
public interface FailureTracker {
}
