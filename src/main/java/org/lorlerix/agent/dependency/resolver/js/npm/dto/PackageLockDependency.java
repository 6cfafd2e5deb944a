package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * An entry of a package-lock.json "dependencies" section. The name, the relative path and the
 * parent entry are set after parsing.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLockDependency {

    private String name;
    private String version;
    private String relativePath;
    private boolean optional;
    /**
     * Nested entries of the same type; empty when the lock entry has none.
     */
    private Map<String, PackageLockDependency> dependencies = new HashMap<>();
    private Map<String, String> requires = new HashMap<>();
    /**
     * Jackson skips this back link, so it is never read from the file and the nested tree is not
     * written out in a cycle.
     */
    @JsonIgnore
    private PackageLockDependency lockFileParent;
    private boolean dev;

    /**
     * Added next to Lombok's isDev, so callers can use either name.
     */
    public boolean getDev() {
        return dev;
    }
}
