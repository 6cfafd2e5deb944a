package org.lorlerix.agent.dependency.resolver.js.yarn.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A "name@range" of a yarn.lock; equal descriptors have the same name and range.
 */
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class YarnDescriptor {

    @EqualsAndHashCode.Include
    private final String name;
    @EqualsAndHashCode.Include
    private final String range;
    /**
     * Not part of equals or hashCode, so setting it on a descriptor already used as a key or set
     * member is harmless.
     */
    private boolean optional;

    public YarnDescriptor(String name, String range) {
        this.name = name;
        this.range = range;
    }
}
