/*
 * Abstract node type that holds a public list of variable nodes.
 */
package via;

import java.util.List;

public abstract class VarList extends Node {

    public List<Node> variables;
}
