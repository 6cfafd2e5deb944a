package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;

/**
 * Test helpers: fixture files, and a folder resolved as Main resolves it.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static List<DependencyInfo> resolve(TemporaryFolder tmp, File folder, String... settings) throws IOException {
        return DockerUtils.resolveDockerEntityDependencies(config(tmp, settings), folder, new HashMap<>());
    }

    public static FSAConfigurationManager config(TemporaryFolder tmp, String... settings) throws IOException {
        File file = tmp.newFile();
        write(file, "", String.join("\n", settings));
        return new FSAConfigurationManager(file.getPath());
    }

    public static DependencyInfo find(Collection<DependencyInfo> deps, String name) {
        return deps.stream().filter(d -> name.equals(d.getGroupId())).findFirst().orElse(null);
    }

    public static void write(File folder, String path, String text) throws IOException {
        File file = path.isEmpty() ? folder : new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
