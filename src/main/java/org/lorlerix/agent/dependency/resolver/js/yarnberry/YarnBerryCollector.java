/*
 * Loads a Yarn Berry lock file as YAML and fills the caller's maps with a record for each package
 * key, the child keys of each key, and the set of direct keys. Each lock entry except the metadata
 * and workspace entries gives one record per descriptor in its comma-separated key, and all those
 * descriptors share one child set. Each workspace package.json is then parsed to add a direct key
 * whose children come from that manifest. Resolutions replace the range of any child whose name
 * they list.
 */
package org.lorlerix.agent.dependency.resolver.js.yarnberry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.logger.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads a Yarn Berry (yarn 2 and later) lock file, which is YAML, into the key form of the classic
 * collector: "name@range" with the "npm:" protocol removed.
 */
public class YarnBerryCollector {

    private static final Logger logger = LoggerFactory.getLogger(YarnBerryCollector.class);
    private static final String METADATA = "__metadata";
    private static final String WORKSPACE_PROTOCOL = "@workspace:";
    private static final String NPM_PROTOCOL = "npm:";

    /**
     * The manifest reader gets this flag to decide whether a workspace's devDependencies count as
     * its children.
     */
    private final boolean includeDev;

    public YarnBerryCollector(boolean includeDev) {
        this.includeDev = includeDev;
    }

    @SuppressWarnings("unchecked")
    public void collectDependencies(String topFolder, Set<String> wsPackageJsons, File yarnLock, Set<String> directs,
                                    Map<String, Set<String>> dep2children, Map<String, DependencyInfo> flatDeps, Map<String, String> resolutions) {
        Map<String, Object> lock;
        try (Reader reader = new InputStreamReader(new FileInputStream(yarnLock), StandardCharsets.UTF_8)) {
            LoaderOptions options = new LoaderOptions();
            // This lifts SnakeYAML's default limit on input size, so a large lock file can still
            // load.
            options.setCodePointLimit(Integer.MAX_VALUE);
            lock = new Yaml(options).load(reader);
        } catch (IOException | YAMLException e) {
            logger.warn("Failed to read {}: {}", yarnLock, e.getMessage());
            // When the file cannot be read or parsed, nothing is added to any map.
            return;
        }
        for (Map.Entry<String, Object> entry : lock.entrySet()) {
            String key = entry.getKey();
            // Workspace entries are skipped here because the workspace manifests handled below
            // supply them.
            if (METADATA.equals(key) || key.contains(WORKSPACE_PROTOCOL)) {
                continue;
            }
            Map<String, Object> section = (Map<String, Object>) entry.getValue();
            String version = String.valueOf(section.get("version"));
            Set<String> children = new HashSet<>();
            Map<String, Object> dependencies = (Map<String, Object>) section.getOrDefault("dependencies", Collections.emptyMap());
            // a resolution forces the range that dependents ask for
            dependencies.forEach((name, range) -> children.add(genKey(name, resolutions.getOrDefault(name, String.valueOf(range)))));
            // A key such as "a@npm:^1.0.0, a@npm:^1.2.0" gives two keys. Each gets its own record,
            // but both share the same children set instance.
            for (String descriptor : key.split(", ")) {
                // Starting at index 1 keeps the @ of a scoped name such as "@scope/pkg@npm:1.0.0"
                // as part of the name.
                int at = descriptor.indexOf('@', 1);
                String name = descriptor.substring(0, at);
                String depKey = genKey(name, descriptor.substring(at + 1));
                flatDeps.put(depKey, createDependency(topFolder, version, name));
                dep2children.put(depKey, children);
            }
        }
        // Berry mixes a workspace's dev dependencies into its lock entry: only its package.json
        // tells them apart
        for (String wsPackageJson : wsPackageJsons) {
            NpmPackageJson member = JsUtils.parsePackageJson(new File(wsPackageJson));
            String depKey = JsUtils.genKey(member.getName(), member.getVersion());
            // The workspace is keyed by its own name and version. A lock record already stored
            // under that key is replaced.
            directs.add(depKey);
            flatDeps.put(depKey, createDependency(topFolder, member.getVersion(), member.getName()));
            dep2children.put(depKey, JsUtils.generateKeys(JsUtils.extractJsonDependencies(member, includeDev)));
        }
    }

    private static String genKey(String name, String range) {
        // For example, "npm:^2.0.0" becomes "^2.0.0", and a range without that prefix is left
        // unchanged.
        return JsUtils.genKey(name, StringUtils.removeStart(range, NPM_PROTOCOL));
    }

    private static DependencyInfo createDependency(String topFolder, String version, String name) {
        // For name react and version 18.2.0 this gives "react-18.2.0.tgz", which serves as both
        // the artifact id and the file name.
        String artifactId = MessageFormat.format("{0}-{1}.tgz", name, version);
        DependencyInfo dependency = new DependencyInfo(name, artifactId, version);
        dependency.setFilename(artifactId);
        dependency.setAdditionalSha1(DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.NPM));
        dependency.setDependencyType(DependencyType.NPM);
        // Every record points at the top folder's package.json, including packages that only a
        // workspace reaches.
        dependency.setDependencyFile(Paths.get(topFolder, "package.json").toString());
        return dependency;
    }
}
