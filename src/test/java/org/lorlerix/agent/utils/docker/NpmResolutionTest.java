/*
 * Lays out an npm app under a temporary folder, with package.json, package-lock.json and
 * node_modules, then resolves it with the registry URL always set to a local server. Each test
 * changes one input: the lock version, a missing lock, extra packages, global modules or a
 * workspace. Expected SHA-1s come from the bytes the server returns. sha1(file name) means the
 * tarball was downloaded, and "registry-name@version" means the shasum came from the registry
 * document.
 */
package org.lorlerix.agent.utils.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorlerix.agent.utils.docker.Fixtures.find;
import static org.lorlerix.agent.utils.docker.Fixtures.write;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

/**
 * npm resolution of a folder, as Main runs it. Tarballs ("/t/<file>", whose bytes are the file
 * name) and registry documents ("/<name>", shasum "registry-<name>@<version>") come from a local
 * server.
 */
public class NpmResolutionTest {

    private static HttpServer server;
    private static String base;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        server = Fixtures.serve(path -> path.startsWith("/t/") ? path.substring(3) : "{\"versions\":{"
                + Arrays.asList("1.0.0", "2.0.5", "3.0.1", "6.0.0", "7.0.0").stream()
                .map(v -> "\"" + v + "\":{\"dist\":{\"shasum\":\"registry-" + path.substring(1) + "@" + v + "\",\"signatures\":[{}]}}")
                .collect(Collectors.joining(",")) + "}}");
        base = Fixtures.address(server);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void lockV2GivesTreeWithTarballSha1s() throws IOException {
        File app = npmApp();
        List<DependencyInfo> deps = resolve(app);
        // Only is-odd and is-number are at the top level, because the dev dependency is-buffer is
        // excluded by default.
        assertEquals(2, deps.size());
        DependencyInfo isOdd = find(deps, "is-odd");
        assertEquals("is-odd-3.0.1.tgz", isOdd.getArtifactId());
        assertEquals(sha1("is-odd-3.0.1.tgz"), isOdd.getSha1());
        assertEquals(DependencyType.NPM, isOdd.getDependencyType());
        // The dependency file is the app's package.json, not the lock.
        assertEquals(new File(app, "package.json").getPath(), isOdd.getDependencyFile());
        DependencyInfo child = isOdd.getChildren().iterator().next();
        assertEquals("6.0.0", child.getVersion());
        assertEquals(sha1("is-number-6.0.0.tgz"), child.getSha1());
        // The nested is-number 6.0.0 points at its own package.json under is-odd's node_modules,
        // separate from the top-level 7.0.0.
        assertEquals(new File(app, "node_modules/is-odd/node_modules/is-number/package.json").getPath(), child.getSystemPath());
        assertEquals(sha1("is-number-7.0.0.tgz"), find(deps, "is-number").getSha1());
        assertNull(find(deps, "is-buffer"));

        // With dev dependencies included, is-buffer appears, hashed from its tarball.
        DependencyInfo isBuffer = find(resolve(app, "npm.includeDevDependencies=true"), "is-buffer");
        assertEquals(sha1("is-buffer-2.0.5.tgz"), isBuffer.getSha1());
    }

    @Test
    public void nodeModulesGiveTheSameTreeWithoutLock() throws IOException {
        File app = npmApp();
        assertTrue(new File(app, "package-lock.json").delete());
        // The hidden lock gives resolved URLs for is-odd and its nested is-number, but none for
        // the top-level is-number.
        write(app, "node_modules/.package-lock.json", "{\"lockfileVersion\":3,\"packages\":{"
                + "\"node_modules/is-odd\":{\"resolved\":\"" + base + "/t/is-odd-3.0.1.tgz\"},"
                + "\"node_modules/is-odd/node_modules/is-number\":{\"resolved\":\"" + base + "/t/is-number-6.0.0.tgz\"},"
                + "\"node_modules/is-number\":{}}}");
        List<DependencyInfo> deps = resolve(app);
        assertEquals(2, deps.size());
        DependencyInfo isOdd = find(deps, "is-odd");
        assertEquals(sha1("is-odd-3.0.1.tgz"), isOdd.getSha1());
        assertEquals(sha1("is-number-6.0.0.tgz"), isOdd.getChildren().iterator().next().getSha1());
        // no resolved URL: the registry's shasum
        assertEquals("registry-is-number@7.0.0", find(deps, "is-number").getSha1());
    }

