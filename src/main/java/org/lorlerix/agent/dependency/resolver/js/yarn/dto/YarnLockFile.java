package org.lorlerix.agent.dependency.resolver.js.yarn.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A parsed yarn.lock: each key descriptor with the entry it shares with the other descriptors of
 * its line.
 */
@Getter
@Setter
public class YarnLockFile {

    /**
     * Keeps file order; several keys may map to the same section instance.
     */
    private final Map<YarnDescriptor, YarnLockSection> dependencies = new LinkedHashMap<>();
    private String dependencyFile;
}
