/*
 * Gathers extra dependencies from an external-dependency analysis run over the folder of a
 * package.json, which reports global module names and local module folders. Global names are
 * looked up under the npm global prefix printed by `npm config get prefix`. Their package.json
 * files are then walked breadth-first through their children into a deduplicated tree. Each other
 * local module folder is scanned for package.json files outside node_modules, and each one is
 * handed to NpmFsCollector. collect runs these steps and concatenates the global result with every
 * local result.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.agent.dependency.resolver.js.npm.dto.NpmPackageJson;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.Constants;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

import lorlerix.analysis.vulnerabilities.ExternalDependencyExecutor;
import lorlerix.via.api.vulnerability.ExternalDependencyResult;

public class NpmAdditionalDependencies {
    private static final Logger logger = LoggerFactory.getLogger(NpmAdditionalDependencies.class);

    /**
     * Together with "config" these form `npm config get prefix`, which prints npm's global install
     * prefix.
     */
    private static final String GET_ARGUMENT = "get";
    private static final String PREFIX_ARGUMENT = "prefix";

    private final NpmFsCollector npmFsCollector;

    /**
     * The same property keys as NpmFsCollector's constructor must be present as Booleans.
     */
    public NpmAdditionalDependencies(Map<String, Object> properties){
        this.npmFsCollector = new NpmFsCollector(properties, JsDownloader.getInstance());
    }

    /**
     * Every global package found becomes a direct dependency, keyed by its folder path; child
     * links are resolved against the global prefix, and the children's own dependencies in turn.
     */
    public Collection<DependencyInfo> resolveGlobalPackages(ExternalDependencyResult modules) {
        logger.debug("resolveGlobalPackages - START, modules size: {}", modules.getGlobalModules().size());

        List<DependencyInfo> dependencies = new LinkedList<>();
        Map<String, DependencyInfo> depInfos = new HashMap<>();
        Map<String, Set<String>> dep2Children = new HashMap<>();
        Set<String> directs = new HashSet<>();

        // Null when the command prints nothing. extractGlobalJsons then returns an empty list, and
        // the method returns the empty result.
        String globalDir = getNpmGlobalFolder();
        List<File> globalPackageJsons = extractGlobalJsons( modules, globalDir);

        if (globalPackageJsons.isEmpty()){
            logger.debug("resolveGlobalPackages - END, didn't find any global package.json files");
            return dependencies;
        }

        // The required packages first, then each child's package.json in turn, each path once.
        Queue<File> packageJsons = new LinkedList<>(globalPackageJsons);
        while (!packageJsons.isEmpty()) {
            File file = packageJsons.poll();
            String depPath = file.getParent();
            // A folder already recorded is not parsed again (pj stays null). A package reached
            // through several parents is therefore expanded once, and dependency cycles end.
            NpmPackageJson pj = depInfos.containsKey(depPath) ? null : JsUtils.parsePackageJson(file);
            if (pj != null && pj.isValid()) {
                Set<String> childrenPaths = JsUtils.findChildrenPaths(globalDir, pj, depPath);
                DependencyInfo di = JsUtils.createDependencyInfo(pj, file);

                depInfos.put(depPath, di);
                // Only files in the initial global list are marked direct; packages reached solely
                // as children stay nested under their parents.
                if (globalPackageJsons.contains(file)) {
                    directs.add(depPath);
                }
                dep2Children.put(depPath, childrenPaths);
                childrenPaths.forEach(childPath -> packageJsons.add(new File(childPath, "package.json")));
            }
        }

        dependencies.addAll(DependencyInfoUtils.buildHierarchyTreeDeduped(directs, dep2Children, depInfos));
        logger.debug("resolveGlobalPackages - END, found {} direct dependencies", dependencies.size());
        return dependencies;
    }

    /**
     * Skips the module folder whose path string equals the package.json's own folder and scans
     * every other local module folder for package.json files, excluding node_modules matches. Each
     * result joins the module folder with the relative path that the scanner reports.
     */
    public List<File> extractLocalJsons(File packageJsonFile, ExternalDependencyResult result) {
        List<File> localPackageJsons = new LinkedList<>();
        result.getLocalModules().forEach(module -> {
            if (!packageJsonFile.getParent().equals(module)) {
                FilesScanner fs = new FilesScanner();

                String[] directoryContent = fs.getDirectoryContent(module, new String[]{"package.json"}, new String[]{Constants.NODE_MODULES_PATTERN}, false, false, false);
                for (String packageJsonPath : directoryContent) {
                    localPackageJsons.add(new File(module, packageJsonPath));
                }
            }
        });
        return localPackageJsons;
    }

    /**
     * The returned result supplies both the global module names used by resolveGlobalPackages and
     * the local module folders used by extractLocalJsons.
     */
    public ExternalDependencyResult getAnalysisModules(File packageJson) {
        ExternalDependencyExecutor analysis = new ExternalDependencyExecutor(packageJson.getParentFile().getPath(), "node_modules", ".js", logger);
        return analysis.getExternalDependencies();
    }

    /**
     * Global dependencies come first, followed by each local package.json's tree in scan order. A
     * local folder without node_modules makes NpmFsCollector return null, so that file adds
     * nothing.
     */
    public List<DependencyInfo> collect(File packageJsonFile) {
        logger.debug("npm.resolveAdditionalDependencies=true, trying to resolve additional dependencies");
        ExternalDependencyResult modules = getAnalysisModules(packageJsonFile);
        List<DependencyInfo> dependencies = new LinkedList<>(resolveGlobalPackages(modules));
        List<File> localPackageJsons = extractLocalJsons(packageJsonFile, modules);
        if (!localPackageJsons.isEmpty()) {
            for (File localJson : localPackageJsons) {
                List<DependencyInfo> fbDeps = npmFsCollector.collectDependencies(localJson.getAbsolutePath(), localJson.getParent());
                if (fbDeps != null) {
                    dependencies.addAll(fbDeps);
                }
            }
        }
        return dependencies;
    }

    /* --- Private methods --- */

    private String[] getGlobalPathCommand() {
        return new String[]{JsUtils.NPM_COMMAND, "config", GET_ARGUMENT, PREFIX_ARGUMENT};
    }

    /**
     * Runs from the current working directory and takes the first output line as the prefix; for
     * example, output "/usr/local" gives "/usr/local". The execute result is not checked, so only
     * empty output yields null.
     */
    private String getNpmGlobalFolder() {
        String globalPath = null;
        Command cmd = new Command(".", getGlobalPathCommand());
        cmd.execute();
        List<String> lines = cmd.getOutputLines();
        if (lines.isEmpty()) {
            logger.debug("Couldn't find npm global path");
        } else {
            globalPath = lines.get(0);
        }
        return globalPath;
    }

    private List<File> extractGlobalJsons(ExternalDependencyResult result, String globalPathDir){
        List<File> globalPackageJsons = new LinkedList<>();
        // A null or blank prefix yields an empty list, since no global path can be built.
        if(StringUtils.isNotBlank(globalPathDir)){
            logger.debug("Found global path: {}", globalPathDir);
            result.getGlobalModules().forEach(globalDep -> {
                // Global modules are looked up as <prefix>/node_modules/<name>/package.json on
                // Windows and <prefix>/lib/node_modules/<name>/package.json elsewhere; names with
                // no such file are skipped.
                File file = (OsUtils.isWindows() ? Paths.get(globalPathDir, "node_modules", globalDep, "package.json")
                        : Paths.get(globalPathDir, "lib", "node_modules", globalDep, "package.json")).toFile();
                if(file.exists()){
                    globalPackageJsons.add(file);
                }
            });
        }
        return globalPackageJsons;
    }
}
