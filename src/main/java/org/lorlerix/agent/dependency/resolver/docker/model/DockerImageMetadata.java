/*
 * Binds the config and history of an image config JSON and ignores other keys.
 */
package org.lorlerix.agent.dependency.resolver.docker.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Setter;

/**
 * An image config JSON: its config (labels) and its history.
 */
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerImageMetadata {

    @JsonProperty("config")
    private DockerImageConfig config;

    @JsonProperty("history")
    private List<LayerHistory> history;

    public DockerImageConfig getConfig() {
        return config;
    }

    public List<LayerHistory> getHistory() {
        // A missing history reads as a new empty list, while a missing config stays null.
        return history == null ? new ArrayList<>() : history;
    }
}
