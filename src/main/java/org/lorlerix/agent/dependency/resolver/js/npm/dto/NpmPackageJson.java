/*
 * Jackson binding of a package.json that keeps name, version, the dependency maps, scripts,
 * resolutions and workspaces, and ignores any other key.
 */
package org.lorlerix.agent.dependency.resolver.js.npm.dto;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A package.json. "workspaces" is either an array of globs or an object with "packages".
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmPackageJson {

    private String name;
    private String version;
    private String resolved;
    /**
     * The maps start empty, so a manifest that lacks a section still gives an empty map.
     */
    private Map<String, String> dependencies = new HashMap<>();
    private Map<String, String> devDependencies = new HashMap<>();
    private Map<String, String> optionalDependencies = new HashMap<>();
    private Map<String, String> scripts = new HashMap<>();
    private Map<String, String> resolutions = new HashMap<>();
    /**
     * This field is left untyped because Jackson binds a JSON array to a List and an object to a
     * Map, so readers must check which one they got.
     */
    private Object workspaces;

    public boolean isValid() {
        // Whitespace-only text counts as blank, so a name of "  " makes the manifest invalid.
        return StringUtils.isNotBlank(name) && StringUtils.isNotBlank(version);
    }
}
