package org.lorlerix.agent.api.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A node of a dependency tree. Equality covers the coordinates, the SHA-1 and the type only: never
 * the children, the paths or the deduped flag, so a deduped copy equals its twin.
 */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class DependencyInfo implements Serializable {

    /**
     * Fixed, so serialized nodes stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    @EqualsAndHashCode.Include
    private String groupId;
    @EqualsAndHashCode.Include
    private String artifactId;
    @EqualsAndHashCode.Include
    private String version;
    @EqualsAndHashCode.Include
    private String sha1;
    @EqualsAndHashCode.Include
    private DependencyType dependencyType;
    private String additionalSha1;
    private String systemPath;
    private String filename;
    private String dependencyFile;
    private boolean optional;
    private boolean deduped;
    /**
     * Starts empty, so children can be added without a null check.
     */
    private Collection<DependencyInfo> children = new LinkedList<>();

    /**
     * Leaves the SHA-1 and type null; both take part in equality, so set them before using the
     * node as a key.
     */
    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }
}
