/*
 * Resolves npm dependencies for Yarn projects by reading each project's yarn.lock, falling back to
 * the file-system collector when that yields nothing. collect optionally runs a yarn install
 * pre-step, then for every main package.json that has a sibling yarn.lock calls
 * collectDependencies. That method fills two maps that the helper methods share and mutate:
 * flatDeps (key to DependencyInfo) and dep2children (key to child keys). It fills them through
 * either the Yarn Berry collector or the classic lock parser plus workspace entries, then builds a
 * deduplicated tree rooted at the direct keys. Classic trees then get node_modules system paths,
 * and duplicates can optionally be pruned across the whole tree.
 */
package org.lorlerix.agent.dependency.resolver.js.yarn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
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
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.AbstractJsCollector;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnDescriptor;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockFile;
import org.lorlerix.agent.dependency.resolver.js.yarn.dto.YarnLockSection;
import org.lorlerix.agent.dependency.resolver.js.yarnberry.YarnBerryCollector;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.logger.LoggerFactory;

public class YarnLockCollector extends AbstractJsCollector {

    private final Logger logger = LoggerFactory.getLogger(YarnLockCollector.class);
    /**
     * Read once in the constructor; the cast unboxes the property value, so
     * "npm.yarn.frozenLockfile" must be present as a Boolean or construction throws.
     */
    private final boolean frozenLockfile;
    private static final String YARN_FROZEN_LOCKFILE = "--frozen-lockfile";

    public YarnLockCollector(Map<String,Object> properties) {
        super(properties);
        frozenLockfile = (boolean)properties.get("npm.yarn.frozenLockfile");
    }

    /**
     * Keys for the direct dependencies come from package.json ranges, and lock entries are keyed
     * by name and requested range as well, so the tree builder can join directs to lock entries
     * and parents to children.
     */
    public List<DependencyInfo> collectDependencies(String topFolder, String packageJson) {
        Map<String, Set<String>> dep2children = new HashMap<>();
        Map<String, DependencyInfo> flatDeps = new HashMap<>();
        logger.debug("collecting yarn dependencies");
        File jsonFile = new File(packageJson);
        NpmPackageJson jsonObj = JsUtils.parsePackageJson(jsonFile);
        Map<String, String> directDeps =  JsUtils.extractJsonDependencies(jsonObj, includeDevDependencies);
        Path yarnLockPath = Paths.get(topFolder, "yarn.lock");
        List<String> lines = FilesUtils.readFileAsList(yarnLockPath.toString());
        Set<String> directs = JsUtils.generateKeys(directDeps);
        Set<String> wsPkgJsons = JsUtils.getWorkspacesFromPackageJson(jsonFile, jsonObj);
        // A Yarn Berry lock file contains a metadata section
        boolean isYarnBerry = lines.stream().anyMatch(line -> line.trim().startsWith("__metadata"));
        // The Berry collector fills the same dep2children and flatDeps maps and may add to
        // directs, so the tree-building steps after the branch are shared by both lock formats.
        if(isYarnBerry) {
            Map<String, String> resolutions = jsonObj.getResolutions();
            YarnBerryCollector yarnBerryCollector = new YarnBerryCollector(includeDevDependencies);
            yarnBerryCollector.collectDependencies(topFolder, wsPkgJsons, yarnLockPath.toFile(), directs, dep2children, flatDeps, resolutions);
        }
        else {
            // Workspace entries go in first and also add each workspace package to directs. A
            // classic lock entry with the same key then overwrites the workspace entry, because it
            // is put into flatDeps later.
            enrichYarnWsDependencies(topFolder, dep2children, flatDeps, directs, wsPkgJsons);
            enrichYarnDependencies(dep2children, flatDeps, yarnLockPath, lines);
        }

        // Runs on the flat map before the tree is built, so each tree node that shares a flatDeps
        // entry with an optional key sees the flag.
        markDirectsAsOptional(flatDeps, jsonObj);
        Collection<DependencyInfo> deps = DependencyInfoUtils.buildHierarchyTreeDeduped(directs, dep2children, flatDeps);
        // System paths assume the classic node_modules layout, so Berry trees are left without
        // them.
        if ( ! isYarnBerry) {
            enrichSystemPath(deps, topFolder);
        }
        List<DependencyInfo> result = new LinkedList<>(deps);
        // One found set is shared by the whole traversal, so a name and version pair survives only
        // at its first position in the tree.
        if(removeDuplicates) {
            Set<String> found = new HashSet<>();
            removeDuplicateDependencies(result, found);
        }
        return result;
    }

