/** Stand-in for the maker's banking library: a font of the PDF documents (one of the standard PDF fonts and a size). */
package de.businesslogics.pdf;

import com.lowagie.text.Font;

public final class BLFont {

    public static final BLFont FONT_NORMAL = new BLFont(Font.HELVETICA, 9f, Font.NORMAL);
    public static final BLFont FONT_BOLD = new BLFont(Font.HELVETICA, 9f, Font.BOLD);
    public static final BLFont FONT_BIG_BOLD = new BLFont(Font.HELVETICA, 14f, Font.BOLD);
    public static final BLFont COURIER_SMALL = new BLFont(Font.COURIER, 7f, Font.NORMAL);

    final Font font;

    private BLFont(int family, float size, int style) {
        this.font = new Font(family, size, style);
    }
}
