/*
 * Variant of DependencyResolver whose path search ends at any node that has no entry of its own in
 * the dependency map, instead of matching parsed file names.
 */
package via;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

@Deprecated
public final class LegacyDependencyResolver extends DependencyResolver {
    @Override
    protected final Predicate<String> createPredicate(final Map<String, Set<String>> dependencyMap,
                                                      final Set<File> parsedSet) {
        return s -> lacksEntry(dependencyMap, s);
    }
}
