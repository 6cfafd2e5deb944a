/*
 * Resolves a yarn project folder end to end. Each test writes package.json files and a yarn.lock
 * into a temporary folder. Fixtures.resolve then turns the folder into a DependencyInfo tree, with
 * optional key=value settings such as npm.includeDevDependencies. The assertions check the shape
 * of that tree: top-level nodes, children, versions, SHA-1s, optional flags and system paths.
 */
package org.lorlerix.agent.utils.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorlerix.agent.utils.docker.Fixtures.find;
import static org.lorlerix.agent.utils.docker.Fixtures.write;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Yarn resolution of a folder, as Main runs it: classic and Berry locks, the pre-step and the
 * node_modules fallback.
 */
public class YarnResolutionTest {

    /**
     * Classic v1 lock. The util entry answers two ranges under one key, so the root's ^1.0.0 and
     * the optional ^1.1.0 references both resolve to 1.2.0. Each resolved URL ends in #hash, and
     * the assertions read that hash back as the SHA-1. isarray's URL has no hash. util and is-odd
     * both list util itself under optionalDependencies.
     */
    private static final String CLASSIC_LOCK = "# yarn lockfile v1\n\n"
            + "\"@demo/util@^1.0.0\", \"@demo/util@^1.1.0\":\n  version \"1.2.0\"\n"
            + "  resolved \"https://r/util-1.2.0.tgz#1111111111111111111111111111111111111111\"\n  integrity sha512-x\n"
            + "  dependencies:\n    is-number \"^6.0.0\"\n  optionalDependencies:\n    \"@demo/util\" \"^1.1.0\"\n\n"
            + "is-odd@^3.0.1:\n  version \"3.0.1\"\n  resolved \"https://r/is-odd-3.0.1.tgz#65101baf3727d728b66fa62f50cda7f2d3989601\"\n"
            + "  dependencies:\n    is-number \"^6.0.0\"\n  optionalDependencies:\n    \"@demo/util\" \"^1.1.0\"\n\n"
            + "is-number@^6.0.0:\n  version \"6.0.0\"\n  resolved \"https://r/is-number-6.0.0.tgz#e6d15ad31fc262887cccf217ae5f9316f81b1995\"\n\n"
            + "is-even@1.0.0:\n  version \"1.0.0\"\n  resolved \"https://r/is-even-1.0.0.tgz#76b5055fbad8d294a86b6a949015e1c97b717c06\"\n\n"
            + "is-buffer@^2.0.5:\n  version \"2.0.5\"\n  resolved \"https://r/is-buffer-2.0.5.tgz#ebc252e400d22ff8d77fa09888821a24a658c191\"\n\n"
            + "isarray@2.0.5:\n  version \"2.0.5\"\n  resolved \"https://r/isarray-2.0.5.tgz\"\n";

