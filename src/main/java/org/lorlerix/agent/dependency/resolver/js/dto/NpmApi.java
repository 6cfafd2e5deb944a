/*
 * Jackson-mapped holder for an npm registry document that keeps only the "versions" map (version
 * string to NpmApiVersion) and the "dist" string map, because any other JSON field is ignored when
 * read.
 */
package org.lorlerix.agent.dependency.resolver.js.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmApi {

    @JsonProperty("versions")
    private Map<String, NpmApiVersion> versions;

    @JsonProperty("dist")
    private Map<String, String> dist;

    /**
     * Both maps start empty, so the getters return an empty map rather than null when the JSON
     * lacks that field.
     */
    public NpmApi() {
        this.dist = new HashMap<>();
        this.versions = new HashMap<>();
    }

    public Map<String, NpmApiVersion> getVersions() {
        return versions;
    }

    public void setVersions(Map<String, NpmApiVersion> versions) {
        this.versions = versions;
    }

    public Map<String, String> getDist() {
        return dist;
    }

    public void setDist(Map<String, String> dist) {
        this.dist = dist;
    }
}
