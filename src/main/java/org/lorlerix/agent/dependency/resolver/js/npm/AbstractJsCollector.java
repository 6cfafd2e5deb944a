/*
 * Shared base for npm collectors that reads the npm flags from a property map and builds an
 * NpmFsCollector from the same map. Subclasses supply collect. extractMainPackageJsons narrows the
 * dependency files to the package.json paths that JsUtils does not flag as workspace files.
 * runPreSteps runs `npm install` in the folder of each such file and reports whether every install
 * succeeded.
 */
package org.lorlerix.agent.dependency.resolver.js.npm;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.dependency.resolver.js.JsDownloader;
import org.lorlerix.agent.dependency.resolver.js.JsUtils;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

public abstract class AbstractJsCollector {
    private static final Logger logger = LoggerFactory.getLogger(AbstractJsCollector.class);

    protected boolean ignoreScripts;

    protected final NpmFsCollector npmFsCollector;

    protected final boolean includeDevDependencies;
    protected final boolean runPreStep;
    protected boolean removeDuplicates;
    protected final FailErrorLevelHandler failErrorLevelHandler;
    protected final boolean enableImpactAnalysis;

    /**
     * Each key read here must be present and hold a Boolean. A missing key unboxes null and throws
     * NullPointerException, and a value of another type throws ClassCastException.
     */
    protected AbstractJsCollector(Map<String, Object> properties){
        this.includeDevDependencies = (boolean) properties.get("npm.includeDevDependencies");
        this.removeDuplicates = (boolean) properties.get("npm.removeDuplicateDependencies");
        this.ignoreScripts = (boolean) properties.get("npm.ignoreScripts");
        this.runPreStep = (boolean) properties.get("npm.runPreStep");
        this.enableImpactAnalysis = (boolean)properties.get("enableImpactAnalysis");
        this.npmFsCollector = new NpmFsCollector(properties, JsDownloader.getInstance());
        this.failErrorLevelHandler = FailErrorLevelHandler.getInstance();
    }

    public abstract Map<AgentProjectInfo, Path> collect(Set<String> dependencyFiles, Logger quickModeLogger, boolean enabledImpactAnalysis);

    /**
     * Stops at the first folder whose install fails and returns false, so later folders are not
     * installed. An empty set returns true.
     */
    protected boolean runPreSteps(Set<String> mainPackageJsons) {
        logger.info("JsCollector - runPreSteps, Start");
        for (String json : mainPackageJsons) {
            File packageJsonFile = new File(json);
            boolean success = runJsPreStep(packageJsonFile.getParent());
            if (!success) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the dependency files minus those that JsUtils identifies as npm workspace files;
     * what counts as a workspace file is decided in JsUtils.
     */
    protected Set<String> extractMainPackageJsons(Set<String> dependencyFiles) {
        Set<String> workspaces = JsUtils.filterNpmWorkspaceBomFiles(dependencyFiles);
        return JsUtils.removeWorkspaces(dependencyFiles, workspaces);
    }

    protected boolean runJsPreStep(String folder) {
        logger.info("Running pre-step on folder: {}", folder);
        // Runs `npm install` in the package folder. With npm.ignoreScripts set, --ignore-scripts
        // is added so package lifecycle scripts do not run.
        Command cmd = new Command(folder, JsUtils.NPM_COMMAND, "install");
        if (ignoreScripts) {
            cmd.addArgs("--ignore-scripts");
        }
        // Output is not kept; the caller only gets the success flag from execute.
        cmd.setSaveOutput(false);
        return cmd.execute();
    }
}
