/*
 * Raw predicate over analyzed units: true when any of the unit's types matches any rule, false if
 * there are no types or no rules; a non-AnalyzedUnit argument throws ClassCastException.
 */
package via;

import java.util.Collection;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class VulnerableTypePredicate implements Predicate {

    private Collection<VulnerabilityRule> filters;

    public VulnerableTypePredicate(Collection<VulnerabilityRule> filters) {
        this.filters = filters;
    }

    @Override
    public final boolean test(Object unit) {
        return ((AnalyzedUnit) unit).types.stream().anyMatch(this::matches);
    }

    private boolean matches(ARType type) {
        return filters.stream().anyMatch(f -> f.matches(type));
    }
}
