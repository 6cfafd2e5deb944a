/*
 * Wraps a single InvocationTypeResolver. configure sets its version map and extension module set
 * and returns that same resolver, so each call reconfigures the object earlier callers already
 * hold.
 */
package via;

import java.util.Map;
import java.util.Set;

public final class ModuleTypeProvider extends BaseProvider {
    private InvocationTypeResolver resolver;

    public ModuleTypeProvider(ResolverContext context, ResolverSettings settings) {
        super();
        resolver = new InvocationTypeResolver(context, settings);
    }

    public final ModuleResolverResult configure(final Map<String, Integer> versions, final Set<String> extensionModules) {
        resolver.versions = versions;
        resolver.extensionModules = extensionModules;
        return resolver;
    }
}
