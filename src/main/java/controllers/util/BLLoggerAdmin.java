package controllers.util;

import de.businesslogics.util.BLLogger;

/**
 * The log of administrative changes (logger "admin"): users, tenants, banks, permissions and
 * preferences.
 */
public class BLLoggerAdmin {

    private static final BLLogger LOGGER = new BLLogger("admin");

    public static BLLogger getLogger() {
        return LOGGER;
    }
}
