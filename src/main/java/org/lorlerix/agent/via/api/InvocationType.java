package org.lorlerix.agent.via.api;

/**
 * Whose code an invocation lies in: the project's, an installed dependency's, or a web
 * framework's.
 */
public enum InvocationType {
    /**
     * The type at which trace stops climbing the importers.
     */
    APPLICATION,
    EXTENSION,
    FRAMEWORK
}
