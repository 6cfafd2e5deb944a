/*
 * Stand-in for a static-analysis framework's Node.js call graph, which no package registry serves
 * (see README, "Stand-ins"). It parses the files with Rhino and builds a plain call graph.
 */
package via;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

public final class CallGraphSession {

    private static final String FILE_NODE = "nodejsModule";
    private static final String EXPORTS = "exports";

    private final Set<File> entries;
    private final Set<String> sources = new HashSet<>();
    private final Map<String, SourceFile> files = new HashMap<>();

    CallGraphSession(File rootDir, Set<File> entries, Set<File> sources) {
        this.entries = entries;
        sources.forEach(source -> this.sources.add(canonical(source).getPath()));
    }

    public Set<File> entryPoints() {
        return entries;
    }

    /**
     * FakeRoot calls each entry's top-level code; the graph holds the nodes reached from it.
     *
     * @param filter         the files that may be analyzed; null accepts all
     * @param followRequires analyze required files that are not among the sources too
     * @throws CallGraphException when an entry cannot be read
     */
    public CallGraph build(Set<File> entries, Predicate<File> filter, boolean followRequires) throws CallGraphException {
        Predicate<File> accept = filter == null ? file -> true : filter;
        CallNode fakeRoot = new CallNode(new CallTarget(null, "fakeRoot", 0, 0));
        for (File entry : entries) {
            try {
                fakeRoot.edges.add(new CallEdge(load(canonical(entry)).fileNode, 0));
            } catch (IOException e) {
                throw new CallGraphException("Cannot read entry " + entry, e);
            }
        }
        List<CallNode> nodes = new ArrayList<>(Collections.singletonList(fakeRoot));
        Set<CallNode> reached = new HashSet<>(nodes);
        Queue<CallNode> work = new LinkedList<>(nodes);
        while (!work.isEmpty()) {
            CallNode node = work.poll();
            SourceFile file = node == fakeRoot ? null : files.get(node.getMethod().getFile().getPath());
            if (file != null) {
                for (FunctionCall call : file.calls.getOrDefault(node, Collections.emptyList())) {
                    resolveCall(file, call, accept, followRequires).forEach(target -> node.edges.add(new CallEdge(target, call.getLineno())));
                }
            }
            for (CallEdge edge : node.edges) {
                if (reached.add(edge.node)) {
                    nodes.add(edge.node);
                    work.add(edge.node);
                }
            }
        }
        SourceCache.sourceFiles.clear();
        nodes.stream().filter(node -> node != fakeRoot)
                .forEach(node -> SourceCache.sourceFiles.computeIfAbsent(node.getMethod().getFile().getPath(), key -> new HashSet<>()).add(node));
        return new CallGraph(nodes);
    }

    /**
     * require('s') leads to s's top-level code; x(...) to the functions p of s when x is bound to
     * (s, p), to s's "exports" when x is bound to s, else to this file's x; x.p(...) and
     * require('s').p(...) to s's functions p; any other o.p(...) to this file's p.
     */
    private List<CallNode> resolveCall(SourceFile file, FunctionCall call, Predicate<File> accept, boolean followRequires) {
        AstNode target = call.getTarget();
        if (isRequire(call)) {
            SourceFile module = require(file, specifier(call), accept, followRequires);
            return module == null ? Collections.emptyList() : Collections.singletonList(module.fileNode);
        }
        String module = null;
        String name = null;
        if (target instanceof Name) {
            String[] binding = file.bindings.get(((Name) target).getIdentifier());
            module = binding == null ? null : binding[0];
            name = binding == null ? ((Name) target).getIdentifier() : binding[1] == null ? EXPORTS : binding[1];
        } else if (target instanceof PropertyGet) {
            AstNode object = ((PropertyGet) target).getTarget();
            name = ((PropertyGet) target).getProperty().getIdentifier();
            String[] binding = object instanceof Name ? file.bindings.get(((Name) object).getIdentifier()) : null;
            module = isRequire(object) ? specifier((FunctionCall) object) : binding != null && binding[1] == null ? binding[0] : null;
        }
        SourceFile callee = module == null ? file : require(file, module, accept, followRequires);
        return callee == null || name == null ? Collections.emptyList() : callee.named(name);
    }

