/*
 * Builds a small Poetry project tree once per class with real poetry commands, then resolves app
 * folders through Fixtures.resolve. Each library is a package folder plus a pyproject.toml, and
 * libc is also built as a wheel that the apps depend on by file path. app and app2 get the same
 * pyproject and lock, but only app is installed, so app2 shows what the install pre-step adds.
 * Setup fails unless every poetry call exits with 0.
 */
package org.lorlerix.agent.dependency.resolver.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorlerix.agent.utils.docker.Fixtures.write;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.DependencyCalculator;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.docker.Fixtures;

/**
 * Poetry resolution of a folder, as Main runs it, on an offline project of path dependencies:
 * liba (libb (libe), libf), the wheel of libc, and libd in the dev group.
 */
public class PoetryResolutionTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File root;

    @BeforeClass
    public static void buildProject() throws Exception {
        // All libraries, and libc's wheel, are written before any lock, since the apps' pyproject
        // files point at them by relative path.
        root = tmp.newFolder("p");
        library("libe", "0.5.0", "");
        library("libf", "0.6.0", "");
        library("libc", "0.3.0", "");
        library("libd", "0.4.0", "");
        library("libb", "0.2.0", "libe = {path = \"../libe\", develop = true}\n");
        library("liba", "0.1.0", "libb = {path = \"../libb\", develop = true}\nlibf = {path = \"../libf\", develop = true}\n");
        // Only the wheel is built, into libc/dist, which is the file the apps' libc entry names.
        poetry("libc", "build", "-f", "wheel");
        for (String app : new String[]{"app", "app2"}) {
            write(root, app + "/" + app + "/__init__.py", "");
            write(root, app + "/pyproject.toml", pyProject(app, "1.0.0", "liba = {path = \"../liba\", develop = true}\n"
                    + "libc = {path = \"../libc/dist/libc-0.3.0-py3-none-any.whl\"}\n\n"
                    + "[tool.poetry.group.dev.dependencies]\nlibd = {path = \"../libd\", develop = true}\n"));
            // Each app is locked but not installed here. app2 stays uninstalled until a test runs
            // the pre-step on it.
            poetry(app, "lock");
        }
        // Installing into app gives it the environment from which the wheel's SHA-1 is resolved
        // without any pre-step.
        poetry("app", "install");
    }

    @Test
    public void projectGivesTreeWithWheelSha1() throws IOException {
        List<DependencyInfo> deps = Fixtures.resolve(tmp, new File(root, "app"));
        // The dev-group libd is left out by default, and the top-level order follows the declared
        // dependencies.
        assertEquals("liba libc", names(deps));
        DependencyInfo liba = deps.get(0);
        assertEquals(DependencyType.PYTHON, liba.getDependencyType());
        assertEquals("0.1.0", liba.getVersion());
        assertEquals("liba", liba.getArtifactId());
        // liba is a develop directory dependency, so there is no file to hash and no SHA-1.
        assertNull(liba.getSha1());
        assertEquals("libb libf", names(liba.getChildren()));
        DependencyInfo libb = liba.getChildren().iterator().next();
        // The grandchild libe shows that the path dependencies nest two levels deep.
        assertEquals("libe", libb.getChildren().iterator().next().getGroupId());
        assertWheel(deps.get(1));
    }

    @Test
    public void devDependenciesJoinWhenIncluded() throws IOException {
        // Enabling the dev group adds libd as a third top-level dependency, with the version from
        // its pyproject.
        List<DependencyInfo> deps = Fixtures.resolve(tmp, new File(root, "app"), "python.includePoetryDevDependencies=true");
        assertEquals("liba libc libd", names(deps));
        assertEquals("0.4.0", deps.get(2).getVersion());
    }

    @Test
    public void preStepInstallsTheEnvironment() throws IOException {
        File app2 = new File(root, "app2");
        // Before any install, app2's libc resolves with no SHA-1.
        DependencyInfo libc = Fixtures.resolve(tmp, app2).get(1);
        assertEquals("libc", libc.getArtifactId());
        assertNull(libc.getSha1());

        // The pre-step installs app2's environment, after which libc carries its wheel's SHA-1,
        // just as in the installed app.
        List<DependencyInfo> deps = Fixtures.resolve(tmp, app2, "python.runPoetryPreStep=true");
        assertEquals("liba libc", names(deps));
        assertWheel(deps.get(1));
    }

    @Test
    public void onlyPoetryBackendsAreResolved() throws IOException {
        File folder = tmp.newFolder();
        PoetryDependencyResolver resolver = new PoetryDependencyResolver();
        // The Poetry backend sits under a table other than build-system, and detection still
        // counts it.
        write(folder, "hooks.toml", "[build-system]\nbuild-backend = \"setuptools.build_meta\"\n\n"
                + "[tool.in-tree-hooks]\nbuild-backend = \"poetry.core.masonry.api\"\n");
        assertTrue(resolver.isPoetryPyProjectToml(new File(folder, "hooks.toml").getPath()));
        write(folder, "setuptools.toml", "[build-system]\nbuild-backend = \"setuptools.build_meta\"\n");
        assertFalse(resolver.isPoetryPyProjectToml(new File(folder, "setuptools.toml").getPath()));
        // A malformed table header makes the file not count as Poetry.
        write(folder, "bad.toml", "[build-system\nbuild-backend = poetry.core.masonry.api\n");
        assertFalse(resolver.isPoetryPyProjectToml(new File(folder, "bad.toml").getPath()));
        // A non-Poetry pyproject yields an empty collection rather than an error.
        assertTrue(resolver.collectDependenciesOfResolver(new File(folder, "setuptools.toml").getPath()).isEmpty());
    }

    private static void assertWheel(DependencyInfo libc) throws IOException {
        File wheel = new File(root, "libc/dist/libc-0.3.0-py3-none-any.whl");
        // For a wheel, the group id is the package name, while the artifact id and file name are
        // the wheel's file name. The SHA-1 is that of the wheel's bytes.
        assertEquals("libc", libc.getGroupId());
        assertEquals(wheel.getName(), libc.getArtifactId());
        assertEquals(wheel.getName(), libc.getFilename());
        assertEquals(DependencyCalculator.calculateSHA1(wheel), libc.getSha1());
    }

    private static String names(Collection<DependencyInfo> deps) {
        // Group ids are joined by single spaces, for example "liba libc".
        return deps.stream().map(DependencyInfo::getGroupId).collect(Collectors.joining(" "));
    }

    private static void library(String name, String version, String dependencies) throws IOException {
        // Each package folder has the same name as the library and holds an empty __init__.py.
        write(root, name + "/" + name + "/__init__.py", "");
        write(root, name + "/pyproject.toml", pyProject(name, version, dependencies));
    }

    private static String pyProject(String name, String version, String dependencies) {
        // For "liba", the description is "lib a". "app" gives "lib " and "app2" gives "lib 2". A
        // name shorter than three characters would throw.
        return "[tool.poetry]\nname = \"" + name + "\"\nversion = \"" + version + "\"\ndescription = \"lib " + name.substring(3) + "\"\n"
                + "authors = [\"a <a@b.c>\"]\n\n[tool.poetry.dependencies]\npython = \"^3.7\"\n" + dependencies + "\n"
                + "[build-system]\nrequires = [\"poetry-core\"]\nbuild-backend = \"poetry.core.masonry.api\"\n";
    }

    private static void poetry(String folder, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        // "poetry" is put first so the given arguments follow it as the command line.
        command.add(0, "poetry");
        ProcessBuilder builder = new ProcessBuilder(command).directory(new File(root, folder)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT);
        // This places each virtual environment in a .venv folder inside the project, not in a
        // shared location.
        builder.environment().put("POETRY_VIRTUALENVS_IN_PROJECT", "true");
        // Each call gets a new empty cache folder, so no run reuses another's cache.
        builder.environment().put("POETRY_CACHE_DIR", tmp.newFolder().getPath());
        // Output and errors go to the test's console; any non-zero exit fails the setup.
        assertEquals(0, builder.start().waitFor());
    }
}
