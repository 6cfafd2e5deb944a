/*
 * At construction, visits the nodes under the given root and stamps the module name on each
 * ModuleNode; visit returns true for every node.
 */
package via;

public final class ModuleNameSetter implements NodeVisitor {
    private String moduleName;

    public ModuleNameSetter(Node rootNode, final String moduleName) {
        this.moduleName = moduleName;
        rootNode.accept(this);
    }

    @Override
    public final boolean visit(final Node node) {
        if (node instanceof ModuleNode) {
            ((ModuleNode) node).moduleName = moduleName;
        }
        return true;
    }
}
