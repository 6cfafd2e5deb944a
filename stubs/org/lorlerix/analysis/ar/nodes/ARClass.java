/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARClass extends ARType {

    public ARClass(String name, int startLine, ARType parent) {
        super(name, startLine, parent);
    }
}
