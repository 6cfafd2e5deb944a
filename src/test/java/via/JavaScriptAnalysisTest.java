/*
 * Runs JavaScriptAnalyzer on a fixed demo project and compares the Gson form of its results. In
 * the analysis tests, analyze builds an AnalysisInput naming one vulnerable range in vulnlib's
 * index.js. It then hands the analyzer a single vulnlib DependencyInfo whose SHA-1 matches the
 * input's hash, calling setDependencies before runAnalysis. Two further tests check how
 * setDependencies flattens a tree with a deduped node, and how CallGraphFactory and PathFinder
 * order call paths.
 */
package via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lorlerix.agent.utils.docker.Fixtures.write;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;

import com.google.gson.Gson;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.update.GlobalAnalysisResult;

/**
 * The JavaScript impact analysis, as Main joins it, on demo/app.js calling vulnlib's merge (lines
 * 1-3), which calls assign; vulnlib's safe (line 5) is never called.
 */
public class JavaScriptAnalysisTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Project root, recreated for each test by project().
     */
    private File demo;

    @Before
    public void project() throws IOException {
        // Made canonical, with symlinks resolved, so that paths built from demo have the same form
        // as the paths in the expected JSON.
        demo = tmp.newFolder("demo").getCanonicalFile();
        write(demo, "package.json", "{\"name\":\"demo\",\"version\":\"1.0.0\",\"main\":\"app.js\",\"dependencies\":{\"vulnlib\":\"1.0.0\"}}");
        write(demo, "app.js", "const lib = require('vulnlib');\nfunction handler(i) {\n  return lib.merge({}, i);\n}\nhandler({});\n");
        write(demo, "node_modules/vulnlib/package.json", "{\"name\":\"vulnlib\",\"version\":\"1.0.0\",\"main\":\"index.js\"}");
        write(demo, "node_modules/vulnlib/index.js", "function merge(t, s) {\n  return assign(t, s);\n}\n"
                + "function assign(t, s) { for (var k in s) t[k] = s[k]; return t; }\nfunction safe() { return 1; }\n"
                + "module.exports = { merge: merge, safe: safe };\n");
    }

    /**
     * Flagging merge's range yields one trace and no status entries. The result is keyed by 1111,
     * the SHA-1 shared by the dependency node and the input.
     */
    @Test
    public void traceRunsFromTheLibraryToTheApplication() throws IOException {
        GlobalAnalysisResult result = analyze(new AnalyzerArgs(), "index.js", 1, 3);
        assertEquals("{}", new Gson().toJson(result.getStatuses()));
        assertTrue(new Gson().toJson(result).startsWith("{\"vulnerableElements\":{\"1111\":[{\"startLine\":1,\"endLine\":3,\"element\":\"index.js\""));
        assertEquals("[{\"invocationType\":\"EXTENSION\",\"element\":\"merge\",\"filePath\":\"" + new File(demo, "node_modules/vulnlib/index.js")
                + "\",\"line\":2},{\"invocationType\":\"APPLICATION\",\"element\":\"handler\",\"filePath\":\"" + new File(demo, "app.js") + "\",\"line\":3}]",
                new Gson().toJson(result.getAllTraces().get(0).getCodeInvocations()));
    }

    @Test
    public void unreachedMissingAndRoughElementsGetNoTrace() throws IOException {
        assertEquals("{\"vulnerableElements\":{\"1111\":[{\"startLine\":5,\"endLine\":5,\"element\":\"index.js\",\"vulnerableTraces\":[]}]},\"statuses\":{}}",
                new Gson().toJson(analyze(new AnalyzerArgs(), "index.js", 5, 5)));

        // An element in a file that does not exist yields no element and a FAILURE status for its
        // CVE.
        GlobalAnalysisResult missing = analyze(new AnalyzerArgs(), "lib/none.js", 1, 1);
        assertEquals("{\"vulnerableElements\":{},\"statuses\":{\"1111\":{\"CVE-TEST-1\":\"FAILURE\"}}}", new Gson().toJson(missing));

        // With RoughAnalysis, even the reachable merge range gets no element, only an UNDETERMINED
        // status.
        AnalyzerArgs rough = new AnalyzerArgs();
        rough.settings = ResolverSettings.RoughAnalysis;
        assertEquals("{\"vulnerableElements\":{},\"statuses\":{\"1111\":{\"CVE-TEST-1\":\"UNDETERMINED\"}}}", new Gson().toJson(analyze(rough, "index.js", 1, 3)));
    }

    @Test
    public void dedupedNodeTakesItsTwinsChildren() {
        // Builds a with child b, and a deduped twin of a under c.
        DependencyInfo a = node("a", "sa");
        DependencyInfo b = node("b", "sb");
        a.getChildren().add(b);
        // a leaf may carry no children list at all
        b.setChildren(null);
        DependencyInfo copy = node("a", "sa");
        copy.setDeduped(true);
        DependencyInfo c = node("c", "sc");
        c.getChildren().add(copy);
        JavaScriptAnalyzer analyzer = new JavaScriptAnalyzer(new AnalyzerArgs());
        analyzer.setDependencies(Arrays.asList(a, c));
        // The twin now holds the very same list object as a, not a copy.
        assertSame(a.getChildren(), copy.getChildren());
        // The flattened order goes level by level: top-level a and c, then b under a, then the
        // deduped a under c. b is listed once although the twin shares a's list, and b's null
        // children list is passed over.
        assertEquals(Arrays.asList("a", "c", "b", "a"), analyzer.dependencyInfos.stream().map(DependencyInfo::getGroupId).collect(Collectors.toList()));
    }

    @Test
    public void callGraphFollowsRequiresAndPathsRunCalleeFirst() throws Exception {
        write(demo, "main.js", "var util = require('./lib/util');\nvar merge = require('vulnlib').merge;\nfunction run() {\n  util.go();\n"
                + "  return merge({}, {});\n}\nrun();\n");
        write(demo, "lib/util.js", "exports.go = function () {\n  return require('vulnlib').merge({}, {});\n};\n");
        File main = new File(demo, "main.js");
        // The main resolver reads a package's main field, which is how require('vulnlib') reaches
        // index.js.
        CallbackRegistry.setMainResolver(folder -> MainFileUtils.readPackageJson(folder).getMain());
        CallGraph graph = CallGraphFactory.createSession(demo, Collections.singleton(main), new HashSet<>(Collections.singleton(main)))
                .build(Collections.singleton(main), null, true);
        File vulnlib = new File(demo, "node_modules/vulnlib/index.js");
        // The source is go's range in lib/util.js and the target is merge's range in index.js. The
        // single path lists the callee merge first, then go.
        List<List<CallNode>> paths = new PathFinder(new LineNumberElement(demo, new File(demo, "lib/util.js"), new HashSet<>(), 1, 3),
                new LineNumberElement(demo, vulnlib, new HashSet<>(), 1, 3), graph).findPaths();
        assertEquals("[[Node: <Code body of function Lindex/merge>, Node: <Code body of function Lutil/go>]]", paths.toString());
        paths = new PathFinder(new LineNumberElement(demo, main, new HashSet<>(), 0, Integer.MAX_VALUE),
                new LineNumberElement(demo, vulnlib, new HashSet<>(), 4, 4), graph).findPaths();
        assertEquals("[[Node: <Code body of function Lindex/assign>, Node: <Code body of function Lindex/merge>, Node: <Code body of function Lmain/run>]]",
                paths.toString());
    }

    /**
     * Builds the input from JSON: hashes and sha1ToElements both use 1111, matching the vulnlib
     * node, and the single element carries the given file and line range.
     */
    private GlobalAnalysisResult analyze(AnalyzerArgs args, String element, int startLine, int endLine) {
        DependencyInfo vulnlib = node("vulnlib", "1111");
        // The system path is vulnlib's package.json under demo's node_modules.
        vulnlib.setSystemPath(new File(demo, "node_modules/vulnlib/package.json").getPath());
        AnalysisInput input = new Gson().fromJson("{\"hashes\":[\"1111\"],\"vulnerabilityElements\":{\"sha1ToElements\":{\"1111\":[{\"sha1\":\"1111\","
                + "\"artifactId\":\"vulnlib-1.0.0.tgz\",\"vulnerability\":\"CVE-TEST-1\",\"elements\":[{\"element\":\"" + element + "\","
                + "\"startLine\":" + startLine + ",\"endLine\":" + endLine + "}]}]}}}", AnalysisInput.class);
        input.workDir = demo.getPath();
        JavaScriptAnalyzer analyzer = new JavaScriptAnalyzer(args);
        analyzer.setDependencies(Collections.singletonList(vulnlib));
        return analyzer.runAnalysis(input);
    }

    /**
     * Makes a node with group id name, artifact id name-1.0.0.tgz, version 1.0.0 and the given
     * SHA-1.
     */
    private static DependencyInfo node(String name, String sha1) {
        DependencyInfo node = new DependencyInfo(name, name + "-1.0.0.tgz", "1.0.0");
        node.setSha1(sha1);
        return node;
    }
}
