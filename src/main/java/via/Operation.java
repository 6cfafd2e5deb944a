/*
 * An abstract node with only Node's two constructors and no members of its own.
 */
package via;

public abstract class Operation extends Node {

    public Operation() {
    }

    public Operation(int start) {
        super(start);
    }
}