    /**
     * Each direct dependency is looked up at folder/node_modules/<name>/package.json. Each child
     * starts its search from the nested path under its parent, the deepest place a package can be
     * installed.
     */
    private void enrichSystemPath(Collection<DependencyInfo> deps, String folder) {

        for (DependencyInfo directDep: deps) {
            Path path = Paths.get(folder,"node_modules", directDep.getGroupId(), "package.json");
            if (Files.exists(path))
                directDep.setSystemPath(path.toString());
            for (DependencyInfo child: directDep.getChildren()) {
                String treePath = Paths.get("node_modules", directDep.getGroupId(), "node_modules", child.getGroupId()).toString();
                enrichSystemPathChild(treePath, child, folder);
            }
        }
    }

    private void enrichSystemPathChild(String treePath, DependencyInfo current, String folder) {
        // Walks outward the way Node resolves packages. For treePath node_modules/a/node_modules/b
        // it checks folder/node_modules/a/node_modules/b/package.json first, then
        // folder/node_modules/b/package.json. Then shiftLeft returns "" and the loop ends, leaving
        // the system path unset if neither file exists.
        for (String path = treePath; StringUtils.isNotBlank(path); path = shiftLeft(path)) {
            Path actualPath = Paths.get(folder,path, "package.json");
            if (Files.exists(actualPath)) {
                current.setSystemPath(actualPath.toString());
                break;
            }
        }

        // update path for children
        for (DependencyInfo child : current.getChildren()) {
            // Built from treePath rather than from the folder where the package was found, so the
            // next level always starts at the deepest nested candidate.
            String childTreePath = Paths.get(treePath, "node_modules", child.getGroupId()).toString();
            enrichSystemPathChild(childTreePath, child, folder);
        }
    }
    /**
     * Drops the leading "node_modules" and its separator, then cuts up to the next "node_modules".
     * Example: "node_modules/a/node_modules/b" becomes "node_modules/b", which becomes "" because
     * "b" contains no further "node_modules". Paths shorter than "node_modules" plus one character
     * give "" at once.
     */
    private String shiftLeft(String path) {

        if (path.length() < "node_modules".length() + 1)
            return "";
        String stack = Paths.get(path.substring("node_modules".length() + 1)).toString();
        int i = stack.indexOf("node_modules");
        if (i > -1)
            return stack.substring(i);
        return "";
    }

    /**
     * Every workspace package.json becomes a root keyed by its own name and version, and its
     * declared dependencies become its children. Its dependency file points at the top folder's
     * package.json.
     */
    private void enrichYarnWsDependencies(String topFolder, Map<String, Set<String>> dep2children,
                                           Map<String, DependencyInfo> flatDeps, Set<String> directs, Set<String> workspacePackageJsons) {
        for (String workspacePackageJson : workspacePackageJsons) {
            NpmPackageJson npmPackageJson;
            File workspaceJsonFile = new File(workspacePackageJson);
            npmPackageJson = JsUtils.parsePackageJson(workspaceJsonFile);
            String name = npmPackageJson.getName();
            String version = npmPackageJson.getVersion();
            directs.add(JsUtils.genKey(name, version));
            DependencyInfo workspaceDepInfo = createDependency(topFolder, version, name);
            flatDeps.put(JsUtils.genKey(name, version), workspaceDepInfo);
            Map<String, String> workspaceDependencies = JsUtils.extractJsonDependencies(npmPackageJson, includeDevDependencies);
            dep2children.put(JsUtils.genKey(name, version), JsUtils.generateKeys(workspaceDependencies));
        }
    }

