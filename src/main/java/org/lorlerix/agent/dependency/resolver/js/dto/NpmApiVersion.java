package org.lorlerix.agent.dependency.resolver.js.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * One version of a registry package document; "dist" holds its "shasum" and "tarball" among
 * values that are not all strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NpmApiVersion {

    /**
     * Starts empty, so a version without "dist" gives an empty map rather than null; values stay
     * Objects because not all are strings.
     */
    @JsonProperty("dist")
    private Map<String, Object> dist = new HashMap<>();

    public Map<String, Object> getDist() {
        return dist;
    }

    public void setDist(Map<String, Object> dist) {
        this.dist = dist;
    }
}
