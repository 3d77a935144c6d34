/** Stand-in for the maker's banking library: the logger of account statement processing, set up once at start. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.util.BLLogger;
import java.io.File;

public final class CmLogger {

    private static volatile CmLogger instance;

    private final BLLogger logger;
    private final File logDirectory;
    private volatile boolean logValueBalanceCalculation;

    private CmLogger(BLLogger logger, File logDirectory) {
        this.logger = logger;
        this.logDirectory = logDirectory;
    }

    /** Sets up the logger; messages go to the given logger (the directory is kept for file logs, may be null). */
    public static void createCmLogger(BLLogger logger, File logDirectory) {
        instance = new CmLogger(logger, logDirectory);
    }

    /** The logger set up at start, or null. */
    public static CmLogger getCmLogger() {
        return instance;
    }

    /** Whether the steps of value balance calculations are logged. */
    public void setLogValueBalanceCalculation(boolean log) {
        this.logValueBalanceCalculation = log;
    }

    /** Logs a step of a value balance calculation when that is switched on. */
    void logValueBalance(String message) {
        if (logValueBalanceCalculation && logger != null) {
            logger.info("[value balance] " + message);
        }
    }
}
