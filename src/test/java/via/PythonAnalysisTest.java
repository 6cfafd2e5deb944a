/*
 * Tests the Python vulnerability analysis end to end on a tiny project: app.py imports yaml, whose
 * code sits in a virtual environment inside the same folder, and imports requests, which has no
 * file at all. A shared fixture writes both files before each test. Helpers then build the
 * analysis input, run PythonAnalyzer and compare its Gson output with expected JSON strings
 * assembled from the same project folder. Further tests check the missing-import callback and how
 * files are classed as framework, extension or application.
 */
package via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.lorlerix.agent.utils.docker.Fixtures.write;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.via.api.InvocationType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Python impact analysis, as Main joins it, on pydemo/app.py importing yaml from its virtual
 * environment.
 */
public class PythonAnalysisTest {

    /**
     * Relative to pydemo. The site-packages folder lets the library file live inside the project
     * yet still be classed as library code, which is EXTENSION in the expected traces.
     */
    private static final String YAML = ".venv/lib/python3.11/site-packages/yaml/__init__.py";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pydemo;

    @Before
    public void project() throws IOException {
        // Canonical so that expected filePath values built from pydemo can match paths the
        // analyzer resolves, even when the temporary folder is reached through a symlink.
        pydemo = tmp.newFolder("pydemo").getCanonicalFile();
        write(pydemo, "app.py", "import yaml\nimport requests\ndef load_config(p):\n    return yaml.load(open(p))\n");
        write(pydemo, YAML, "def load(stream, Loader=None):\n    return None\nclass Dumper:\n    def dump(self):\n        pass\n");
    }

    @Test
    public void traceRunsFromTheLibraryToTheImportingApplication() {
        assertEquals(traced("yaml@@@load%%%", invocation("EXTENSION", "load", YAML, 1)), analyze("yaml@@@load%%%"));
    }

    @Test
    public void methodRulesMatchTheirClassAndOtherRulesNothing() {
        assertEquals(traced("yaml@@@Dumper&&&dump%%%", invocation("EXTENSION", "dump", YAML, 4)), analyze("yaml@@@Dumper&&&dump%%%"));
        // safe_load is not defined in the yaml file, so nothing matches and both result maps stay
        // empty.
        assertEquals("{\"vulnerableElements\":{},\"statuses\":{}}", analyze("yaml@@@safe_load%%%"));
        // No constructor.py exists in the project, so this rule matches nothing either.
        assertEquals("{\"vulnerableElements\":{},\"statuses\":{}}", analyze("yaml/constructor.py@@@Loader&&&construct%%%"));
    }

    @Test
    public void missingImportsAreReported() {
        PythonAnalyzer analyzer = new PythonAnalyzer();
        analyzer.projectDir = pydemo.getPath();
        List<String> missing = new ArrayList<>();
        // The set holds both files, so the yaml import resolves. The predicate accepts every unit.
        analyzer.createResult(new HashSet<>(Arrays.asList(new File(pydemo, "app.py").getPath(), new File(pydemo, YAML).getPath())),
                missing::add, unit -> true);
        // Only requests is reported, once, which also shows that yaml found its file under
        // site-packages.
        assertEquals(Collections.singletonList("requests"), missing);
    }

    @Test
    public void filesAreFrameworkExtensionOrApplication() {
        // Only the yaml file is configured; the resolved paths do not need to exist.
        ModuleResolverResult resolver = new ModuleTypeProvider(new ResolverContext(pydemo), ResolverSettings.PreciseAnalysis)
                .configure(Collections.emptyMap(), Collections.singleton("/v/site-packages/yaml/__init__.py"));
        // Under site-packages but not configured, so FRAMEWORK rather than EXTENSION.
        assertEquals(InvocationType.FRAMEWORK, resolve(resolver, "/v/site-packages/flask/app.py"));
        assertEquals(InvocationType.EXTENSION, resolve(resolver, "/v/site-packages/yaml/__init__.py"));
        assertEquals(InvocationType.APPLICATION, resolve(resolver, "/p/app.py"));
        assertFalse(new VulnerableTypePredicate(Collections.emptyList()).test(new AnalyzedUnit(null, Collections.emptySet())));
    }

    private String analyze(String element) {
        DependencyInfo pyyaml = new DependencyInfo("pyyaml", "pyyaml", "6.0.1");
        pyyaml.setDependencyType(DependencyType.PYTHON);
        // The same hash appears in the input's hashes and as the sha1ToElements key, and the
        // result's vulnerableElements are keyed by it.
        pyyaml.setAdditionalSha1("2222");
        AnalysisInput input = new Gson().fromJson("{\"hashes\":[\"2222\"],\"vulnerabilityElements\":{\"sha1ToElements\":{\"2222\":[{\"sha1\":\"2222\","
                + "\"artifactId\":\"pyyaml\",\"vulnerability\":\"CVE-TEST-2\",\"elements\":[{\"element\":\"" + element + "\"}]}]}}}", AnalysisInput.class);
        input.workDir = pydemo.getPath();
        PythonAnalyzer analyzer = new PythonAnalyzer();
        analyzer.setDependencies(Collections.singletonList(pyyaml));
        // Gson escapes characters such as & by default, which would turn the "&&&" in element
        // strings into escape sequences that no longer match the expected text.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(analyzer.runAnalysis(input));
    }

    /**
     * The result holding the element with one trace: the given invocation, then app.py's import.
     */
    private String traced(String element, String invocation) {
        return "{\"vulnerableElements\":{\"2222\":[{\"element\":\"" + element + "\",\"vulnerableTraces\":[{\"vulnerability\":\"CVE-TEST-2\","
                + "\"codeInvocations\":[" + invocation + "," + invocation("APPLICATION", "app", "app.py", 1) + "]}]}]},\"statuses\":{}}";
    }

    private String invocation(String type, String element, String path, int line) {
        // The path is absolute under pydemo, as the analyzer reports it.
        return "{\"invocationType\":\"" + type + "\",\"element\":\"" + element + "\",\"filePath\":\"" + new File(pydemo, path) + "\",\"line\":" + line + "}";
    }

    private static InvocationType resolve(ModuleResolverResult resolver, String path) {
        return resolver.resolve(new DependencyVertex(path), new File(path));
    }
}
