package org.lorlerix.agent.dependency.resolver.js.yarn.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a yarn.lock; its dependencies hold both the "dependencies" and the
 * "optionalDependencies" blocks.
 */
@Getter
@Setter
public class YarnLockSection {

    private String version;
    private String resolved;
    /**
     * Created empty and filled in place; required and optional dependencies are not told apart
     * here.
     */
    private final List<YarnDescriptor> dependencies = new ArrayList<>();
}
