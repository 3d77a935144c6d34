/** Stand-in for the maker's banking library: the printed initialisation letter of a subscriber's authentication and encryption keys. */
package de.businesslogics.bcs.appetizer;

public final class HIALetter {

    /** Image printed at the head of the letter (PNG), or null for none. */
    public static byte[] IMAGE;
    /** Printed height of the image in points; 0 keeps the image's own. */
    public static int IMAGE_FIXED_HEIGHT;
    /** Printed width of the image in points; 0 keeps the image's own. */
    public static int IMAGE_FIXED_WIDTH;

    private HIALetter() {
    }
}