    private void enrichYarnDependencies(Map<String, Set<String>> dep2children, Map<String, DependencyInfo> flatDeps,
                                         Path yarnLockPath, List<String> lines) {
        logger.debug("YarnLockCollector - enrichYarnDependencies - START - {}", yarnLockPath);
        YarnLockParser yarnLockParser = new YarnLockParser();
        YarnLockFile yarnLockFile = yarnLockParser.parse(lines);
        yarnLockFile.setDependencyFile(yarnLockPath.toString());
        // A single section without a version rejects the whole lock file. Only the workspace
        // entries added earlier then remain in the maps.
        if (isCorruptedYarnLock(yarnLockFile)) return;

        Map<YarnDescriptor, YarnLockSection> yarnParsed = yarnLockFile.getDependencies();
        for (Map.Entry<YarnDescriptor, YarnLockSection> entry : yarnParsed.entrySet()) {
            YarnDescriptor desc = entry.getKey();
            YarnLockSection sec = entry.getValue();
            // Keyed by the requested range, not the resolved version. Two descriptors such as
            // a@^1.0.0 and a@~1.2.0 that resolve to the same section therefore get separate map
            // entries with equal content.
            String depKey = JsUtils.genKey(desc.getName(), desc.getRange());
            // The section supplies the resolved version, while the descriptor supplies the name
            // and its optional flag.
            DependencyInfo dependency = createDependencyWithSha1(yarnLockPath.getParent().toString(), sec, desc);
            List<YarnDescriptor> deps = sec.getDependencies();
            Set<String> children = deps.stream().map(d -> JsUtils.genKey(d.getName(), d.getRange())).collect(Collectors.toSet());
            flatDeps.put(depKey, dependency);
            dep2children.put(depKey, children);
        }
        logger.debug("YarnLockCollector - enrichYarnDependencies - END");
    }

    private boolean isCorruptedYarnLock(YarnLockFile yarnLockFile) {
        boolean error = yarnLockFile.getDependencies().values().stream().anyMatch(sec -> sec.getVersion() == null);
        if(error) logger.warn("Skipping yarn resolution for: {} - Invalid Format", yarnLockFile.getDependencyFile());
        return error;
    }

    /**
     * Only flags entries whose key exactly equals a key generated from optionalDependencies. It
     * never clears a flag that was already set from the lock descriptor.
     */
    private void markDirectsAsOptional(Map<String, DependencyInfo> flatDeps, NpmPackageJson jsonObj) {
        if (jsonObj != null) {
            Map<String, String> optionals = jsonObj.getOptionalDependencies();
            Set<String> optionalKeys = JsUtils.generateKeys(optionals);
            for (Map.Entry<String, DependencyInfo> entry : flatDeps.entrySet()) {
                String key = entry.getKey();
                DependencyInfo dep = entry.getValue();
                if (optionalKeys.contains(key)) {
                    dep.setOptional(true);
                }
            }
        }
    }

    /**
     * Prunes one whole level before recursing, so siblings claim keys before their descendants.
     * Example: roots [a@1 with child b@1, b@1] keep the root b@1 and remove the nested one,
     * because the root level is processed first.
     */
    private void removeDuplicateDependencies(Collection<DependencyInfo> result, Set<String> found) {

        // removeIf edits the children collection in place, so the pruned tree is the same object
        // graph that the caller returns.
        result.removeIf(dependency -> {
            String key = JsUtils.genKey(dependency.getGroupId(), dependency.getVersion());
            if (!found.contains(key)) {
                found.add(key);
                return false;
            }
            return true;
        });

        for (DependencyInfo dep : result) {
            Collection<DependencyInfo> children = dep.getChildren();
            if (!children.isEmpty()) {
                removeDuplicateDependencies(children, found);
            }
        }
    }

    /**
     * The Sha1 is set only when the resolved URL ends in a 40-character fragment. Otherwise the
     * dependency keeps only the additional Sha1 computed from name and version.
     */
    private DependencyInfo createDependencyWithSha1(String topFolder, YarnLockSection yarnSection, YarnDescriptor desc) {
        DependencyInfo dependency = createDependency(topFolder, yarnSection.getVersion(), desc.getName());

        String resolved = yarnSection.getResolved();
        String sha1 = parseSha1FromResolved(resolved);
        if (sha1 != null)
            dependency.setSha1(sha1);
        dependency.setOptional(desc.isOptional());
        return dependency;
    }

    private DependencyInfo createDependency(String topFolder, String version, String name) {
        DependencyInfo dependency = new DependencyInfo();
        String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.NPM);

