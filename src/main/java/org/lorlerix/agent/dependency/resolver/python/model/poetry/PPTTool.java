/*
 * Jackson binding of a pyproject.toml tool table that keeps only in-tree-hooks, as an untyped map.
 */
package org.lorlerix.agent.dependency.resolver.python.model.poetry;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * The [tool] table of a pyproject.toml.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PPTTool {

    @JsonProperty("in-tree-hooks")
    private Map<String, Object> inTreeHooks;
}
