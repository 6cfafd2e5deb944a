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
    /**
     * Defaults to the JVM's temporary folder, read when the instance is created.
     */
    public String tempDir = System.getProperty("java.io.tmpdir");
    public String baseDir = ".";
    public boolean keepTempFiles;
    /**
     * Write each call graph's edges into outputDir.
     */
    public boolean reportTree;
    /**
     * Bounds the collection of the files on paths, and each call graph build.
     */
    public long timeoutMs = 60000;
    /**
     * getLevel reads its level from here, so setting this to null makes getLevel throw.
     */
    public ResolverSettings settings = ResolverSettings.PreciseAnalysis;

    public int getLevel() {
        return settings.level;
    }

    public long timeoutMillis() {
        return timeoutMs;
    }
}
