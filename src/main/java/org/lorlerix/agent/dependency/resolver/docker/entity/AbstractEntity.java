package org.lorlerix.agent.dependency.resolver.docker.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A scanned image, with the statistics its scan gathers (dependencies found per resolver).
 */
public abstract class AbstractEntity {

    private final String id;
    private final String imageName;
    /**
     * Returned as is by getStatistics, so a scanner fills the counts in place.
     */
    private final Map<String, Integer> statistics = new HashMap<>();

    public AbstractEntity(String id, String imageName) {
        this.id = id;
        this.imageName = imageName;
    }

    public String getId() {
        return id;
    }

    public String getImageName() {
        return imageName;
    }

    public Map<String, Integer> getStatistics() {
        return statistics;
    }
}
