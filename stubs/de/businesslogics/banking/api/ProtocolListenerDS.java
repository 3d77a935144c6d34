/** Stand-in for the maker's banking library: settings of the listener that follows bank protocols of signing orders. */
package de.businesslogics.banking.api;

import de.businesslogics.util.BLLogger;

public final class ProtocolListenerDS {

    /** Whether creating a new signing order from a protocol entry is logged. */
    public static boolean LOG_CREATION_OF_NEW_DES_ORDER = false;

    /** Where such log entries go. */
    public static BLLogger logger;

    private ProtocolListenerDS() {
    }
}
