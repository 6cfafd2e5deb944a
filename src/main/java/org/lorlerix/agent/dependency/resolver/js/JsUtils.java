/*
 * Helpers for resolving npm projects from package.json files. They find workspace members and
 * leave them out, read declared dependencies into name@range keys or node_modules paths, and
 * follow Node's module lookup to a package's installed children. They also build NPM dependency
 * nodes and queue tarball SHA-1 downloads through JsDownloader. The methods keep no state and
 * share only the package.json parsing and dependency extraction; callers combine them, e.g.
 * passing a parsePackageJson result to findChildrenPaths or createDependencyInfo.
 */
package org.lorlerix.agent.dependency.resolver.js;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.Constants;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.files.FilesUtils;

public class JsUtils {

    /**
     * Windows runs these tools through .cmd wrappers, so the command name depends on the OS.
     */
    public static final String NPM_COMMAND = OsUtils.isWindows() ? "npm.cmd" : "npm";
    public static final String YARN_COMMAND = OsUtils.isWindows() ? "yarn.cmd" : "yarn";

    private static final String NODE_MODULES = "node_modules";
    private static final String PACKAGE_JSON = "package.json";

    private JsUtils() {
    }

    /**
     * @return the workspace members' package.json paths among the given files
     */
    public static Set<String> filterNpmWorkspaceBomFiles(Set<String> packageJsons) {
        Set<String> workspaces = new HashSet<>();
        for (String packageJson : packageJsons) {
            File file = new File(packageJson);
            // A null parse result yields no members, since getWorkspacesFromPackageJson checks for
            // it.
            workspaces.addAll(getWorkspacesFromPackageJson(file, parsePackageJson(file)));
        }
        // Keeps only members that are also among the given files; a member the caller didn't list
        // is dropped.
        workspaces.retainAll(packageJsons);
        return workspaces;
    }

    public static Set<String> removeWorkspaces(Set<String> packageJsons, Set<String> workspaces) {
        // Works on a copy, so neither input set changes.
        Set<String> result = new HashSet<>(packageJsons);
        result.removeAll(workspaces);
        return result;
    }

    /**
     * Expands the "workspaces" globs of a package.json, relative to its folder, into the members'
     * package.json paths; only folders holding a package.json count.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getWorkspacesFromPackageJson(File packageJson, NpmPackageJson npmPackageJson) {
        Set<String> result = new HashSet<>();
        Object workspaces = npmPackageJson == null ? null : npmPackageJson.getWorkspaces();
        // The object form {"packages": [...]} is unwrapped to its list; any other shape, or an
        // empty list, yields no members.
        if (workspaces instanceof Map) {
            workspaces = ((Map<String, Object>) workspaces).get("packages");
        }
        if (!(workspaces instanceof List) || ((List<?>) workspaces).isEmpty()) {
            return result;
        }
        String[] includes = ((List<?>) workspaces).stream()
                .map(glob -> StringUtils.removeEnd(StringUtils.removeStart(String.valueOf(glob), "./"), "/") + "/" + PACKAGE_JSON)
                .toArray(String[]::new);
        String folder = packageJson.getParent();
        String[] members = new FilesScanner().getDirectoryContent(folder, includes, new String[]{Constants.NODE_MODULES_PATTERN}, false, false, false);
        for (String member : members) {
            // The scanner's results are relative to the folder, so they are joined back onto it to
            // match the form of the input paths.
            result.add(Paths.get(folder, member).toString());
        }
        return result;
    }

    public static NpmPackageJson parsePackageJson(File packageJson) {
        return FilesUtils.mapFileToClass(packageJson, NpmPackageJson.class);
    }

    /**
     * @return name to range of the dependencies and optionalDependencies, and of the
     * devDependencies when asked
     */
    public static Map<String, String> extractJsonDependencies(NpmPackageJson packageJson, boolean includeDev) {
        Map<String, String> result = new LinkedHashMap<>();
        if (packageJson != null) {
            // Later maps overwrite earlier ones, so a name in both dependencies and
            // optionalDependencies keeps the optional range, and a dev range wins over both.
            result.putAll(packageJson.getDependencies());
            result.putAll(packageJson.getOptionalDependencies());
            if (includeDev) {
                result.putAll(packageJson.getDevDependencies());
            }
        }
        return result;
    }

    public static String genKey(String name, String rangeOrVersion) {
        // E.g. genKey("lodash", "^4.17.0") gives lodash@^4.17.0.
        return name + "@" + rangeOrVersion;
    }

    /**
     * @return the "name@range" keys, in the map's order
     */
    public static Set<String> generateKeys(Map<String, String> dependencies) {
        // LinkedHashSet keeps the map's iteration order; a null map gives an empty set.
        Set<String> result = new LinkedHashSet<>();
        if (dependencies != null) {
            dependencies.forEach((name, range) -> result.add(genKey(name, range)));
        }
        return result;
    }

    public static Set<String> extractJsonDependencyNames(NpmPackageJson packageJson, boolean includeDev) {
        return new HashSet<>(extractJsonDependencies(packageJson, includeDev).keySet());
    }

