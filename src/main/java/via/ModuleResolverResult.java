package via;

import java.io.File;

import org.lorlerix.agent.via.api.InvocationType;

/**
 * Tells whose code a file is.
 */
public interface ModuleResolverResult {

    /**
     * Takes a graph vertex together with a file, and BaseInvocationResolver forwards both
     * unchanged.
     */
    InvocationType resolve(DependencyVertex vertex, File file);
}
