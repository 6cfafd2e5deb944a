package lorlerix.analysis.utils;

/**
 * Codes of the analysis' log messages.
 */
public enum MessageCode {
    EUA110,
    EUA250,
    EUA255
}
