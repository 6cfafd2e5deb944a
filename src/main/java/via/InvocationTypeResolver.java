/*
 * Classifies a dependency vertex by its path: framework paths first, then paths found in
 * extensionModules, otherwise application. extensionModules is assigned from outside, by
 * ModuleTypeProvider.configure, and must be set before getInvocationType runs.
 */
package via;

import java.io.File;
import java.util.Set;

import org.lorlerix.agent.via.api.InvocationType;

public final class InvocationTypeResolver extends BaseInvocationResolver {
    Set<String> extensionModules;

    public InvocationTypeResolver(ResolverContext context, ResolverSettings settings) {
        super(context, settings);
    }

    @Override
    protected final InvocationType getInvocationType(DependencyVertex vertex, File file) {
        String path = vertex.getPath();
        if (FrameworkDetector.isFramework(path)) {
            return InvocationType.FRAMEWORK;
        }
        if (extensionModules.contains(path)) {
            return InvocationType.EXTENSION;
        }
        return InvocationType.APPLICATION;
    }
}
