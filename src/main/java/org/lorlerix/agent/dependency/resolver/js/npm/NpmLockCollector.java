/*
 * Turns npm package.json files into per-file dependency-tree projects. Each file is resolved from
 * its sibling package-lock.json first, then by a node_modules scan, and additional dependencies
 * can optionally be appended. A parsed lock file is first annotated with names, parent links and
 * "node_modules/..." relative paths. Those paths key three structures (the direct set, the
 * parent-to-children map and the DependencyInfo map), which DependencyInfoUtils joins into a
 * deduplicated tree. Children are resolved as Node does: in a package's own nested dependencies,
 * then up through its ancestors. For lockfile version 2, each tree node is matched back to its
 * "packages" entry through its installed package.json path and queued on the downloader for SHA-1
 * work.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmLockJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.PackageLockDependency;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.PackageLockWorkspace;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Relies on inherited settings (runPreStep, ignoreScripts, removeDuplicates,
 * includeDevDependencies, enableImpactAnalysis) and on the inherited npmFsCollector, which serves
 * as the node_modules fallback.
 */
public class NpmLockCollector extends AbstractJsCollector {

    private static final Logger logger = LoggerFactory.getLogger(NpmLockCollector.class);

    public static final String POSTINSTALL = "postinstall";
    public static final String FILE_PROTOCOL = "file:";

    /**
     * Separator-wrapped segment, for example "/node_modules/" on Unix or "\node_modules\" on
     * Windows, used to find where the lock-relative part of an installed package.json path begins.
     */
    public static final String NODE_IN_PATH = OsUtils.SYS_FILE_SEPARATOR + "node_modules" + OsUtils.SYS_FILE_SEPARATOR;

    private final JsDownloader downloader;
    private final boolean resolveAdditionalDeps;
    private final NpmAdditionalDependencies npmAdditionalDeps;

    public NpmLockCollector(Map<String, Object> properties, JsDownloader downloader) {
        super(properties);
        // The property must be present as a Boolean; a missing value makes the unboxing throw a
        // NullPointerException, so construction fails.
        this.resolveAdditionalDeps = (Boolean) properties.get("npm.resolveAdditionalDependencies");
        this.npmAdditionalDeps = new NpmAdditionalDependencies(properties);
        this.downloader = downloader;
    }

    @Override
    public Map<AgentProjectInfo, Path> collect(Set<String> dependencyFiles, Logger quickModeLogger, boolean enabledImpactAnalysis) {
        // Delegates with quick mode off, so the inherited ignoreScripts setting is left as
        // configured.
        return collect(dependencyFiles, quickModeLogger, enabledImpactAnalysis, false);
    }

    /**
     * Collects dependencies from list of package.json files from NPM package manager.
     *
     * @param dependencyFiles        The package.json files whose parent dirs may contain a package-lock.json file
     * @param quickModeLogger        logger for user-facing resolution errors and warnings
     * @param isEnabledImpactAnalysis whether impact analysis is enabled
     * @param isQuickMode whether quick mode is enabled
     * @return Mapping of the created projects to their package.json paths
     */