    @Test
    public void packageMetAgainIsDedupedAndRemovedOnRequest() throws IOException {
        File app = npmApp();
        assertTrue(new File(app, "package-lock.json").delete());
        // a requires is-number ^7.0.0, which the top-level is-number 7.0.0 already satisfies.
        write(app, "package.json", "{\"dependencies\":{\"is-odd\":\"3.0.1\",\"is-number\":\"7.0.0\",\"a\":\"1.0.0\"}}");
        write(app, "node_modules/a/package.json", "{\"name\":\"a\",\"version\":\"1.0.0\",\"dependencies\":{\"is-number\":\"^7.0.0\"}}");

        // The one child of a is that repeated is-number, turned into a deduped copy.
        DependencyInfo copy = find(resolve(app), "a").getChildren().iterator().next();
        assertTrue(copy.isDeduped());
        assertEquals("7.0.0", copy.getVersion());
        assertEquals("registry-is-number@7.0.0", copy.getSha1());
        // With removeDuplicateDependencies on, the copy is dropped and a has no children.
        assertTrue(find(resolve(app, "npm.removeDuplicateDependencies=true"), "a").getChildren().isEmpty());
        // With impact analysis also enabled, the copy stays, so a keeps one child.
        assertEquals(1, find(resolve(app, "npm.removeDuplicateDependencies=true", "enableImpactAnalysis=true"), "a").getChildren().size());
    }

    /**
     * The global packages live under the NPM_CONFIG_PREFIX that surefire hands to npm.
     */
    @Test
    public void additionalDependenciesAddLocalModuleTreesAndGlobalPackageTrees() throws IOException {
        File app = npmApp();
        // One require names a local module folder next to the app, and the other names a package
        // installed globally.
        write(app, "index.js", "var shared = require('../shared');\nvar glow = require('glow-cli');");
        write(app, "../shared/package.json", "{\"name\":\"shared\",\"version\":\"1.0.0\",\"dependencies\":{\"is-buffer\":\"2.0.5\"}}");
        write(app, "../shared/node_modules/is-buffer/package.json", "{\"name\":\"is-buffer\",\"version\":\"2.0.5\"}");
        // Global packages are written under NPM_CONFIG_PREFIX, which has to be set in the test
        // environment.
        File global = new File(System.getenv("NPM_CONFIG_PREFIX"), "lib/node_modules");
        write(global, "glow-cli/package.json", "{\"name\":\"glow-cli\",\"version\":\"1.2.0\",\"dependencies\":{\"amber-core\":\"^2.0.0\"}}");
        write(global, "glow-cli/node_modules/amber-core/package.json",
                "{\"name\":\"amber-core\",\"version\":\"2.1.0\",\"dependencies\":{\"spark-gap\":\"^0.3.0\"}}");
        write(global, "spark-gap/package.json", "{\"name\":\"spark-gap\",\"version\":\"0.3.1\"}");
        // Without additional dependencies, is-buffer is missing, because it is dev-only in the app
        // and shared is not read.
        assertNull(find(resolve(app), "is-buffer"));

        List<DependencyInfo> deps = resolve(app, "npm.resolveAdditionalDependencies=true");
        // shared's is-buffer has no lock entry, so its SHA-1 is the registry shasum.
        assertEquals("registry-is-buffer@2.0.5", find(deps, "is-buffer").getSha1());
        DependencyInfo amberCore = find(find(deps, "glow-cli").getChildren(), "amber-core");
        assertEquals("2.1.0", amberCore.getVersion());
        // spark-gap is found at the top of the global folder, but it is attached only as a child
        // of amber-core.
        assertEquals("0.3.1", find(amberCore.getChildren(), "spark-gap").getVersion());
        assertNull(find(deps, "spark-gap"));
    }

    @Test
    public void folderWithoutLockOrNodeModulesGivesNoProject() throws IOException {
        File app = npmApp();
        // A package.json with no lock and no node_modules beside it is not resolved as a project
        // of its own.
        write(app, "sub/package.json", "{\"name\":\"sub\",\"version\":\"1.0.0\",\"dependencies\":{\"x\":\"1.0.0\"}}");
        Map<String, Integer> stats = new HashMap<>();
        List<DependencyInfo> deps = DockerUtils.resolveDockerEntityDependencies(Fixtures.config(tmp, withRegistry()), app, stats);
        assertEquals(2, deps.size());
        // The statistics map holds 2 under "npm", and the result has the app's two dependencies.
        assertEquals(Integer.valueOf(2), stats.get("npm"));
    }

    @Test
    public void lockV1TakesSha1sFromTheRegistry() throws IOException {
        File app = npmApp();
        File lock = new File(app, "package-lock.json");
        String text = new String(Files.readAllBytes(lock.toPath()), StandardCharsets.UTF_8);
        // npmApp writes "lockfileVersion":2 with no space, so this plain replace turns the lock
        // into version 1.
        Files.write(lock.toPath(), text.replace("\"lockfileVersion\":2", "\"lockfileVersion\":1").getBytes(StandardCharsets.UTF_8));
        // With a version 1 lock, the SHA-1 is the registry shasum, not that of the tarball.
        assertEquals("registry-is-odd@3.0.1", find(resolve(app), "is-odd").getSha1());
    }

