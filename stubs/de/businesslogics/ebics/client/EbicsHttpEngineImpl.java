/** Stand-in for the maker's banking library: the HTTPS transport of EBICS requests; it holds the TLS context to use. */
package de.businesslogics.ebics.client;

import javax.net.ssl.SSLContext;

public class EbicsHttpEngineImpl {
    private static volatile SSLContext sslContext;

    /** Sets the TLS context used for all connections to banks. */
    public static void setSSLContext(SSLContext context) {
        sslContext = context;
    }
}