    public Map<AgentProjectInfo, Path> collect(Set<String> dependencyFiles, Logger quickModeLogger, boolean isEnabledImpactAnalysis, boolean isQuickMode) {
        logger.debug("JSDependencyResolver - lockFileResolution - Start");
        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        Set<String> mainPackageJsons = extractMainPackageJsons(dependencyFiles);

        // Pre-steps run once over the whole set before any file is resolved, so lock files they
        // produce are visible to the loop below.
        if (runPreStep) {
            boolean success = runPreSteps(mainPackageJsons);
            if (!success) {
                failErrorLevelHandler.handleFailErrorLevel("npm.runPreStep = true, but the pre-step failed", logger, "preStep", isEnabledImpactAnalysis);
            }
        }

        for (String packageJson : mainPackageJsons) {

            logger.debug("Resolving file: {}", packageJson);
            try {
                File jsonFile = new File(packageJson);

                // A null result means there is no lock file, or the lock file has no usable
                // dependencies, so the node_modules scan is tried next.
                List<DependencyInfo> dependencies = collectDependencies(packageJson, isQuickMode);
                if (dependencies == null) {
                    dependencies = npmFsCollector.collectDependencies(packageJson, jsonFile.getParent());
                }

                if (dependencies == null) {
                    logger.debug("npm node_modules file system resolution failed");
                    // The user-facing error is logged only when the lock file is absent; a lock
                    // file that exists but yields nothing produces just the debug line above.
                    if (!Files.exists(Paths.get(jsonFile.getParent(), "package-lock.json"))) {
                        quickModeLogger.error("package.json: {} identified without a corresponding lock file", packageJson);
                    }
                }

                // Additional dependencies can create a list even when both resolvers returned
                // null, so a project is still produced from them alone.
                if (resolveAdditionalDeps) {
                    List<DependencyInfo> dependencyInfos = npmAdditionalDeps.collect(jsonFile);
                    if (!dependencyInfos.isEmpty()) {
                        if (dependencies == null) {
                            dependencies = new LinkedList<>();
                        }
                        dependencies.addAll(dependencyInfos);
                    }
                }

                // Still null means nothing was found by any route, and no project is created for
                // this package.json.
                if (dependencies == null) {
                    continue;
                }

                downloader.enrichSha1(dependencies);

                projects.putAll(JsUtils.createProject(dependencies, jsonFile));
            } catch (Exception e) {
                quickModeLogger.warn("Errors occurred during NPM resolution");
                logger.debug("Failed to run NPM resolution", e);
            }
        }

        logger.debug("JSDependencyResolver - lockFileResolution - End");
        return projects;
    }

    /**
     * Collects npm dependencies.
     *
     * @param packageJson The package.json file corresponding to the package-lock.json
     * @param quickMode flag for quick mode use
     * @return The list of dependencies found
     */
    public List<DependencyInfo> collectDependencies(String packageJson, boolean quickMode) {
        logger.debug("NpmLockCollector - collectDependencies - Start, file:{}", packageJson);

        // in quick mode, scripts are always run regardless of the user's ignoreScripts flag
        if (quickMode) {
            // The field is not restored afterwards, so later calls on this same collector also run
            // scripts.
            ignoreScripts = false;
        }

        String packageJsonParent = Paths.get(packageJson).getParent().toString();
        File packageLock = new File(packageJsonParent, "package-lock.json");

        // Returning null rather than an empty list tells the caller to fall back to the
        // node_modules scan.
        if (!packageLock.exists()) {
            logger.debug("No lockfile was found in {}, using npm resolver", packageJsonParent);

            logger.debug("resolveLockFile flag was true, but the package-lock.json file at {} wasn't found. " +
                    "scanning the package.json file with the use of the node_modules directory", packageJsonParent);
            logger.debug("In order to generate the package-lock.json file and for better results, please run pre-step or run 'npm install' manually");
            return null;
        }

        // Null means the lock file could not be parsed or has no dependencies; an empty list is
        // still returned as a success.
        List<DependencyInfo> packageLockDeps = extractDependencies(packageLock, new File(packageJson));

        if (packageLockDeps == null) {
            logger.debug("NpmLockCollector - collectDependencies - End - failed");
            return null;
        }
        if (packageLockDeps.isEmpty()) {
            logger.debug("no dependencies were identified at package.json file found at {}", packageJson);
        }

        logger.debug("NpmLockCollector - collectDependencies - End");
        return packageLockDeps;
    }

