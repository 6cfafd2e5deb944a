/*
 * Logs analysis progress at debug level through one static logger; the two-argument form also logs
 * the step size, and nothing else is kept.
 */
package via;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

public class ProgressReporter {

    private static final Logger logger = LoggerFactory.getLogger(ProgressReporter.class);

    public void report(double percent) {
        logger.debug("Progress: {}%", percent);
    }

    public void report(double percent, double step) {
        logger.debug("Progress: {}% (step {})", percent, step);
    }
}
