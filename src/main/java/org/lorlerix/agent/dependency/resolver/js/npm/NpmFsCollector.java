/*
 * Builds an npm dependency tree from what is installed on disk. Every package.json under a
 * node_modules folder of the top folder is parsed into a DependencyInfo, keyed by its folder path
 * relative to the top folder, and each package's child paths are recorded. When npm 7's hidden
 * node_modules/.package-lock.json exists, its resolved URLs go to JsUtils, which adds SHA-1 data
 * using the downloader. The tree is then rooted at the direct dependency set, and deduped entries
 * are removed only when duplicate removal is on and impact analysis is off.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLockJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.PackageLockWorkspace;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class NpmFsCollector {

    private final Logger logger = LoggerFactory.getLogger(NpmFsCollector.class);

    /**
     * Hidden lockfile that npm 7 and later write inside node_modules, describing the installed
     * tree.
     */
    public static final String HIDDEN_NPM7_JSON = ".package-lock.json";

    private final boolean includeDevDependencies;
    private final boolean removeDuplicateDependencies;
    private final JsDownloader downloader;
    private final boolean enableImpactAnalysis;

    /**
     * Each key must be present and hold a Boolean, otherwise unboxing throws.
     */
    public NpmFsCollector(Map<String, Object> properties, JsDownloader downloader){
        this.includeDevDependencies = (boolean) properties.get("npm.includeDevDependencies");
        this.removeDuplicateDependencies = (boolean) properties.get("npm.removeDuplicateDependencies");
        this.enableImpactAnalysis = (boolean) properties.get("enableImpactAnalysis");
        this.downloader = downloader;
    }

    /**
     * Directs are read from package.json, including dev dependencies only when
     * npm.includeDevDependencies is set. An empty set returns an empty list without scanning,
     * while the overload below can return null.
     */
    public List<DependencyInfo> collectDependencies(String packageJson, String topFolder) {
        logger.debug("NpmFsCollector - collectDependencies - START - {}",packageJson);

        File packageJsonFile = new File(packageJson);
        Set<String> directs = JsUtils.retrieveDirectDependencies(packageJsonFile, includeDevDependencies);
        if (directs.isEmpty()) {
            logger.debug("NpmFsCollector - collectDependencies - END - no dependencies found in {}", packageJson);
            return new LinkedList<>();
        }
        List<DependencyInfo> tree = collectDependencies(directs, packageJson, topFolder);
        logger.debug("NpmFsCollector - collectDependencies - END - {}",tree != null);
        return tree;
    }

    /**
     * build the dependency tree basing on the node_modules content
     *
     * @return dependency tree collected
     */
    public List<DependencyInfo> collectDependencies(Set<String> directs, String depFile, String topFolder) {

        logger.debug("NpmFsCollector - collectDependencies - START - {}",topFolder);
        // Without node_modules there is nothing installed to read, so null (not an empty list) is
        // returned; callers must check for null.
        if (!Files.exists(Paths.get(topFolder, "node_modules"))) {
            logger.debug("Could not find \"node_modules\" folder.");
            return null;
        }

        Map<String, DependencyInfo> dependencyInfos = new HashMap<>();
        Map<String, Set<String>> dependencyToChildren = new HashMap<>();

        String [] nodeJsons = lookForNodeJsons(topFolder);
        for (String nodeJson : nodeJsons) {
            // nodeJson is relative to topFolder, so the map key is relative too; for example,
            // node_modules/a/package.json gives the key node_modules/a.
            File jsonFullPath = new File(topFolder, nodeJson);
            NpmPackageJson parsedJson = JsUtils.parsePackageJson(jsonFullPath);
            // Files that fail to parse or are not a valid package description are skipped and
            // never appear in the tree.
            if (parsedJson != null && parsedJson.isValid()) {
                File jsonFile = new File(nodeJson);
                String dependencyPath = jsonFile.getParent();
                DependencyInfo dependency = JsUtils.createDependencyInfo(parsedJson, jsonFullPath);
                // Every collected package records the project dependency file passed in, not the
                // package.json it was read from.
                dependency.setDependencyFile(depFile);

                dependencyInfos.put(dependencyPath, dependency);
                Set<String> childrenPaths = JsUtils.findChildrenPaths(topFolder, parsedJson, dependencyPath);
                dependencyToChildren.put(dependencyPath, childrenPaths);
            }
        }

        Path hiddenJson = Paths.get(topFolder, "node_modules", HIDDEN_NPM7_JSON);
        if (Files.exists(hiddenJson)) {
            // Maps lockfile package keys to resolved URLs so JsUtils can match them against the
            // relative folder keys collected above.
            Map<String, String> keyToResolved = prepareDataForSha1Extraction(hiddenJson);
            JsUtils.enrichSha1Npm7(dependencyInfos, keyToResolved, downloader);
        }

        Collection<DependencyInfo> dependencies = DependencyInfoUtils.buildHierarchyTreeDeduped(directs, dependencyToChildren, dependencyInfos);
        if (removeDuplicateDependencies && !enableImpactAnalysis) {
            JsUtils.removeDeduped(dependencies);
        }

        // An empty tree is reported as null, the same as a missing node_modules folder.
        if (dependencies.isEmpty()) {
            logger.debug("NpmFsCollector - collectDependencies - End, Empty Dependencies");
            return null;
        }
        logger.debug("NpmFsCollector - collectDependencies - End, success");
        return new LinkedList<>(dependencies);
    }

    /**
     * Keys are normalized through Paths.get, so on Windows "node_modules/a" becomes
     * "node_modules\a". A missing resolved URL is stored as an empty string, because
     * Collectors.toMap rejects null values. A lockfile without a packages section gives an empty
     * map.
     */
    private Map<String, String> prepareDataForSha1Extraction(Path hiddenJson) {
        Map<String, String> result = new HashMap<>();
        NpmLockJson npmLockJson = FilesUtils.mapFileToClass(hiddenJson.toFile(), NpmLockJson.class);
        Map<String, PackageLockWorkspace> packages = npmLockJson.getPackages();
        if (packages != null){
            result = packages.entrySet().stream().collect(Collectors.toMap(
                    entry -> Paths.get(entry.getKey()).toString(),
                    packageEntry -> {
                        String resolved = packageEntry.getValue().getResolved();
                        if (resolved == null) {
                            resolved = "";
                        }
                        return resolved;
                    }));
        }
        return result;
    }

    /* --- Private methods --- */

    private String [] lookForNodeJsons(String topFolder) {
        // Matches package.json at any depth below a node_modules folder, so packages in nested
        // node_modules folders are found too.
        FilesScanner fs = new FilesScanner();
        String [] includes = new String [] {"**/node_modules/**/package.json"};
        return fs.getDirectoryContentByFileWalker(topFolder, includes, new String[0], !OsUtils.isWindows(), false, false, false);
    }
}
