/*
 * Finds code blocks (`ModuleNode`s) in one parsed file that match a target, then wraps them as
 * `Element`s. The constructor parses the file and converts the type string into a match mode.
 * `find` walks the tree, and `visit` collects candidates: in LINE mode blocks whose line span
 * contains the target line, in METHOD mode blocks named the target, and in DATA mode blocks whose
 * formatted body matches the target text. `collectElements` then discards blocks that enclose
 * other matches. Subclasses can loosen DATA matching by overriding `matchesName`.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import via.AstNode;
import via.AstParser;
import via.ModuleNode;
import via.Node;
import via.NodeVisitor;
import via.NodeVersionProvider;

public class NameGetter implements NodeVisitor {
    protected AstNode ast;
    protected String target;
    protected String path;
    protected Type type;
    private Set<ModuleNode> matches;

    /**
     * Leaves every field null, so `find` throws a NullPointerException unless a subclass fills in
     * `ast`, `target` and `type` first.
     */
    public NameGetter() {

    }

    public NameGetter(String target, String sourcePath, String type, String projectRoot) {
        try {
            // The canonical path resolves `.` and `..` segments before parsing.
            this.ast = AstParser.parse(new File(sourcePath).getCanonicalPath());
            this.target = target;
            // `valueOf` needs the exact constant name, for example "DATA", and throws
            // IllegalArgumentException otherwise.
            this.type = Type.valueOf(type);
            this.path = relativePath(sourcePath, projectRoot);
        } catch (Throwable throwable) {
            // Every failure, checked or not, leaves the constructor without being wrapped or
            // declared.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Gives `file` relative to the directory `current`: for file /p/src/a.js and an existing
     * directory /p, it returns src/a.js. If the file is not under that directory, `relativize`
     * returns the file URI unchanged, so the absolute path comes back.
     */
    protected static String relativePath(String file, String current) {
        URI filePath = (new File(file)).toURI().normalize();
        URI pathAbsolute = (new File(current)).toURI().normalize();
        URI pathRelative = pathAbsolute.relativize(filePath);
        return pathRelative.getPath();
    }

    public Set<Element> find() {
        matches = new HashSet<>();
        ast.accept(this);

        return collectElements(matches);
    }

    private Set<Element> collectElements(Set<ModuleNode> matches) {
        Set<ModuleNode> nodes = new HashSet<>();

        for(ModuleNode moduleNode : matches) {

            String moduleName = String.valueOf(moduleNode.getStartLine());
            // The first match, and any block whose start line written as text equals the target,
            // is added without the nesting check.
            if(nodes.size() == 0 || target.equals(moduleName)) {
                nodes.add(moduleNode);
                continue;
            }

            // of nested line ranges keep only the inner one
            boolean add = true;
            ModuleNode toRemove = null;
            for(ModuleNode node : nodes) {
                // Example: if 10–50 is kept and 20–30 arrives, the new block lies inside and
                // replaces the outer one; if 20–30 is kept and 10–50 arrives, `add` turns false
                // and the outer block is not added.
                if(moduleNode.getStartLine() >= node.getStartLine() && moduleNode.endLine <= node.endLine) {
                    toRemove = node;
                    break;
                }

                if(node.getStartLine() >= moduleNode.getStartLine() && node.endLine <= moduleNode.endLine) {
                    add = false;
                }
            }

            if(add) {
                nodes.add(moduleNode);
            }

            if(toRemove != null) {
                nodes.remove(toRemove);
                nodes.add(moduleNode);
            }
        }

         // Null rather than an empty set when nothing matched; callers must check for it.
         Set<Element> elements = null;
        if (nodes.size() > 0) {
            elements = new HashSet<>();
            for (ModuleNode module : nodes) {
                // The body text is formatted at indent 0 and passed twice.
                elements.add(new Element(module.getName(), module.getStartLine(), module.endLine, module.body.format(0), module.body.format(0), path));
            }
        }

        return elements;
    }

    @Override
    public boolean visit(Node node) {
        if (node instanceof ModuleNode) {
            ModuleNode moduleNode = (ModuleNode) node;
            if (type.equals(Type.LINE)) {
                int start = moduleNode.getStartLine();
                int end = moduleNode.endLine;
                // The target is parsed again for each block, and a non-numeric target throws
                // NumberFormatException.
                int line = new Integer(target);

                if (start <= line && end >= line) {
                    matches.add(moduleNode);
                }
            } else if (type.equals(Type.METHOD)) {
                if (moduleNode.getName().equals(target)) {
                    matches.add(moduleNode);
                }
            } else if (type.equals(Type.DATA)) {
                String value = moduleNode.body.format(0);
                // Targets of 10 characters or fewer never match in DATA mode. If both tests below
                // succeed, the set keeps the block only once.
                if(target.length() > 10) {
                    // try exact match
                    if (value.equals(target)) {
                        matches.add(moduleNode);
                    }

                    // try sanitized match
                    if (matchesName(target, value)) {
                        matches.add(moduleNode);
                    }
                }
            }
        }

        // Returning true keeps the walk descending, so blocks nested inside a match are also
        // tested.
        return true;
    }

    protected boolean matchesName(String target, String current) {

        String targetSanitized = NodeVersionProvider.sanitize(target);
        String currentSanitized = NodeVersionProvider.sanitize(current);

        return targetSanitized.equals(currentSanitized);
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a `throws` clause. The
     * declared return type only lets callers write `throw sneakyThrow(...)`, because the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
