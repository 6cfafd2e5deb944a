/*
 * Routes the analysis' messages through one SLF4J logger held by a single eagerly built shared
 * instance. The plain methods pass text at info, error or debug level. The JSON methods serialize
 * a value with Gson and hand any failure to a callback instead of throwing it.
 */
package lorlerix.analysis.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

import com.google.gson.Gson;

import via.SafeLogCallback;

/**
 * The analysis' logger.
 */
public final class ViaLogger {

    private static final ViaLogger INSTANCE = new ViaLogger();
    private final Logger logger = LoggerFactory.getLogger(ViaLogger.class);

    private ViaLogger() {
    }

    public static ViaLogger getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(MessageCode code, String message, String details) {
        // Prints the code and the message joined by a colon, with the details on the next line,
        // e.g. "EUA110:message" followed by the details.
        logger.error("{}:{}\n{}", code, message, details);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    /**
     * Logs the message with the value as JSON; a failure goes to the callback.
     */
    public void safeLogInfo(Object value, String message, SafeLogCallback callback) {
        try {
            logger.info("{} {}", message, new Gson().toJson(value));
        } catch (RuntimeException e) {
            callback.accept(e);
        }
    }

    /**
     * Swaps the argument order and supplies a fresh default callback.
     */
    public void safeLogInfo(String message, Object value) {
        safeLogInfo(value, message, new SafeLogCallback());
    }

    /**
     * Writes the value as JSON into &lt;java.io.tmpdir&gt;/&lt;fileName&gt;; a failure goes to the callback.
     */
    public void logToFile(Object value, String fileName, SafeLogCallback callback) {
        try {
            // Files.write with no open options creates the file or truncates an existing one, so
            // each call replaces the file's earlier content.
            Files.write(Paths.get(System.getProperty("java.io.tmpdir"), fileName), new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            callback.accept(e);
        }
    }
}
