/*
 * Drives the JavaScript reachability pieces over project P, written fresh for each test. P's
 * index.js requires lib/helper.js plus the packages vuln and other, and vuln's main.js requires
 * impl.js, the vulnerable file. JsAstLoader parses files into AstNode trees and JsRequireCollector
 * follows relative requires. JsReachabilityGraphBuilder and LegacyDependencyResolver find the
 * files on paths into impl.js, and NameGetter and related classes locate functions by line, name
 * or body. Some state is static and shared: the resolver factory is set once per class, parse
 * errors are kept per thread name, and DependencyResolver's recorded paths are cleared before a
 * resolution.
 */
package via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.lorlerix.agent.utils.docker.Fixtures.write;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.JavaScriptParentFunctionsGetter;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.call.graph.ast.reachability.NameGetterData;
import lorlerix.analysis.vulnerabilities.JavaScript.PackageIdentifier;

/**
 * The JavaScript files analysis: loading ASTs (node run for real), following requires, the
 * reachability graph, the files on paths to a vulnerable file and the function look-ups.
 */
public class JsReachabilityTest {

    /**
     * The vulnerable package list: name vuln at version 1.2.3, matching
     * node_modules/vuln/package.json.
     */
    private static final List<PackageIdentifier> VULN = Collections.singletonList(new PackageIdentifier("vuln", "1.2.3"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Canonical project root P. impl is the vulnerable file inside it.
     */
    private File p;
    private File impl;

    /**
     * The factory is static, so every test in the class shares this one resolver.
     */
    @BeforeClass
    public static void initFactory() {
        SourceModuleResolver.factory = new ParentFallbackResolver();
    }

    @Before
    public void project() throws IOException {
        p = tmp.newFolder("P").getCanonicalFile();
        write(p, "package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"main\":\"index.js\"}");
        write(p, "index.js", "#!/usr/bin/env node\nvar helper = require('./lib/helper');\nvar vuln = require('vuln');\n"
                + "var other = require('other');\nfunction main() {\n  return vuln.bad('x') + helper();\n}\nmodule.exports = main;\n");
        write(p, "lib/helper.js", "module.exports = function helper() {\n  return require('vuln').safe();\n};\n");
        // The main field omits .js, yet the graph edges below lead to lib/main.js.
        write(p, "node_modules/vuln/package.json", "{\"name\":\"vuln\",\"version\":\"1.2.3\",\"main\":\"lib/main\"}");
        write(p, "node_modules/vuln/lib/main.js", "var impl = require('./impl');\n"
                + "exports.bad = function (s) { return impl.run(s); };\nexports.safe = function () { return 1; };\n");
        write(p, "node_modules/vuln/lib/impl.js", "function run(s) {\n  function parent() {\n    return 'child';\n  }\n  return eval(s);\n}\n"
                + "exports.run = run;\n");
        write(p, "node_modules/other/package.json", "{\"name\":\"other\",\"version\":\"0.0.1\"}");
        write(p, "node_modules/other/index.js", "module.exports = 1;\n");
        impl = new File(p, "node_modules/vuln/lib/impl.js");
    }

    @Test
    public void loadAstParsesNamesCachesAndCleansUp() throws Exception {
        File index = new File(p, "index.js");
        // The second argument is a scratch file for the transpiled source, placed inside P.
        AstNode ast = JsAstLoader.loadAst(index, new File(p, "index_transpiled.js"), p);
        assertEquals(index.getPath(), ast.filePath);
        List<ModuleNode> modules = new java.util.ArrayList<>();
        // The visitor returns true to keep walking, collecting every ModuleNode.
        ast.accept(node -> {
            if (node instanceof ModuleNode) {
                modules.add((ModuleNode) node);
            }
            return true;
        });
        assertEquals(2, modules.size());
        assertEquals("0-0 index", modules.get(0).getStartLine() + "-" + modules.get(0).endLine + " " + modules.get(0).moduleName);
        assertEquals("main 5-7 index", modules.get(1).getName() + " " + modules.get(1).getStartLine() + "-" + modules.get(1).endLine + " " + modules.get(1).moduleName);
        // Parse errors are kept per thread name, then per file base name. The shebang raises none
        // for index.
        Map<String, Set<String>> errors = JsAstLoader.parseErrorsByThread.getOrDefault(Thread.currentThread().getName(), new HashMap<>());
        assertFalse(errors.containsKey("index"));
        // Only the files written in project() remain, so the transpiled scratch file is gone after
        // loading.
        assertEquals(Arrays.asList("index.js", "lib", "node_modules", "package.json"), Arrays.stream(p.list()).sorted().collect(Collectors.toList()));
        // A second load of the same file returns the cached tree instance.
        assertSame(ast, JsAstLoader.loadAst(index, new File(p, "index_transpiled.js"), p));
    }

    @Test
    public void requiresAreFollowedAndParseErrorsRecorded() throws IOException {
        JsRequireCollector collector = new JsRequireCollector();
        // Only relative requires are followed into files; package names go to moduleNames.
        collector.collect(new File(p, "index.js").getPath(), new HashSet<>());
        String index = new File(p, "index.js").getPath();
        String helper = new File(p, "lib/helper.js").getPath();
        assertEquals(set("vuln", "other"), collector.moduleNames);
        assertEquals(set(index, helper), collector.visitedFiles);
        // dependencyMap maps each required package name or file path to the set of files that
        // require it.
        assertEquals(set(index, helper), collector.dependencyMap.get("vuln"));
        assertEquals(set(index), collector.dependencyMap.get("other"));
        assertEquals(set(index), collector.dependencyMap.get(helper));

        File r = tmp.newFolder("R").getCanonicalFile();
        write(r, "a.js", "var a = require(\"./b\");\nclass A { m() {} }\n");
        write(r, "b.js", "var x = ;\nmodule.exports = require(\"lodash\");\n");
        // The collector is reused on another tree. moduleNames then holds only lodash, so each
        // collect call resets it.
        collector.collect(new File(r, "a.js").getPath(), new HashSet<>());
        assertEquals(set("lodash"), collector.moduleNames);
        assertEquals(set(new File(r, "a.js").getPath()), collector.dependencyMap.get(new File(r, "b.js").getPath()));
        Map<String, Set<String>> errors = JsAstLoader.parseErrorsByThread.get(Thread.currentThread().getName());
        // The parser rejects class as a reserved word in a.js. Each message ends with error@ plus
        // the line, then the text.
        assertTrue(errors.get("a").stream().anyMatch(m -> m.endsWith("error@2: identifier is a reserved word: class")));
        assertTrue(errors.get("a").stream().anyMatch(m -> m.endsWith("error@2: missing ; before statement")));
        assertTrue(errors.get("b").stream().anyMatch(m -> m.endsWith("error@1: syntax error")));
    }

    @Test
    public void graphAndPathsLeadIntoTheVulnerableFile() throws Exception {
        String main = new File(p, "node_modules/vuln/lib/main.js").getPath();
        // The graph comes back as DOT text with \r\n line breaks. Only edges toward the vuln
        // package's files appear, so index's requires of lib/helper and of other yield none.
        String dot = new JsReachabilityGraphBuilder().buildGraph(p.getPath(), VULN, new HashSet<>());
        Set<String> edges = Arrays.stream(dot.split("\r\n")).filter(line -> line.contains("->")).collect(Collectors.toSet());
        assertEquals(set(edge(new File(p, "index.js").getPath(), main), edge(new File(p, "lib/helper.js").getPath(), main), edge(main, impl.getPath())), edges);
        // Importing the DOT back gives four files and three edges.
        DependencyGraph graph = DependencyGraphBuilder.importGraph(dot);
        assertEquals(4, graph.vertexSet().size());
        assertEquals(3, graph.edgeSet().size());

        AnalyzerArgs args = new AnalyzerArgs();
        args.writeDot = true;
        args.outputDir = tmp.newFolder("O").getPath();
        // The recorded paths are static, so they are cleared before resolving.
        DependencyResolver.clearCycles();
        // The result is every file on a path from the project into impl.js: both entry files,
        // vuln's main.js and impl.js itself.
        Set<File> files = new LegacyDependencyResolver().resolveDependencies(p.getPath(), Collections.singleton(impl), VULN, args);
        assertEquals(set(new File(p, "index.js"), new File(p, "lib/helper.js"), new File(main), impl), files);
        // One file path list is recorded per route into impl.js: index, main.js, impl, and helper,
        // main.js, impl.
        assertEquals(set(Arrays.asList(new File(p, "index.js").getPath(), main, impl.getPath()),
                Arrays.asList(new File(p, "lib/helper.js").getPath(), main, impl.getPath())), DependencyResolver.getCycles());
        // With writeDot on, the DOT file is named dotDependencies plus impl's path with separators
        // turned into underscores. It holds the same text buildGraph returned.
        File dotFile = new File(args.outputDir, "dotDependencies" + impl.getPath().replace(File.separatorChar, '_') + ".dot");
        assertEquals(dot, new String(Files.readAllBytes(dotFile.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingMainFileFailsTheModule() throws IOException {
        // S declares no main field and has no index.js, only src/app.js.
        File s = tmp.newFolder("S").getCanonicalFile();
        write(s, "package.json", "{\"name\":\"s\",\"version\":\"1.0.0\"}");
        write(s, "src/app.js", "module.exports = 1;\n");
        try {
            new LegacyDependencyResolver().resolveDependencies(s.getPath(), Collections.singleton(new File(s, "src/app.js")), VULN, new AnalyzerArgs());
            fail();
        } catch (ExecutionException e) {
            // The failure arrives wrapped in ExecutionException. Its message names the folder S,
            // not the package name s.
            assertTrue(e.getCause() instanceof ModuleResolutionException);
            assertEquals("Failed to get main file of module S", e.getCause().getMessage());
        }
    }

    @Test
    public void functionsAreFoundByLineNameAndBody() {
        Set<Element> parent = new NameGetter("3", impl.getPath(), "LINE", p.getPath()).find();
        assertEquals(1, parent.size());
        Element element = parent.iterator().next();
        assertEquals("parent 2-4", element.getName() + " " + element.getStartLine() + "-" + element.getEndLine());
        assertEquals("run 1-6", describe(new NameGetter("5", impl.getPath(), "LINE", p.getPath()).find()));
        assertNull(new NameGetter("7", impl.getPath(), "LINE", p.getPath()).find());
        assertEquals("run 1-6", describe(new NameGetter("run", impl.getPath(), "METHOD", p.getPath()).find()));
        // DATA mode matches a body text even though the source spreads it over three lines with
        // indentation.
        assertEquals("parent 2-4", describe(new NameGetter("{ return 'child'; }", impl.getPath(), "DATA", p.getPath()).find()));
        // Changing one letter of the body text makes NameGetter return null.
        assertNull(new NameGetter("{ return 'childs'; }", impl.getPath(), "DATA", p.getPath()).find());
        // NameGetterData still finds parent for the near-miss body that NameGetter rejects.
        assertEquals("parent 2-4", describe(new NameGetterData("{ return 'childs'; }", impl.getPath(), "DATA", p.getPath()).find()));
        // Only the innermost function around the child string is returned, not the enclosing run.
        assertEquals(set("parent"), new JavaScriptParentFunctionsGetter("child", impl.getPath()).findParents());
    }

    @Test
    public void nodesPrintAndWalk() throws IOException {
        // Formatting indents two spaces per level and prints the string value unquoted.
        assertEquals("  x", new StringLiteral(0, "x").format(1));
        NewExpression expression = new NewExpression(0);
        expression.setTarget(new StringLiteral(0, "Foo"));
        expression.addArgument(new NumberLiteral(0, "1", 1));
        assertEquals("new Foo(1)", expression.format(0));
        AtomicInteger visited = new AtomicInteger();
        // The visitor counts nodes and always returns true. The expression, its target and its
        // argument make 3.
        expression.accept(node -> visited.incrementAndGet() > 0);
        assertEquals(3, visited.get());
        Label label = new Label();
        // The name is trimmed, so the label prints as a.
        label.setName(" a ");
        LabeledBlock block = new LabeledBlock();
        block.addLabel(label);
        block.setBody(new StringLiteral(0, "x"));
        // The body goes on its own line, one level deeper than the label.
        assertEquals("a:\n  x", block.format(0));
        try {
            new Label().setName("  ");
            fail();
        } catch (IllegalArgumentException expected) {
            // a blank label name is refused
        }
        File o = tmp.newFolder("other");
        // createModule serves index.js's source unchanged, shebang line included, even when given
        // the separate folder o.
        assertEquals("#!/usr/bin/env node", IOUtils.toString(SourceModuleResolver.createModule(o, new File(p, "index.js")).openStream(),
                StandardCharsets.UTF_8).split("\n")[0]);
    }

    /**
     * Formats each element as name start-end, joined by commas in the set's iteration order.
     */
    private static String describe(Set<Element> elements) {
        return elements.stream().map(e -> e.getName() + " " + e.getStartLine() + "-" + e.getEndLine()).collect(Collectors.joining(", "));
    }

    /**
     * Builds a quoted DOT edge in the form buildGraph writes, for comparing edge lines.
     */
    private static String edge(String from, String to) {
        return "\"" + from + "\"->\"" + to + "\"";
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
