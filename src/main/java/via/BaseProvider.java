/*
 * An empty abstract base with no members of its own.
 */
package via;

public abstract class BaseProvider {
}
