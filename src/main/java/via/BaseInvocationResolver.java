/*
 * Base for ModuleResolverResult implementations: resolve passes each vertex and file straight to
 * the subclass's getInvocationType, which can use the context and settings given at construction.
 */
package via;

import java.io.File;
import java.util.Map;

import org.lorlerix.agent.via.api.InvocationType;

public abstract class BaseInvocationResolver implements ModuleResolverResult {

    protected final ResolverContext context;
    protected final ResolverSettings settings;
    Map<String, Integer> versions;

    public BaseInvocationResolver(ResolverContext context, ResolverSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    protected abstract InvocationType getInvocationType(DependencyVertex vertex, File file);

    @Override
    public InvocationType resolve(DependencyVertex vertex, File file) {
        return getInvocationType(vertex, file);
    }
}
