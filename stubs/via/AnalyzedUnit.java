/*
 * Stand-in for a code-analysis engine's Python units, which no package registry serves (see
 * README, "Stand-ins"): a line scanner of files, classes, functions and imports.
 */
package via;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * A scanned file with all its declarations, classes and nested ones included.
 */
public class AnalyzedUnit {

    public final ARFile file;
    public final Set<ARType> types;

    AnalyzedUnit(ARFile file, Set<ARType> types) {
        this.file = file;
        this.types = types;
    }
}
