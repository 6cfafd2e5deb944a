/*
 * Collects the names of code blocks that surround string literals naming a given function in one
 * source file. The constructor parses the file once, and `findParents` walks that tree with this
 * visitor. For every matching literal, `visit` climbs to the nearest `ModuleNode` and hands its
 * formatted body to a `NameGetter` in DATA mode, which searches the same file for blocks with
 * matching text. The names of those blocks, except the child function itself, are gathered into a
 * set that `findParents` returns.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import via.AstNode;
import via.AstParser;
import via.ModuleNode;
import via.Node;
import via.NodeVisitor;
import via.StringLiteral;

public class JavaScriptParentFunctionsGetter implements NodeVisitor {

    private final String childFunction;
    private final String sourcePath;
    private final AstNode ast;
    private Set<String> names;

    public JavaScriptParentFunctionsGetter(String childFunction, String sourcePath) {
        this.ast = AstParser.parse(sourcePath);
        this.childFunction = childFunction;
        this.sourcePath = sourcePath;
    }

    public Set<String> findParents() {

        // The set is rebuilt on each call, so repeated calls do not accumulate results, and it
        // stays null until the first call.
        names = new HashSet<>();
        ast.accept(this);

        return names;
    }

    @Override
    public boolean visit(Node node) {
         if( node instanceof StringLiteral &&
             ((StringLiteral)node).value.equals(childFunction)) {
            // closest enclosing module node, or null
            Node current = node.parent;
            while(current != null && (!(current instanceof ModuleNode))) {
                current = current.parent;
            }

            // A null here means the literal has no enclosing module node, and the literal is then
            // skipped.
            ModuleNode module = (ModuleNode)current;

            if(module != null) {
                NameGetter getter;

                try {
                    String content = module.body.format(0);
                    // The file's own directory serves as the project root, so the recorded path is
                    // relative to that directory.
                    String root = new File(sourcePath).getAbsoluteFile().getParent();
                    // The block's body text becomes the DATA target, and `NameGetter` ignores
                    // targets of 10 characters or fewer, so very short blocks give no names.
                    getter = new NameGetter(content, sourcePath, "DATA", root);
                } catch (Exception e) {
                    // the constructor rethrows I/O failures unchecked
                    if (e instanceof IOException) {
                        return true;
                    }
                    throw e;
                }

                // `find` returns null rather than an empty set when nothing matched, which is why
                // the next check tests for null.
                Set<Element> elements = getter.find();

                if(elements != null && elements.size() > 0)
                {
                    // The child function's own name is dropped so that it is not reported as its
                    // own parent.
                    List<String> foundNames = elements.stream().map(Element::getName).filter(name -> {
                        if(name.equals(childFunction))
                        {
                            return false;
                        }

                        return true;
                    } ).collect(Collectors.toList());

                    names.addAll(foundNames);
                }
            }
         }

         // Returning true lets the walk continue into children, so nested literals are also
         // checked.
         return true;
    }
}
