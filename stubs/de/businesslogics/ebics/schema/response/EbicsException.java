/** Stand-in for the maker's banking library: an error answer of an EBICS exchange, with its return code. */
package de.businesslogics.ebics.schema.response;

import de.businesslogics.ebics.schema.types.ReturnCode;

public class EbicsException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ReturnCode returnCode;

    public EbicsException(ReturnCode returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}
