/*
 * Abstract base for the Python resolvers. Subclasses supply collection, detection of the package
 * manager, manifest names, bom patterns and recommendation handling. They share a fail-level
 * handler, an impact-analysis flag and a node_modules path filter.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.FailErrorLevelHandler;

/**
 * Common base of the Python dependency resolvers.
 */
public abstract class AbstractPythonDependencyResolver {

    private static final String NODE_MODULES = "node_modules";

    protected FailErrorLevelHandler failErrorLevelHandler = FailErrorLevelHandler.getInstance();
    protected boolean isImpactAnalysisEnabled;

    public abstract Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile);

    public abstract boolean isPackageManagerInstalled(String rootDirectory);

    public abstract Set<String> getPackageManagers();

    public abstract Collection<String> getManifestFiles();

    public abstract String getDependencyTypeName();

    public abstract String[] getDefaultBomPattern();

    public abstract void recommendationHandler(Set<String> filesSet, Map<String, Object> params);

    public abstract Collection<String> getRecommendationIncludes();

    public String[] getBomPattern() {
        // Subclasses can override this to replace the pattern; by default it is the default one.
        return getDefaultBomPattern();
    }

    /**
     * @return true when a folder of the path is node_modules, which the resolvers leave out
     */
    protected boolean isExcludedTargetFolder(String path) {
        // Backslashes become slashes first so that Windows paths match too. "a\node_modules\x" and
        // "node_modules/x" match, while "a/node_modules" (nothing after it) and
        // "my_node_modules/x" do not.
        return path.replace('\\', '/').matches("(.*/)?" + NODE_MODULES + "/.*");
    }
}