        // The artifact id and file name share the "name-version.tgz" form, for example
        // "lodash-4.17.21.tgz".
        dependency.setArtifactId(MessageFormat.format("{0}-{1}.tgz", name, version));
        dependency.setGroupId(name);
        dependency.setVersion(version);
        dependency.setAdditionalSha1(additionalSha1);
        dependency.setDependencyType(DependencyType.NPM);
        dependency.setDependencyFile(Paths.get(topFolder, "package.json").toString());
        dependency.setFilename(MessageFormat.format("{0}-{1}.tgz", name, version));
        return dependency;
    }

    /**
     * Takes the text after the last '#' only when it is exactly 40 characters long. Example: a URL
     * ending in "#" plus 40 hex characters yields those 40, while 39 characters, no '#', or a null
     * value yields null with a warning.
     */
    private String parseSha1FromResolved(String resolved) {
        String sha1 = null;
        if (resolved != null) {
            int indexOfHashtag = resolved.lastIndexOf('#');
            if (indexOfHashtag != -1) {
                int indexOfSha1Start = indexOfHashtag + 1;
                if ((resolved.length() - indexOfSha1Start) == 40) { // a hex sha1 is 40 characters long
                    sha1 = resolved.substring(indexOfSha1Start);
                }
            }
        }
        if (sha1 == null) {
            logger.warn("parseSha1FromResolved - failed to extract Sha1 from: {}", resolved);
        }
        return sha1;
    }

    @Override
    protected boolean runJsPreStep(String topFolder) {
        logger.debug("YarnLockCollector - runJsPreStep - Start, folder = {}", topFolder);

        boolean successful = false;
        try {
            // Runs yarn install in the project folder, adding the frozen-lockfile and
            // ignore-scripts flags when they are configured.
            Command cmd = new Command(topFolder, JsUtils.YARN_COMMAND, "install");
            if (this.frozenLockfile) cmd.addArgs(YARN_FROZEN_LOCKFILE);
            if(ignoreScripts) cmd.addArgs("--ignore-scripts");
            boolean success = cmd.execute();
            List<String> linesOfYarnInstall = cmd.getOutputLines();
            // A successful exit alone is not enough: some output line must also start with
            // "success". Any exception is logged at debug level and the method reports false.
            if (!linesOfYarnInstall.isEmpty() && success) {
                for (String line : linesOfYarnInstall) {
                    if (line.startsWith("success")) {
                        successful = true;
                        break;
                    }
                }
            }
        } catch (Exception e){
            logger.debug("YarnLockCollector - runJsPreStep - End, Failed", e);
        }
        return successful;

    }

    /**
     * Returns one project per package.json that produced dependencies, mapped to that project's
     * package.json path. Packages that fail both resolution methods are left out.
     */
    @Override
    public Map<AgentProjectInfo, Path> collect(Set<String> dependencyFiles, Logger quickModeLogger, boolean enabledImpactAnalysis) {
        logger.debug("YarnLockCollector - Start");
        Set<String> pkgJsons = extractMainPackageJsons(dependencyFiles);
        Map<AgentProjectInfo, Path> result = new HashMap<>();
        // A failed pre-step goes to the fail-error-level handler before any package is resolved.
        if(runPreStep) {
            boolean success = runPreSteps(pkgJsons);
            if (!success) {
                failErrorLevelHandler.handleFailErrorLevel("npm.runPreStep = true, but the pre-step failed", logger, "preStep", enabledImpactAnalysis);
            }
        }
        for(String packageJson: pkgJsons) {
            List<DependencyInfo> dependencies = null;
            logger.debug("Resolving file: {}", packageJson);
            File jsonFile = new File(packageJson);
            String parentFolder = jsonFile.getParent();
            Path yarnLockPath = Paths.get(parentFolder, "yarn.lock");
            if (Files.exists(yarnLockPath)) {
                logger.debug("Trying to collect dependencies via Parsing yarn.lock file");
                try {
                    // Exceptions are caught here so that one broken lock file cannot stop the
                    // loop. The dependencies stay null, which triggers the fallback below.
                    dependencies = collectDependencies(parentFolder, packageJson);
                } catch (Exception e) {
                    quickModeLogger.warn("Errors occurred during Yarn resolution");
                    logger.debug("Failed to run Yarn resolution", e);
                }
            } else {
                logger.debug("Couldn't find yarn.lock in {}", parentFolder);
            }
            // The fallback also runs when lock parsing succeeded but produced an empty list. A
            // null result from the file-system collector skips this package entirely.
            if(dependencies == null || dependencies.isEmpty()) {
                logger.debug("Trying to resolve dependencies using file system resolution");
                dependencies = npmFsCollector.collectDependencies(jsonFile.getAbsolutePath(), parentFolder);
                if (dependencies == null) {
                    logger.debug("npm file system resolution failed for {}", jsonFile.getPath());
                    continue;
                }
            }
            AgentProjectInfo projectInfo = new AgentProjectInfo();
            projectInfo.getDependencies().addAll(dependencies);
            result.put(projectInfo, Paths.get(parentFolder, "package.json"));
        }
        // Warns only when no package produced any project at all.
        if(result.size() == 0) {
            quickModeLogger.warn("Errors occurred during yarn resolution");
        }
        logger.debug("YarnLockCollector - End");
        return result;
    }
}