    /**
     * Berry lock. Keys carry npm: or workspace: protocols, and there are no resolved URLs to take
     * a SHA-1 from. is-number ^3.0.0 asks for kind-of ^3.0.2, yet only kind-of@npm:3.2.0 exists,
     * so the root's resolutions field must bridge the gap. The ws-a entry also lists isarray,
     * which ws-a's package.json declares only under devDependencies.
     */
    private static final String BERRY_LOCK = "__metadata:\n  version: 8\n  cacheKey: 10c0\n\n"
            + "\"berry-app@workspace:.\":\n  version: 0.0.0-use.local\n  dependencies:\n    is-odd: \"npm:3.0.1\"\n    ws-a: \"workspace:*\"\n\n"
            + "\"ws-a@workspace:*, ws-a@workspace:packages/ws-a\":\n  version: 0.0.0-use.local\n"
            + "  dependencies:\n    is-number: \"npm:^3.0.0\"\n    isarray: \"npm:2.0.5\"\n\n"
            + "\"is-odd@npm:3.0.1\":\n  version: 3.0.1\n  dependencies:\n    is-number: \"npm:^6.0.0\"\n  checksum: 10c0/ab\n\n"
            + "\"is-number@npm:^6.0.0\":\n  version: 6.0.0\n\n"
            + "\"is-number@npm:^3.0.0\":\n  version: 3.0.0\n  dependencies:\n    kind-of: \"npm:^3.0.2\"\n\n"
            + "\"kind-of@npm:3.2.0\":\n  version: 3.2.0\n  dependencies:\n    is-buffer: \"npm:^1.1.5\"\n\n"
            + "\"is-buffer@npm:^1.1.5\":\n  version: 1.1.6\n\n"
            + "\"isarray@npm:2.0.5\":\n  version: 2.0.5\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The default top level holds util, is-odd, optional isarray and workspace ws-a, which makes
     * 4. Dev-only is-buffer is left out until includeDevDependencies is set.
     */
    @Test
    public void classicLockGivesTreeWithSha1sOptionalsAndWorkspaces() throws IOException {
        File folder = tmp.newFolder("classic");
        write(folder, "package.json", "{\"name\":\"classic\",\"version\":\"1.0.0\",\"workspaces\":[\"packages/*\"],"
                + "\"dependencies\":{\"is-odd\":\"^3.0.1\",\"@demo/util\":\"^1.0.0\"},\"optionalDependencies\":{\"isarray\":\"2.0.5\"},"
                + "\"devDependencies\":{\"is-buffer\":\"^2.0.5\"}}");
        write(folder, "packages/ws-a/package.json", "{\"name\":\"ws-a\",\"version\":\"0.1.0\",\"dependencies\":{\"is-even\":\"1.0.0\"}}");
        write(folder, "yarn.lock", CLASSIC_LOCK);

        List<DependencyInfo> deps = Fixtures.resolve(tmp, folder);
        assertEquals(4, deps.size());
        DependencyInfo util = find(deps, "@demo/util");
        assertEquals("1111111111111111111111111111111111111111", util.getSha1());
        assertFalse(util.isOptional());
        // Top-level nodes point back at the root package.json that declared them.
        assertEquals(new File(folder, "package.json").getPath(), util.getDependencyFile());
        DependencyInfo isOdd = find(deps, "is-odd");
        // A child's SHA-1 comes from its own lock entry: is-number's resolved hash, not is-odd's.
        assertEquals("e6d15ad31fc262887cccf217ae5f9316f81b1995", find(isOdd.getChildren(), "is-number").getSha1());
        // Under is-odd the same package is optional, because is-odd lists it under
        // optionalDependencies; at the top level it is a plain dependency.
        assertTrue(find(isOdd.getChildren(), "@demo/util").isOptional());
        DependencyInfo isarray = find(deps, "isarray");
        // isarray's resolved URL has no #hash, so there is no SHA-1. Being in optionalDependencies
        // marks it optional.
        assertNull(isarray.getSha1());
        assertTrue(isarray.isOptional());
        // ws-a's only child is is-even, at the 1.0.0 from its lock entry.
        assertEquals("1.0.0", find(deps, "ws-a").getChildren().iterator().next().getVersion());
        assertNull(find(deps, "is-buffer"));

        // includeDevDependencies adds is-buffer at the lock's 2.0.5.
        assertEquals("2.0.5", find(Fixtures.resolve(tmp, folder, "npm.includeDevDependencies=true"), "is-buffer").getVersion());
        // With duplicate removal, is-odd's optional @demo/util child is dropped because it already
        // sits at the top level, leaving only is-number.
        DependencyInfo kept = find(Fixtures.resolve(tmp, folder, "npm.removeDuplicateDependencies=true"), "is-odd");
        assertEquals(1, kept.getChildren().size());
        assertEquals("is-number", kept.getChildren().iterator().next().getGroupId());
    }

