/** Stand-in for the maker's banking library: Base64 decoding that tolerates line breaks and blanks. */
package de.businesslogics.util;

import java.util.Base64;

public final class Base64Util {

    private Base64Util() {
    }

    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data.replaceAll("\\s", ""));
    }
}
