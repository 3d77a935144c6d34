/** Stand-in for the maker's banking library: which cell borders a PDF table draws. */
package de.businesslogics.pdf;

import com.lowagie.text.Rectangle;

public final class BLBorder {

    public static final BLBorder NO_BORDER = new BLBorder(Rectangle.NO_BORDER);
    public static final BLBorder TOP = new BLBorder(Rectangle.TOP);

    /** Borders drawn when a table sets none: a full box around each cell. */
    static final BLBorder BOX = new BLBorder(Rectangle.BOX);

    final int sides;

    private BLBorder(int sides) {
        this.sides = sides;
    }
}
