package org.lorlerix.agent.dependency.resolver.docker.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * An image history entry; an empty layer is one that changed no files (LABEL, CMD, ...).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class LayerHistory {

    @JsonProperty("created_by")
    private String createdBy;

    /**
     * False when the key is absent.
     */
    @JsonProperty("empty_layer")
    private boolean emptyLayer;
}
