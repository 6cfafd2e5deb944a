/*
 * An abstract node type adding nothing to Node; ModuleNode extends it.
 */
package via;

public abstract class Node2 extends Node {
}
