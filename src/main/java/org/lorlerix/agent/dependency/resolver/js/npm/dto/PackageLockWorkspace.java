package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * An entry of a package-lock.json "packages" section; a link entry's "resolved" is the key of the
 * workspace it points to.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageLockWorkspace {

    private String name;
    private String version;
    /**
     * For a link entry, this is the key of the target workspace in "packages".
     */
    private String resolved;
    /**
     * When true, "resolved" names a workspace rather than a download.
     */
    private boolean link;
}
