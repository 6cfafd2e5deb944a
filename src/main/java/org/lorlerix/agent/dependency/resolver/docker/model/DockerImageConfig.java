/*
 * Reads an image config's Labels object and ignores other keys. getLabels returns a new empty map
 * when the JSON has no labels, never null.
 */
package org.lorlerix.agent.dependency.resolver.docker.model;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Setter;

@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerImageConfig {

    @JsonProperty("Labels")
    private Map<String, String> labels;

    public Map<String, String> getLabels() {
        return labels == null ? new HashMap<>() : labels;
    }
}
