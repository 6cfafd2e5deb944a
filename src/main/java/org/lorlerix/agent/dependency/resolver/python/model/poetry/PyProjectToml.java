package org.lorlerix.agent.dependency.resolver.python.model.poetry;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * The parts of a pyproject.toml that name its build backend.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PyProjectToml {

    /**
     * Null when the file has no [tool] table.
     */
    @JsonProperty("tool")
    private PPTTool tool;

    /**
     * Hyphenated table kept as a raw map; null when absent.
     */
    @JsonProperty("build-system")
    private Map<String, Object> buildSystem;
}