    @Test
    public void workspaceMembersAreNoProjectsOfTheirOwn() throws IOException {
        File root = tmp.newFolder("ws");
        write(root, "package.json", "{\"name\":\"root\",\"version\":\"1.0.0\",\"workspaces\":{\"packages\":[\"packages/*\"]}}");
        write(root, "packages/w1/package.json", "{\"name\":\"w1\",\"version\":\"0.1.0\"}");
        write(root, "node_modules/w1/package.json", "{\"name\":\"w1\",\"version\":\"0.1.0\"}");
        // The lock maps node_modules/w1 as a link to packages/w1, and the dependency version is a
        // file: reference.
        write(root, "package-lock.json", "{\"lockfileVersion\":2,\"packages\":{"
                + "\"packages/w1\":{\"name\":\"w1\",\"version\":\"0.1.0\"},"
                + "\"node_modules/w1\":{\"resolved\":\"packages/w1\",\"link\":true}},"
                + "\"dependencies\":{\"w1\":{\"version\":\"file:packages/w1\"}}}");
        List<DependencyInfo> deps = resolve(root);
        assertEquals(1, deps.size());
        // The member is reported once, by name and version as a .tgz artifact.
        assertEquals("w1-0.1.0.tgz", deps.get(0).getArtifactId());

        String member = new File(root, "packages/w1/package.json").getPath();
        HashSet<String> files = new HashSet<>(Arrays.asList(new File(root, "package.json").getPath(), member));
        // Given the root and member package.json paths, the filter returns only the member's path.
        assertEquals(new HashSet<>(Arrays.asList(member)), JsUtils.filterNpmWorkspaceBomFiles(files));
    }

    private File npmApp() throws IOException {
        // Each test gets a new temporary folder, so creating "app" once per test does not clash.
        File app = tmp.newFolder("app");
        write(app, "package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"is-odd\":\"3.0.1\",\"is-number\":\"7.0.0\"},"
                + "\"devDependencies\":{\"is-buffer\":\"2.0.5\"}}");
        // The packages section holds the resolved tarball URLs. The dependencies section holds
        // versions, the nested is-number 6.0.0 under is-odd, and the dev flag on is-buffer.
        write(app, "package-lock.json", "{\"lockfileVersion\":2,\"packages\":{"
                + pkg("is-odd", "is-odd-3.0.1.tgz") + "," + pkg("is-odd/node_modules/is-number", "is-number-6.0.0.tgz") + ","
                + pkg("is-number", "is-number-7.0.0.tgz") + "," + pkg("is-buffer", "is-buffer-2.0.5.tgz") + "},\"dependencies\":{"
                + "\"is-odd\":{\"version\":\"3.0.1\",\"requires\":{\"is-number\":\"^6.0.0\"},\"dependencies\":{\"is-number\":{\"version\":\"6.0.0\"}}},"
                + "\"is-number\":{\"version\":\"7.0.0\"},\"is-buffer\":{\"version\":\"2.0.5\",\"dev\":true}}}");
        write(app, "node_modules/is-odd/package.json", "{\"name\":\"is-odd\",\"version\":\"3.0.1\",\"dependencies\":{\"is-number\":\"^6.0.0\"}}");
        write(app, "node_modules/is-odd/node_modules/is-number/package.json", "{\"name\":\"is-number\",\"version\":\"6.0.0\"}");
        write(app, "node_modules/is-number/package.json", "{\"name\":\"is-number\",\"version\":\"7.0.0\"}");
        write(app, "node_modules/is-buffer/package.json", "{\"name\":\"is-buffer\",\"version\":\"2.0.5\"}");
        return app;
    }

    private static String pkg(String path, String tarball) {
        // For example, pkg("is-odd", "is-odd-3.0.1.tgz") gives "node_modules/is-odd" with resolved
        // set to the base URL plus /t/is-odd-3.0.1.tgz.
        return "\"node_modules/" + path + "\":{\"resolved\":\"" + base + "/t/" + tarball + "\"}";
    }

    private List<DependencyInfo> resolve(File folder, String... settings) throws IOException {
        return Fixtures.resolve(tmp, folder, withRegistry(settings));
    }

    private static String[] withRegistry(String... settings) {
        // The registry setting is appended after the caller's settings.
        String[] result = Arrays.copyOf(settings, settings.length + 1);
        result[settings.length] = "npm.registryUrl=" + base;
        return result;
    }

    @SuppressWarnings("deprecation")
    private static String sha1(String text) {
        // The result is lower-case hex of the UTF-8 text, matching what the server returns for a
        // tarball path.
        return Hashing.sha1().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
