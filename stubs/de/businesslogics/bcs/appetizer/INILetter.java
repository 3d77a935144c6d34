/** Stand-in for the maker's banking library: the printed initialisation letter of a subscriber's signature key. */
package de.businesslogics.bcs.appetizer;

public final class INILetter {

    /** Image printed at the head of the letter (PNG), or null for none. */
    public static byte[] IMAGE;

    private INILetter() {
    }
}
