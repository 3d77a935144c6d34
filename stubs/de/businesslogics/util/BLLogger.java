/** Stand-in for the maker's banking library: the logger handed to library code, writing through SLF4J. */
package de.businesslogics.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BLLogger {

    private final Logger logger;

    public BLLogger(String name) {
        this.logger = LoggerFactory.getLogger(name);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warn(message);
    }

    public void warning(String message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void logError(String message) {
        error(message);
    }

    public void logError(String message, Throwable t) {
        error(message, t);
    }

    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
