package via;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Logs, at debug level, a log call that failed.
 */
public class SafeLogCallback implements Consumer<Exception> {

    private static final Logger logger = LoggerFactory.getLogger(SafeLogCallback.class);

    @Override
    public void accept(Exception e) {
        // Only the message is logged, not the stack trace, and nothing is rethrown.
        logger.debug("Failed to log: {}", e.getMessage());
    }
}
