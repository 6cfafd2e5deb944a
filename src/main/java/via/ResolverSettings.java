package via;

/**
 * How deep the analysis goes: rough (the files on paths only) or precise (call graphs too).
 */
public final class ResolverSettings {

    public static final ResolverSettings RoughAnalysis = new ResolverSettings(1);
    public static final ResolverSettings PreciseAnalysis = new ResolverSettings(2);

    /**
     * Rough is level 1 and precise level 2; higher means deeper.
     */
    public final int level;

    private ResolverSettings(int level) {
        this.level = level;
    }
}
