/** Stand-in for the maker's banking library: EBICS session requests. The bank's server can't be reached from here, so the HEV request gets no answer. */
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.h000.EbicsHEVResponse;
import de.businesslogics.ebics.schema.response.EbicsException;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class EbicsSession {

    private EbicsSession() {
    }

    /**
     * Asks the bank for the EBICS versions it supports (HEV). No connection to the bank is made here:
     * the answer is null, so callers skip the version check.
     */
    public static EbicsHEVResponse getEbicsVersions(URL url, String hostId, EbicsHttpEngineImpl engine, File logDir)
            throws IOException, EbicsException {
        if (url == null || hostId == null || hostId.isBlank()) {
            throw new IOException("EBICS URL and host ID are required");
        }
        return null;
    }
}
