/*
 * An abstract node type that adds nothing to Node.
 */
package via;

public abstract class ClassBody extends Node {
}
