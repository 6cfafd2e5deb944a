/*
 * Finds a folder's JavaScript and Python dependencies by running the yarn, npm and Poetry
 * resolvers, and keeps per-entity statistics for images. resolveDockerEntityDependencies adds each
 * resolver's top-level count to a stats map keyed by resolver name.
 * calculateSystemPackagesStatistics puts Debian and Alpine counts into the entity's statistics
 * map. aggregateStatistics sums whatever that map holds when it is called, so it belongs after the
 * other counts are in. Image metadata is read from the config path that a Docker or OCI manifest
 * names, resolved against the same entity folder as manifest.json.
 */
package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.docker.entity.AbstractEntity;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageManifest;
import org.lorlerix.agent.dependency.resolver.docker.model.DockerImageMetadata;
import org.lorlerix.agent.dependency.resolver.docker.model.OCI.OCIManifest;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.NpmLockCollector;
import org.lorlerix.agent.dependency.resolver.js.yarn.YarnLockCollector;
import org.lorlerix.agent.dependency.resolver.python.PoetryDependencyResolver;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.utils.Constants;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class DockerUtils {

    private static final Logger logger = LoggerFactory.getLogger(DockerUtils.class);
    private static final String TOTAL = "total";

    private DockerUtils() {
    }

    /**
     * Runs the resolvers over a folder (a project, or an image layer): npm for each package.json
     * outside node_modules, or yarn when a yarn.lock lies beside it, and Poetry for each
     * pyproject.toml. Returns the projects' dependency trees, never null; the statistics get the
     * number of top-level dependencies per resolver.
     */
    public static List<DependencyInfo> resolveDockerEntityDependencies(FSAConfigurationManager config, File folder, Map<String, Integer> stats) {
        Map<String, Object> props = config.getPropertiesMap();
        // The unboxing cast needs the key present and holding a Boolean, or it throws
        // NullPointerException or ClassCastException; FSAConfigurationManager stores "true" and
        // "false" values as Boolean.
        boolean enableImpactAnalysis = (boolean) props.get("enableImpactAnalysis");
        List<DependencyInfo> dependencies = new LinkedList<>();
        FilesScanner scanner = new FilesScanner();
        String[] excludes = {Constants.NODE_MODULES_PATTERN};
        // The scan returns paths relative to the folder and skips node_modules at any depth, so
        // packages installed there are not read as projects.
        String[] packageJsons = scanner.getDirectoryContent(folder.getPath(), new String[]{"**/package.json"}, excludes, false, false, false);
        // Absolute, normalized base, so every path below is absolute; the LinkedHashSet keeps scan
        // order and drops duplicates.
        Path base = folder.toPath().toAbsolutePath().normalize();
        Set<String> npmFiles = new LinkedHashSet<>();
        for (String packageJson : packageJsons) {
            // For example, folder "img/layer1" and scan result "app/package.json" give
            // "<absolute>/img/layer1/app/package.json".
            npmFiles.add(base.resolve(packageJson).toString());
        }
        // a package.json beside a yarn.lock goes to yarn, and the members of its workspaces to
        // neither branch
        Set<String> yarnFiles = new LinkedHashSet<>();
        // Workspace members are later removed from npmFiles by exact string equality, so they only
        // drop out when they use the same absolute form as the scanned paths.
        Set<String> members = new HashSet<>();
        for (String packageJson : npmFiles) {
            File file = new File(packageJson);
            // yarn.lock must be a regular file in the same folder as the package.json.
            if (new File(file.getParent(), "yarn.lock").isFile()) {
                yarnFiles.add(packageJson);
                members.addAll(JsUtils.getWorkspacesFromPackageJson(file, JsUtils.parsePackageJson(file)));
            }
        }
        // Removal happens after the loop, so the set is not changed while it is being iterated.
        npmFiles.removeAll(yarnFiles);
        npmFiles.removeAll(members);
        // The registry URL is set on the shared downloader before either collector runs; the npm
        // collector receives that same instance.
        JsDownloader.getInstance().setRegistryUrl((String) props.get("npm.registryUrl"));
        if (!yarnFiles.isEmpty()) {
            // Only the projects, the keys of the returned map, are used; each project's top-level
            // dependencies are added and counted.
            new YarnLockCollector(props).collect(yarnFiles, logger, enableImpactAnalysis).keySet()
                    .forEach(project -> add(dependencies, project.getDependencies(), stats, "yarn"));
        }
        if (!npmFiles.isEmpty()) {
            new NpmLockCollector(props, JsDownloader.getInstance()).collect(npmFiles, logger, enableImpactAnalysis).keySet()
                    .forEach(project -> add(dependencies, project.getDependencies(), stats, "npm"));
        }

        PoetryDependencyResolver poetry = new PoetryDependencyResolver(props);
        String[] pyProjects = scanner.getDirectoryContent(folder.getPath(), poetry.getBomPattern(), excludes, false, false, false);
        // isPackageManagerInstalled is only called when pyproject files were found; with none, the
        // else branch runs an empty loop. When Poetry is missing, every found file is skipped, not
        // just some.
        if (pyProjects.length > 0 && !poetry.isPackageManagerInstalled(base.toString())) {
            logger.warn("Poetry is not installed, {} pyproject.toml file(s) in {} are skipped", pyProjects.length, base);
        } else {
            for (String pyProject : pyProjects) {
                add(dependencies, poetry.collectDependenciesOfResolver(base.resolve(pyProject).toString()), stats, "poetry");
            }
        }
        return dependencies;
    }

    /**
     * merge adds to an earlier count, so two yarn projects with 3 and 5 top-level dependencies
     * leave "yarn" at 8; children are not counted.
     */
    private static void add(List<DependencyInfo> dependencies, Collection<DependencyInfo> found, Map<String, Integer> stats, String resolver) {
        dependencies.addAll(found);
        stats.merge(resolver, found.size(), Integer::sum);
    }

    /**
     * @return the first entry of the image's manifest.json, or null
     */
    public static DockerImageManifest parseImageManifest(String entityDir) {
        DockerImageManifest[] manifests = FilesUtils.mapFileToClass(new File(entityDir, "manifest.json"), DockerImageManifest[].class);
        // A missing, unparsable or empty manifest array gives null; only the first image entry is
        // used.
        return manifests == null || manifests.length == 0 ? null : manifests[0];
    }

    public static DockerImageMetadata parseDockerImageMetadata(String entityDir, DockerImageManifest manifest) {
        // The manifest must be non-null, since its config path is read directly.
        return parseDockerImageMetadata(entityDir, manifest.getConfig());
    }

    public static DockerImageMetadata parseDockerImageMetadata(String entityDir, OCIManifest manifest) {
        return parseDockerImageMetadata(entityDir, manifest.getConfigPath());
    }

    private static DockerImageMetadata parseDockerImageMetadata(String entityDir, String configPath) {
        // A null config path gives null metadata; otherwise the path is resolved against
        // entityDir.
        return configPath == null ? null : FilesUtils.mapFileToClass(new File(entityDir, configPath), DockerImageMetadata.class);
    }

    /**
     * Adds the per-resolver counts up under "total".
     */
    public static void aggregateStatistics(AbstractEntity entity) {
        Map<String, Integer> statistics = entity.getStatistics();
        // Dropping the old total first keeps it out of the sum: {npm 3, yarn 5, total 8} becomes
        // total 8 again, not 16.
        statistics.remove(TOTAL);
        statistics.put(TOTAL, statistics.values().stream().mapToInt(Integer::intValue).sum());
        logger.info("Image '{}' - dependencies found: {}", entity.getImageName(), statistics);
    }

    /**
     * Counts the system packages of each type, children included.
     */
    public static void calculateSystemPackagesStatistics(List<DependencyInfo> dependencies, AbstractEntity entity) {
        for (DependencyType type : new DependencyType[]{DependencyType.DEBIAN, DependencyType.ALPINE}) {
            // Each type walks the whole tree again; a node object that sits under two parents is
            // counted twice.
            long count = flatten(dependencies).filter(dependency -> dependency.getDependencyType() == type).count();
            if (count > 0) {
                // Types with no packages leave no entry in the map; the long count is narrowed to
                // int.
                entity.getStatistics().put(type.name(), (int) count);
                logger.info("Image '{}' - {} system packages: {}", entity.getImageName(), type, count);
            }
        }
    }

    private static Stream<DependencyInfo> flatten(Collection<DependencyInfo> dependencies) {
        // Recursive pre-order: a node comes before its children, at every depth.
        return dependencies.stream().flatMap(dependency -> Stream.concat(Stream.of(dependency), flatten(dependency.getChildren())));
    }
}
