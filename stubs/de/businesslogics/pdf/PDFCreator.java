/** Stand-in for the maker's banking library: factory for the tables of a PDF document. */
package de.businesslogics.pdf;

public final class PDFCreator {

    private static final PDFCreator INSTANCE = new PDFCreator();

    private PDFCreator() {
    }

    public static PDFCreator getInstance() {
        return INSTANCE;
    }

    public BLTable<String> createTable(int columns) {
        return new BLTable<>(columns);
    }
}
