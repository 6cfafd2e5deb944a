/*
 * Binds an OCI index's manifests array to its descriptors, defaulting to an empty list. The path
 * field is excluded from JSON binding.
 */
package org.lorlerix.agent.dependency.resolver.docker.model.OCI;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * An OCI image index (index.json, or a nested index blob).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class OCIImageIndex {

    @JsonProperty("manifests")
    private List<OCIContentDescriptor> contentDescriptors = new ArrayList<>();

    @JsonIgnore
    private String path;
}