    @Test
    public void berryLockAppliesResolutionsAndWorkspaceDevDependencies() throws IOException {
        File folder = tmp.newFolder("berry");
        // The kind-of 3.2.0 resolution is what lets is-number's ^3.0.2 request find the lock's
        // kind-of@npm:3.2.0 entry.
        write(folder, "package.json", "{\"name\":\"berry-app\",\"version\":\"1.0.0\",\"workspaces\":[\"packages/*\"],"
                + "\"dependencies\":{\"is-odd\":\"3.0.1\",\"ws-a\":\"workspace:*\"},\"resolutions\":{\"kind-of\":\"3.2.0\"}}");
        write(folder, "packages/ws-a/package.json", "{\"name\":\"ws-a\",\"version\":\"0.1.0\",\"dependencies\":{\"is-number\":\"^3.0.0\"},"
                + "\"devDependencies\":{\"isarray\":\"2.0.5\"}}");
        write(folder, "yarn.lock", BERRY_LOCK);

        List<DependencyInfo> deps = Fixtures.resolve(tmp, folder);
        assertEquals(2, deps.size());
        assertEquals("6.0.0", find(deps, "is-odd").getChildren().iterator().next().getVersion());
        DependencyInfo wsA = find(deps, "ws-a");
        // ws-a keeps only is-number 3.0.0. The lock's isarray under ws-a is skipped because
        // package.json marks it dev-only.
        assertEquals(1, wsA.getChildren().size());
        // The path runs ws-a, then is-number, then kind-of. kind-of's 3.2.0 comes from
        // resolutions, and its child is-buffer resolves through ^1.1.5 to 1.1.6.
        DependencyInfo kindOf = wsA.getChildren().iterator().next().getChildren().iterator().next();
        assertEquals("3.2.0", kindOf.getVersion());
        assertEquals("1.1.6", kindOf.getChildren().iterator().next().getVersion());
        // Berry entries carry at most a checksum, never a resolved hash, and no node_modules
        // exists, so both SHA-1 and system path stay null.
        assertNull(kindOf.getSha1());
        assertNull(kindOf.getSystemPath());

        // With dev dependencies on, the workspace's own devDependencies are added under ws-a.
        assertEquals("2.0.5", find(find(Fixtures.resolve(tmp, folder, "npm.includeDevDependencies=true"), "ws-a").getChildren(), "isarray").getVersion());
    }

    /**
     * With runPreStep the install runs before resolution. The node's system path then points into
     * node_modules, which this test never writes itself.
     */
    @Test
    public void preStepRunsYarnInstall() throws IOException {
        File folder = tmp.newFolder("pre");
        // local-lib is a file: dependency on a folder inside the project.
        write(folder, "package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"dependencies\":{\"local-lib\":\"file:./local-lib\"}}");
        write(folder, "local-lib/package.json", "{\"name\":\"local-lib\",\"version\":\"0.2.0\"}");
        write(folder, "yarn.lock", "");
        // no registry calls: yarn's update check and npm's audit in local-lib (an npm project too)
        write(folder, ".yarnrc", "disable-self-update-check true\n");
        write(folder, "local-lib/.npmrc", "offline=true\n");

        DependencyInfo lib = find(Fixtures.resolve(tmp, folder, "npm.runPreStep=true"), "local-lib");
        assertEquals("0.2.0", lib.getVersion());
        // The system path is the installed copy's package.json, not the local-lib source folder.
        assertEquals(new File(folder, "node_modules/local-lib/package.json").getPath(), lib.getSystemPath());
    }

    /**
     * The lock entry has a resolved URL but no version line. The version 3.0.1 and the system path
     * must therefore come from node_modules/is-odd/package.json.
     */
    @Test
    public void entryWithoutVersionFallsBackToNodeModules() throws IOException {
        File folder = tmp.newFolder("bad");
        write(folder, "package.json", "{\"dependencies\":{\"is-odd\":\"^3.0.1\"}}");
        write(folder, "node_modules/is-odd/package.json", "{\"name\":\"is-odd\",\"version\":\"3.0.1\"}");
        write(folder, "yarn.lock", "is-odd@^3.0.1:\n  resolved \"https://r/is-odd-3.0.1.tgz#65101baf3727d728b66fa62f50cda7f2d3989601\"\n");

        // get(0) works because is-odd is the only dependency in package.json.
        DependencyInfo isOdd = Fixtures.resolve(tmp, folder).get(0);
        assertEquals("3.0.1", isOdd.getVersion());
        assertEquals(new File(folder, "node_modules/is-odd/package.json").getPath(), isOdd.getSystemPath());
    }
}
