package org.lorlerix.utils;

import org.slf4j.Logger;

/**
 * Reports a failed resolution stage. The failure is logged as an error and the run goes on.
 */
public class FailErrorLevelHandler {

    private static final FailErrorLevelHandler INSTANCE = new FailErrorLevelHandler();

    private FailErrorLevelHandler() {
    }

    public static FailErrorLevelHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs, at error level, with the stage appended. Nothing is thrown, so the caller's run
     * carries on.
     */
    public void handleFailErrorLevel(String message, Logger logger, String stage, boolean impactAnalysis) {
        logger.error("{} (stage: {})", message, stage);
    }
}