    private List<DependencyInfo> extractDependencies(File packageLock, File packageJson) {
        String fileDirectory = packageJson.getParentFile().getAbsolutePath();
        logger.debug("parsing the package-lock.json file, found at {}", fileDirectory);

        // The postinstall script runs before the lock file is read, so anything it installs or
        // rewrites is already in place.
        if (!ignoreScripts) {
            runPostInstallScripts(packageJson, fileDirectory);
        }

        NpmLockJson lockJson = parsePackageLockFile(packageLock);
        // An absent or empty top-level "dependencies" map yields null, which sends the caller to
        // the fallback scan.
        if (lockJson == null || lockJson.getDependencies() == null || lockJson.getDependencies().isEmpty()) {
            return null;
        }
        // Must come before the next three calls: they key everything by the relative paths set
        // here, and child lookup walks the parent links set here.
        enrichParsedLock(lockJson);
        Set<String> directs = extractDirectModules(packageJson, lockJson);
        Map<String, Set<String>> d2c = extractModulesToChildModules(lockJson);
        Map<String, DependencyInfo> deps = buildAllDependencies(lockJson, packageJson.getAbsolutePath());
        // Directs, the parent-to-children map and the info map share the same relative-path keys,
        // which is how the tree builder joins them.
        List<DependencyInfo> tree = new ArrayList<>(DependencyInfoUtils.buildHierarchyTreeDeduped(directs, d2c, deps));

        // With impact analysis on, deduped nodes are kept even when duplicate removal is
        // requested.
        if (removeDuplicates && !enableImpactAnalysis) {
            JsUtils.removeDeduped(tree);
        }

        // Only version 2 lock files have the "packages" section that this enrichment reads.
        if (isLockfileVersion2(lockJson)) {
            enrichSha1LockFile(tree, lockJson);
        }

        return tree;
    }

    /**
     * Queues every tree node first, then runs the queued SHA-1 jobs in one batch.
     */
    private void enrichSha1LockFile(Collection<DependencyInfo> dependencies, NpmLockJson lockJson) {
        enrichSha1Npm7Lock(dependencies, lockJson);
        downloader.runSha1ThreadCollection();
    }

    /*
         handle npm 7 lockfile for enrich sha1
         this method goes recursively over the whole dependency tree and for each dependency
         extracts the resolved field and version from the lockfile packages, and hands them to the downloader in order to fetch and digest the tgz file
    */
    public void enrichSha1Npm7Lock(Collection<DependencyInfo> dependenciesTree, NpmLockJson lockfile) {
        Map<String, PackageLockWorkspace> packages = lockfile.getPackages();

        for (DependencyInfo dep : dependenciesTree) {
            String systemPath = dep.getSystemPath();
            PackageLockWorkspace pkgInfo = extractPackageInfo(systemPath, packages);

            // pkgInfo is null when the node has no systemPath (its package.json was not installed)
            // or its derived key is not in "packages".
            if (pkgInfo != null) {
                NpmPackageJson pkg = new NpmPackageJson();
                pkg.setResolved(pkgInfo.getResolved());
                pkg.setName(dep.getGroupId());
                pkg.setVersion(pkgInfo.getVersion());
                downloader.addToSha1ThreadsCollection(dep, pkg);
            } else {
                logger.debug("Problem with resolved field of {}-{}", dep.getGroupId(), dep.getVersion());
            }

            //Recursively try to find package info to children
            Collection<DependencyInfo> children = dep.getChildren();
            if (!children.isEmpty()) {
                // Recurses into every level, so nested nodes are queued too and not just the
                // direct ones.
                enrichSha1Npm7Lock(children, lockfile);
            }

        }
    }

