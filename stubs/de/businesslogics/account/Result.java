/** Stand-in for the maker's banking library: outcome of checking an account number by its bank's check digit method. */
package de.businesslogics.account;

public enum Result {
    VALID, INVALID, UNKNOWN
}
