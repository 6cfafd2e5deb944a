package via;

/**
 * Options of an analysis.
 */
public class AnalyzerArgs {

    /**
     * Write the require graph of each vulnerable file as DOT into outputDir.
     */
    public boolean writeDot;
    public String outputDir;
}