    /**
     * @return the direct dependencies as "node_modules/name" paths, the keys of the node_modules
     * walk
     */
    public static Set<String> retrieveDirectDependencies(File packageJson, boolean includeDev) {
        Set<String> result = new HashSet<>();
        for (String name : extractJsonDependencyNames(parsePackageJson(packageJson), includeDev)) {
            // Paths.get joins with the platform separator, e.g. node_modules/@scope/pkg on Unix.
            result.add(Paths.get(NODE_MODULES, name).toString());
        }
        return result;
    }

    /**
     * Node's lookup of each dependency: "dependencyPath/node_modules/name", then the node_modules
     * of each folder above, up to the top folder; the first installed one is taken, in the form of
     * dependencyPath (relative to the top folder, or absolute).
     */
    public static Set<String> findChildrenPaths(String topFolder, NpmPackageJson packageJson, String dependencyPath) {
        Set<String> result = new HashSet<>();
        Path top = Paths.get(topFolder).toAbsolutePath();
        boolean relative = !Paths.get(dependencyPath).isAbsolute();
        // Only dependencies and optionalDependencies are followed, never devDependencies.
        for (String name : extractJsonDependencyNames(packageJson, false)) {
            // top.resolve keeps an absolute dependencyPath as it is; the walk stops above the top
            // folder, so a package installed outside it is not found.
            for (Path folder = top.resolve(dependencyPath); folder != null && folder.startsWith(top); folder = folder.getParent()) {
                Path candidate = folder.resolve(NODE_MODULES).resolve(name);
                // A folder named node_modules is skipped, and a candidate counts only with a
                // package.json. E.g. from node_modules/a, the name b is tried at
                // node_modules/a/node_modules/b, then node_modules is skipped, then node_modules/b
                // is tried.
                if (!folder.endsWith(NODE_MODULES) && Files.isRegularFile(candidate.resolve(PACKAGE_JSON))) {
                    result.add((relative ? top.relativize(candidate) : candidate).toString());
                    // Only the nearest installed copy is taken; a name installed nowhere on the
                    // way adds nothing.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A node shaped as the lock file collector shapes one, with the package.json as its system
     * path.
     */
    public static DependencyInfo createDependencyInfo(NpmPackageJson packageJson, File packageJsonFile) {
        String name = packageJson.getName();
        String version = packageJson.getVersion();
        // E.g. lodash at 4.17.21 gives lodash-4.17.21.tgz as both artifact id and file name, with
        // the name as group id.
        String artifactId = MessageFormat.format("{0}-{1}.tgz", name, version);
        DependencyInfo dependency = new DependencyInfo(name, artifactId, version);
        dependency.setFilename(artifactId);
        dependency.setDependencyType(DependencyType.NPM);
        dependency.setSystemPath(packageJsonFile.getPath());
        // The additional SHA-1 uses the lowercased name and version, so both must be non-null
        // here.
        dependency.setAdditionalSha1(DependencyInfoUtils.calculateAdditionalSha1(name.toLowerCase(), version.toLowerCase(), DependencyType.NPM));
        return dependency;
    }

    /**
     * Queues the download of each dependency's resolved tarball, then runs the queue.
     */
    public static void enrichSha1Npm7(Map<String, DependencyInfo> dependencies, Map<String, String> keyToResolved, JsDownloader downloader) {
        for (Map.Entry<String, DependencyInfo> entry : dependencies.entrySet()) {
            // Nodes with no resolved URL for their key are not queued and keep their SHA-1.
            String resolved = keyToResolved.get(entry.getKey());
            if (StringUtils.isNotBlank(resolved)) {
                DependencyInfo dependency = entry.getValue();
                // A minimal package.json carries only what the download needs: name, version and
                // the resolved URL.
                NpmPackageJson packageJson = new NpmPackageJson();
                packageJson.setName(dependency.getGroupId());
                packageJson.setVersion(dependency.getVersion());
                packageJson.setResolved(resolved);
                downloader.addToSha1ThreadsCollection(dependency, packageJson);
            }
        }
        // Blocks until the queued downloads finish or the downloader's wait runs out.
        downloader.runSha1ThreadCollection();
    }

    public static void removeDeduped(Collection<DependencyInfo> dependencies) {
        // Deduped nodes are removed at each level before the survivors' children are visited, so a
        // removed node's whole subtree goes with it.
        dependencies.removeIf(DependencyInfo::isDeduped);
        dependencies.forEach(dependency -> removeDeduped(dependency.getChildren()));
    }

    public static Map<AgentProjectInfo, Path> createProject(List<DependencyInfo> dependencies, File packageJson) {
        AgentProjectInfo project = new AgentProjectInfo();
        project.getDependencies().addAll(dependencies);
        // singletonMap is immutable, so callers must copy it before adding more projects; the
        // project key is compared by identity.
        return Collections.singletonMap(project, packageJson.toPath());
    }
}
