/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package org.lorlerix.analysis.ar.nodes;

import java.io.File;

/**
 * A module: its name is the dotted module name.
 */
public class ARFile extends ARType {

    private final File file;

    public ARFile(String name, File file) {
        super(name, 0, null);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
