package lorlerix.analysis.utils;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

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
        logger.error("{}:{}\n{}", code, message, details);
    }
}