    /*
        helper method for enrichSha1Npm7Lock
    */
    private PackageLockWorkspace extractPackageInfo(String systemPath, Map<String, PackageLockWorkspace> packages) {
        // check for null
        if (systemPath == null) {
            return null;
        }

        // Example: "/proj/node_modules/a/node_modules/b/package.json" yields the key
        // "node_modules/a/node_modules/b", the form used by the lock file's "packages" map.
        if (systemPath.contains(NODE_IN_PATH) && systemPath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "package.json")) {
            // extract relative path from system path
            int i = systemPath.indexOf(NODE_IN_PATH) + 1;
            // Drops the separator and "package.json" (13 characters); in the example 48 minus 13
            // gives 35, and substring(6, 35) is the key. Backslashes are then turned into "/" to
            // match lock keys.
            int j = systemPath.length() - "package.json".length() - 1;
            String relativeNodePath = systemPath.substring(i, j).replace("\\", "/");

            // extract package info for this package
            return packages.get(relativeNodePath);
        }
        return null;
    }

    // Run Post install scripts
    private void runPostInstallScripts(File packageJson, String fileDirectory) {
        NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(packageJson);
        if (npmPackageJson != null && npmPackageJson.getScripts() != null) {
            Map<String, String> scriptsMap = npmPackageJson.getScripts();
            if (scriptsMap.containsKey(POSTINSTALL)) {
                // Runs "npm run postinstall" in the package.json directory, and only when that
                // script is declared.
                Command cmd = new Command(fileDirectory, JsUtils.NPM_COMMAND, "run", POSTINSTALL);
                cmd.execute();
            }
        }
    }

    private NpmLockJson parsePackageLockFile(File lockFile) {
        NpmLockJson jsonLockFile = FilesUtils.mapFileToClass(lockFile, NpmLockJson.class);
        if (jsonLockFile != null) {
            // Records the directory holding the lock file on the parsed object.
            jsonLockFile.setRootPath(lockFile.getParent());
        }
        return jsonLockFile;
    }

    private void enrichParsedLock(NpmLockJson npmLockJson) {
        // A synthetic root with a null relative path makes top-level entries get
        // "node_modules/<name>". It also becomes their lock-file parent, so upward lookups reach
        // the top-level map and stop after it.
        PackageLockDependency parent = new PackageLockDependency();
        parent.setDependencies(npmLockJson.getDependencies());
        parent.setRelativePath(null);
        enrichParsedLock(parent);
    }

    private void enrichParsedLock(PackageLockDependency parent) {
        final String fmt = "{0}/{1}/{2}";
        if (parent.getDependencies() == null) {
            return;
        }
        for (Map.Entry<String, PackageLockDependency> entry : parent.getDependencies().entrySet()) {
            String key = entry.getKey();
            PackageLockDependency child = entry.getValue();
            child.setName(key);
            child.setLockFileParent(parent);
            if (parent.getRelativePath() == null) {
                child.setRelativePath("node_modules/" + key);
            } else {
                // Nested entries extend their parent's path; for example, b under a becomes
                // "node_modules/a/node_modules/b".
                child.setRelativePath(MessageFormat.format(fmt, parent.getRelativePath(), "node_modules", key));
            }
            enrichParsedLock(child);
        }
    }

    /**
     * Add all workspaces as direct dependencies
     *
     * @param lockFile {@link NpmLockJson}
     * @return Set of workspaces as dependencies
     */
    private Set<String> addWorkspacesAsDirects(NpmLockJson lockFile) {
        Set<String> result = new HashSet<>();
        Map<String, PackageLockWorkspace> packages = lockFile.getPackages();

        // Link entries are the workspace symlinks; their resolved value is the key of the
        // workspace's own entry in "packages".
        Map<String, PackageLockWorkspace> workspaces = packages.entrySet().stream()
                .filter(workspaceLock -> workspaceLock.getValue().isLink())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        for (Map.Entry<String, PackageLockWorkspace> workspace : workspaces.entrySet()) {
            String resolved = workspace.getValue().getResolved();
            if (resolved != null) {
                // A link whose target has no entry of its own is skipped.
                PackageLockWorkspace packageLockWorkspace = packages.get(resolved);
                if (packageLockWorkspace != null) {
                    String name = extractName(workspace.getKey(), resolved, packageLockWorkspace.getName());
                    result.add(name);
                }
            }
        }
        return result;
    }

    private String extractName(String workspace, String resolved, String name) {
        if (name == null) {
            // Without a declared name, "node_modules/app" becomes "app" by dropping 13 characters;
            // any other key falls back to the last segment of resolved, for example "packages/app"
            // gives "app".
            if (workspace.startsWith("node_modules")) {
                // strip the leading "node_modules/"
                name = workspace.substring(13);
            } else {
                name = new File(resolved).getName();
            }
        }
        return name;
    }

    private boolean isLockfileVersion2(NpmLockJson lockFile) {
        Integer lockfileVersion = lockFile.getLockfileVersion();
        // Only exactly 2 counts; versions 1, 3 or a missing value give false.
        boolean result = lockfileVersion != null && lockfileVersion == 2;
        logger.debug("isLockfileVersion2: {}", result);
        return result;
    }

    private void updateDependencyInfo(DependencyInfo dep) {
        logger.debug("NpmLockCollector - updateDependencyInfo - START, {}", dep.getArtifactId());
        String sysPath = dep.getSystemPath();
        String name = dep.getGroupId();
        String depVer = dep.getVersion();

        // A version holding a path, URL or "file:" reference is not a real version, so the
        // installed package.json at the system path is read instead.
        if (depVer.contains("/") || depVer.trim().startsWith(FILE_PROTOCOL)) {
            depVer = "0.0.0"; // last resort, we failed to get the version
            NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(new File(sysPath));
            // The name and version are only replaced when that package.json has a non-blank value;
            // otherwise the version stays "0.0.0" and the lock name is kept.
            if (npmPackageJson != null && npmPackageJson.getVersion() != null) {
                if (StringUtils.isNotBlank(npmPackageJson.getName())) {
                    name = npmPackageJson.getName();
                }
                if (StringUtils.isNotBlank(npmPackageJson.getVersion())) {
                    depVer = npmPackageJson.getVersion();
                }
            }
            dep.setVersion(depVer);
            dep.setGroupId(name);
            // The artifact id is rebuilt so it matches the corrected name and version, for example
            // "mylib-1.2.0.tgz".
            dep.setArtifactId(MessageFormat.format("{0}-{1}.tgz", name, depVer));
        }
        logger.debug("NpmLockCollector - updateDependencyInfo - END, {}", dep.getArtifactId());
    }

    /**
     * Lookup a {@link PackageLockDependency}'s 'requires' (childs) in its own nested 'dependencies' in the lock file, then in its parents'.
     *
     * @param pkg {@link PackageLockDependency}
     * @return List of {@link PackageLockDependency} as children
     */
    private List<PackageLockDependency> lookupDependencies(PackageLockDependency pkg) {
        List<PackageLockDependency> result = new LinkedList<>();

        // Each required name is resolved to one lock entry; names that cannot be found anywhere up
        // the chain are silently dropped.
        for (String req : pkg.getRequires().keySet()) {
            PackageLockDependency dep = lookupDependency(pkg, req);
            if (dep != null) {
                result.add(dep);
            }
        }
        return result;
    }

    private PackageLockDependency lookupDependency(PackageLockDependency lookIn, String lookFor) {
        if (lookIn == null) {
            return null;
        }

        Map<String, PackageLockDependency> dependencies = lookIn.getDependencies();
        if (dependencies != null) {
            PackageLockDependency dep = dependencies.get(lookFor);
            if (dep != null) {
                return dep;
            }
        }
        // Moves one level up; the chain ends after the synthetic root, whose parent is null.
        return lookupDependency(lookIn.getLockFileParent(), lookFor);
    }

    /**
     * Collects the lock file relative paths of the direct dependencies declared in the package.json
     * (and of the workspaces, for lockfile version 2).
     *
     * @param packageJson Direct dependencies will be extracted from this package.json file.
     * @param lockJson    {@link NpmLockJson} the package-lock.json
     * @return {@code Set<String>} of relative paths of the direct dependencies
     */

    private Set<String> extractDirectModules(File packageJson, NpmLockJson lockJson) {
        Set<String> result = new LinkedHashSet<>();

        NpmPackageJson npmPackageJson = JsUtils.parsePackageJson(packageJson);
        // Dev dependencies are included only when includeDevDependencies is set.
        Set<String> directs = JsUtils.extractJsonDependencyNames(npmPackageJson, includeDevDependencies);
        if (isLockfileVersion2(lockJson)) {
            Set<String> workspaceDirects = addWorkspacesAsDirects(lockJson);
            directs.addAll(workspaceDirects);
        }
        Map<String, PackageLockDependency> allDependencies = lockJson.getDependencies();
        // Sorting gives the direct set (a LinkedHashSet) a stable alphabetical order.
        List<String> directDeps = directs.stream().sorted().collect(Collectors.toList());

        for (String dependencyName : directDeps) {
            // Directs are looked up only among top-level lock entries; names without a top-level
            // entry are left out of the tree's roots.
            PackageLockDependency lockDependency = allDependencies.get(dependencyName);
            if (lockDependency != null) {
                result.add(lockDependency.getRelativePath());
            }
        }
        return result;
    }

    /**
     * Return all modules with dependencies if any.
     *
     * @param lockJson {@link NpmLockJson}
     * @return Mapping between relative path (key) and its child relative paths (values) - module -> childModules
     */
    private Map<String, Set<String>> extractModulesToChildModules(NpmLockJson lockJson) {
        Map<String, Set<String>> result = new HashMap<>();
        lockJson.getDependencies().values().forEach(pld -> extractModulesToChildModules(pld, result));
        return result;
    }

    private void extractModulesToChildModules(PackageLockDependency pld, Map<String, Set<String>> mapping) {
        // Only entries with a non-empty "requires" get a mapping; an entry without requirements
        // returns here before its nested dependencies are visited.
        if (pld == null || pld.getRequires().isEmpty()) {
            return;
        }
        Set<String> childrenPaths = new HashSet<>();
        List<PackageLockDependency> children = lookupDependencies(pld);
        children.forEach(c -> childrenPaths.add(c.getRelativePath()));
        mapping.put(pld.getRelativePath(), childrenPaths);
        // Recurses into nested lock entries so deeper modules get their own child sets.
        pld.getDependencies().values().forEach(d -> extractModulesToChildModules(d, mapping));
    }

    /**
     * Create all {@link DependencyInfo} objects of all tree levels.
     *
     * @param lockJson {@link NpmLockJson}
     * @param bomFile absolute path to the file which is the root of the dependency graph
     * @return Mapping between relative path (key) and {@link DependencyInfo} (values)
     */
    private Map<String, DependencyInfo> buildAllDependencies(NpmLockJson lockJson, String bomFile) {
        Map<String, DependencyInfo> result = new HashMap<>();
        lockJson.getDependencies().values().forEach(pld -> buildAllDependencies(pld, bomFile, result));
        return result;
    }

    private void buildAllDependencies(PackageLockDependency pld, String bomFile, Map<String, DependencyInfo> mapping) {
        // A dev dependency is skipped together with its whole nested subtree when dev dependencies
        // are excluded.
        if (!includeDevDependencies && pld.getDev()) {
            return;
        }
        DependencyInfo di = buildDependencyInfo(pld, bomFile);
        // Keyed by relative path, so two copies of the same package at different depths stay
        // separate nodes.
        mapping.put(pld.getRelativePath(), di);
        pld.getDependencies().values().forEach(d -> buildAllDependencies(d, bomFile, mapping));
    }

    /**
     * Builds the {@link DependencyInfo} object of a lock file dependency, using its package.json under node_modules when present.
     *
     * @param pld         {@link PackageLockDependency} the dependency which the {@link DependencyInfo} will represent
     * @param packageJsonPath  the package.json path which defines this dependency
     * @return the created DependencyInfo object
     */
    private DependencyInfo buildDependencyInfo(PackageLockDependency pld, String packageJsonPath) {
        String name = pld.getName();
        String version = pld.getVersion();
        // For example, name "lodash" and version "4.17.21" give "lodash-4.17.21.tgz".
        String artifactId = MessageFormat.format("{0}-{1}.tgz", name, version);
        DependencyInfo di = new DependencyInfo(name, artifactId, version);
        di.setDependencyFile(packageJsonPath);
        di.setDependencyType(DependencyType.NPM);
        di.setOptional(pld.isOptional());

        String bomDir = Paths.get(packageJsonPath).getParent().toString();
        // Builds the installed location, for example
        // "/proj/node_modules/a/node_modules/b/package.json", which later enrichment maps back to
        // a "packages" key.
        String sysPath = Paths.get(bomDir, pld.getRelativePath(), "package.json").toString();
        File f = new File(sysPath);
        // A missing installed package.json leaves systemPath unset, so version repair here and
        // lockfile-v2 SHA-1 lookup are both skipped for this node.
        if (!f.exists()) {
            logger.debug("Dependency {} file at {} wasn't found.", name, f.getAbsolutePath());
        } else {
            di.setSystemPath(sysPath);
            updateDependencyInfo(di);
            di.setFilename(di.getArtifactId());
        }

        // Derived from the lowercased, possibly corrected, name and version, and stored only when
        // non-blank.
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(di.getGroupId().toLowerCase(), di.getVersion().toLowerCase(), DependencyType.NPM);

        if (StringUtils.isNotBlank(additionalSha1)) {
            di.setAdditionalSha1(additionalSha1);
        }

        return di;
    }
}