    private SourceFile require(SourceFile from, String specifier, Predicate<File> accept, boolean followRequires) {
        File resolved = resolveModule(from.file.getParentFile(), specifier);
        if (resolved == null || !resolved.getName().endsWith(".js")) {
            return null;
        }
        File file = canonical(resolved);
        if (!(sources.contains(file.getPath()) || followRequires) || !accept.test(file)) {
            return null;
        }
        try {
            return load(file);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A relative specifier resolves from the caller's folder; a bare one from node_modules in the
     * caller's folder and each folder above. Built-in modules resolve to nothing.
     */
    private static File resolveModule(File dir, String specifier) {
        if (specifier.startsWith("./") || specifier.startsWith("../") || specifier.startsWith("/")) {
            return resolvePath(specifier.startsWith("/") ? new File(specifier) : new File(dir, specifier));
        }
        for (File folder = dir; folder != null; folder = folder.getParentFile()) {
            File resolved = resolvePath(new File(new File(folder, "node_modules"), specifier));
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * f, f.js, f/index.js, then the main of f/package.json.
     */
    private static File resolvePath(File file) {
        for (File candidate : new File[]{file, new File(file.getPath() + ".js"), new File(file, "index.js")}) {
            if (candidate.isFile()) {
                return candidate;
            }
        }
        if (new File(file, "package.json").isFile()) {
            String main = CallbackRegistry.mainResolver.apply(file);
            File mainFile = new File(file, main == null ? "index.js" : main);
            for (File candidate : new File[]{mainFile, new File(mainFile.getPath() + ".js"), new File(mainFile, "index.js")}) {
                if (candidate.isFile()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private SourceFile load(File file) throws IOException {
        SourceFile loaded = files.get(file.getPath());
        if (loaded != null) {
            return loaded;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("#!")) {
            text = text.replaceFirst("^#![^\n]*", "");
        }
        CompilerEnvirons environment = new CompilerEnvirons();
        environment.setLanguageVersion(Context.VERSION_ES6);
        environment.setRecoverFromErrors(true);
        environment.setIdeMode(true);
        Reporter reporter = new Reporter(file.getPath());
        AstRoot root;
        try {
            root = new Parser(environment, reporter).parse(text, file.getPath(), 1);
        } catch (RhinoException e) {
            reporter.error(e.details(), file.getPath(), e.lineNumber(), null, 0);
            root = new AstRoot();
        }
        SourceCache.entries.put(file.getPath(), root);
        SourceFile source = new SourceFile(file);
        root.visit(node -> {
            if (node instanceof FunctionNode) {
                FunctionNode function = (FunctionNode) node;
                source.functions.put(function, new CallNode(new CallTarget(file, nameOf(function), function.getLineno(), function.getEndLineno())));
            } else if (node instanceof FunctionCall) {
                source.calls.computeIfAbsent(source.ownerOf(node), key -> new ArrayList<>()).add((FunctionCall) node);
            } else if (node instanceof VariableInitializer) {
                source.bind(((VariableInitializer) node).getTarget(), ((VariableInitializer) node).getInitializer());
            } else if (node instanceof Assignment) {
                source.bind(((Assignment) node).getLeft(), ((Assignment) node).getRight());
            }
            return true;
        });
        files.put(file.getPath(), source);
        return source;
    }

    /**
     * A function's own name, else x of "var x = function", the last property of
     * "a.b.c = function", the key of "{k: function}", else "anonymous".
     */
    private static String nameOf(FunctionNode function) {
        AstNode parent = function.getParent();
        if (function.getName() != null && !function.getName().isEmpty()) {
            return function.getName();
        } else if (parent instanceof VariableInitializer && ((VariableInitializer) parent).getTarget() instanceof Name) {
            return ((Name) ((VariableInitializer) parent).getTarget()).getIdentifier();
        } else if (parent instanceof Assignment && ((Assignment) parent).getLeft() instanceof PropertyGet) {
            return ((PropertyGet) ((Assignment) parent).getLeft()).getProperty().getIdentifier();
        } else if (parent instanceof ObjectProperty) {
            return keyOf(((ObjectProperty) parent).getLeft());
        }
        return "anonymous";
    }

    private static String keyOf(AstNode key) {
        return key instanceof Name ? ((Name) key).getIdentifier() : key instanceof StringLiteral ? ((StringLiteral) key).getValue() : key.toSource();
    }

    private static boolean isRequire(AstNode node) {
        if (!(node instanceof FunctionCall)) {
            return false;
        }
        FunctionCall call = (FunctionCall) node;
        return call.getTarget() instanceof Name && "require".equals(((Name) call.getTarget()).getIdentifier())
                && call.getArguments().size() == 1 && call.getArguments().get(0) instanceof StringLiteral;
    }

    private static String specifier(FunctionCall require) {
        return ((StringLiteral) require.getArguments().get(0)).getValue();
    }

    private static File canonical(File file) {
        File absolute = file.isAbsolute() ? file : new File(CallGraphFactory.baseDir, file.getPath());
        try {
            return absolute.getCanonicalFile();
        } catch (IOException e) {
            return absolute.getAbsoluteFile();
        }
    }

    /**
     * A parsed file: its nodes, each node's call sites in order, and its require bindings (name to
     * module, or to module and property).
     */
    private static final class SourceFile {

        final File file;
        final CallNode fileNode;
        final Map<FunctionNode, CallNode> functions = new LinkedHashMap<>();
        final Map<CallNode, List<FunctionCall>> calls = new HashMap<>();
        final Map<String, String[]> bindings = new HashMap<>();

        SourceFile(File file) {
            this.file = file;
            this.fileNode = new CallNode(new CallTarget(file, FILE_NODE, 0, 0));
        }

        CallNode ownerOf(AstNode node) {
            for (AstNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof FunctionNode) {
                    return functions.get(parent);
                }
            }
            return fileNode;
        }

        List<CallNode> named(String name) {
            return functions.values().stream().filter(node -> node.getMethod().getName().equals(name)).collect(Collectors.toList());
        }

        void bind(AstNode target, AstNode value) {
            boolean require = isRequire(value);
            if (target instanceof Name && require) {
                bindings.put(((Name) target).getIdentifier(), new String[]{specifier((FunctionCall) value), null});
            } else if (target instanceof Name && value instanceof PropertyGet && isRequire(((PropertyGet) value).getTarget())) {
                String property = ((PropertyGet) value).getProperty().getIdentifier();
                bindings.put(((Name) target).getIdentifier(), new String[]{specifier((FunctionCall) ((PropertyGet) value).getTarget()), property});
            } else if (target instanceof ObjectLiteral && require) {
                for (ObjectProperty property : ((ObjectLiteral) target).getElements()) {
                    AstNode local = property.getRight() instanceof Name ? property.getRight() : property.getLeft();
                    bindings.put(keyOf(local), new String[]{specifier((FunctionCall) value), keyOf(property.getLeft())});
                }
            }
        }
    }

    /**
     * Records each parse error as "message (line N)" under the thread and the file.
     */
    private static final class Reporter implements ErrorReporter {

        private final String file;

        Reporter(String file) {
            this.file = file;
        }

        @Override
        public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            // warnings do not make a graph partial
        }

        @Override
        public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
            CallGraphRegistry.tracesByThread.computeIfAbsent(Thread.currentThread().getName(), key -> new ConcurrentHashMap<>())
                    .computeIfAbsent(file, key -> ConcurrentHashMap.newKeySet()).add(message + " (line " + line + ")");
        }

        @Override
        public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
            return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }
    }
}
