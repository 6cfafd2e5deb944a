/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A declaration; a plain ARType is a function or method.
 */
public class ARType {

    private final String name;
    private final int startLine;
    int endLine;
    private final ARType parent;
    final List<ARType> declarations = new ArrayList<>();

    public ARType(String name, int startLine, ARType parent) {
        this.name = name;
        this.startLine = startLine;
        this.endLine = startLine;
        this.parent = parent;
        if (parent != null) {
            parent.declarations.add(this);
        }
    }

    public String getName() {
        return name;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }

    public ARType getParent() {
        return parent;
    }

    public Collection<? extends ARType> getDeclarations() {
        return declarations;
    }
}
