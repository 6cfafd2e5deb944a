package org.lorlerix.agent.api.model;

import java.util.Collection;
import java.util.LinkedList;

/**
 * One resolved project: the dependency trees of a single manifest. Equality is by identity, since
 * projects are map keys.
 */
public class AgentProjectInfo {

    /**
     * The getter hands out this live list, so callers add to it directly.
     */
    private final Collection<DependencyInfo> dependencies = new LinkedList<>();

    public Collection<DependencyInfo> getDependencies() {
        return dependencies;
    }
}
