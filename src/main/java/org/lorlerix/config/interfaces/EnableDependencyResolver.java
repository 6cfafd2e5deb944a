package org.lorlerix.config.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the settings that turn a resolver on and off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableDependencyResolver {
    /**
     * RUNTIME retention lets the flags be read by reflection from the resolver's class.
     */
    String[] enableFlags();

    String[] disableFlags();
}
