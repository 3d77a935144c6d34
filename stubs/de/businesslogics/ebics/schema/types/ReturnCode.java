/** Stand-in for the maker's banking library: EBICS return codes with their numeric codes. */
package de.businesslogics.ebics.schema.types;

public enum ReturnCode {
    EBICS_OK("000000"),
    EBICS_INVALID_HOSTID("091011"),
    EBICS_INVALID_USER_OR_USER_STATE("091002"),
    EBICS_AUTHORISATION_ORDER_TYPE_FAILED("090003");

    private final String code;

    ReturnCode(String code) {
        this.code = code;
    }

    /** The six-digit code the bank sends. */
    public String getCode() {
        return code;
    }
}
