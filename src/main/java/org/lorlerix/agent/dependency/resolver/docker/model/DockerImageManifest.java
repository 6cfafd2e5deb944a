package org.lorlerix.agent.dependency.resolver.docker.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * An entry of a "docker save" manifest.json: the config path and the layer tars, base first.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerImageManifest {

    /**
     * Capitalized JSON keys, as "docker save" writes them; unknown keys are ignored.
     */
    @JsonProperty("Config")
    private String config;

    @JsonProperty("Layers")
    private List<String> layerPaths;
}
