/*
 * Jackson binding of a package-lock.json that keeps only the lockfile version, the two entry
 * sections and a root path, and ignores any other key.
 */
package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A package-lock.json: "dependencies" up to lockfile version 2, "packages" from version 2 on.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmLockJson {

    /**
     * This is a boxed Integer, so a lock without the field leaves it null rather than zero.
     */
    private Integer lockfileVersion;
    private Map<String, PackageLockDependency> dependencies;
    private Map<String, PackageLockWorkspace> packages;
    /**
     * Jackson never reads or writes this field, so it can only be set in code after parsing.
     */
    @JsonIgnore
    private String rootPath;
}
