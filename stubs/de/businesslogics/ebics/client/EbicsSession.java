/** Stand-in for the maker's banking library: EBICS session requests. The bank's server can't be reached from here: the HEV request is answered by the stand-in bank. */
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.h000.EbicsHEVResponse;
import de.businesslogics.ebics.schema.response.EbicsException;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class EbicsSession {

    private EbicsSession() {
    }

    /** Asks the bank for the EBICS versions it supports (HEV); the stand-in bank answers, no connection is made. */
    public static EbicsHEVResponse getEbicsVersions(URL url, String hostId, EbicsHttpEngineImpl engine, File logDir)
            throws IOException, EbicsException {
        if (url == null || hostId == null || hostId.isBlank()) {
            throw new IOException("EBICS URL and host ID are required");
        }
        return de.businesslogics.banking.core.StandInBank.versions();
    }
}
