package lorlerix.analysis.utils;

/**
 * Codes of the analysis' log messages.
 */
public enum MessageCode {
    /**
     * The constant's name is what error(code, ...) prints before the colon.
     */
    EUA040,
    EUA110,
    EUA115,
    EUA120,
    EUA250,
    EUA255,
    EUA540,
    EUA560
}
