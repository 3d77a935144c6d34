/*
 * Static methods pass each message, with or without a throwable, to one shared logger at debug,
 * info, warning or error level, so every caller writes through the same instance.
 */
package controllers.util;

import de.businesslogics.util.BLLogger;

/**
 * The application's log (logger "application"). Library code that takes a logger gets it through
 * {@link #getLogger()}.
 */
public class BLLoggerPlay {

    /**
     * Created once when the class loads; every method below and every caller of getLogger share
     * it.
     */
    private static final BLLogger LOGGER = new BLLogger("application");

    public static BLLogger getLogger() {
        return LOGGER;
    }

    public static void debug(String message) {
        LOGGER.debug(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warning(String message) {
        LOGGER.warning(message);
    }

    public static void warning(String message, Throwable t) {
        LOGGER.warning(message, t);
    }

    public static void error(String message) {
        LOGGER.error(message);
    }

    public static void error(String message, Throwable t) {
        LOGGER.error(message, t);
    }
}
