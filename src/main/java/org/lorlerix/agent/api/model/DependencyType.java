/*
 * The ecosystems a dependency node can come from.
 */
package org.lorlerix.agent.api.model;

public enum DependencyType {
    NPM,
    PYTHON,
    DEBIAN,
    ALPINE
}
