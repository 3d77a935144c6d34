/** Stand-in for the maker's banking library: horizontal alignment of text in a PDF document. */
package de.businesslogics.pdf;

import com.lowagie.text.Element;

public enum Alignment {
    ALIGN_CENTER(Element.ALIGN_CENTER);

    final int element;

    Alignment(int element) {
        this.element = element;
    }
}
