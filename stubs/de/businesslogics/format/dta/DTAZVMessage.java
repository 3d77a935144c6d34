/**
 * Stand-in for the maker's banking library: a report to the Bundesbank attached to a DTAZV
 * payment, held in a 256-character record after its T record. This stand-in keeps the text and
 * the amount of a report: record type, text in 35 characters, amount in whole units in 12 digits.
 */
package de.businesslogics.format.dta;

import java.io.IOException;

public abstract class DTAZVMessage {

    static final int LENGTH = 256;

    final String description;
    final long amount;

    DTAZVMessage(String description, long amount) {
        this.description = description;
        this.amount = amount;
    }

    abstract char recordType();

    static DTAZVMessage parse(String record) throws InvalidFileException {
        if (record.length() != LENGTH)
            throw new InvalidFileException("Report record of length " + record.length() + " instead of " + LENGTH);
        String text = DTAReader.text(record, 5, 40);
        long value = DTAReader.number(record, 40, 52);
        return switch (record.charAt(4)) {
            case 'V' -> new DTAZVTransitMessage(text, value);
            case 'W' -> new DTAZVCapitalMessage(text, value);
            default -> throw new InvalidFileException("Unknown report record '" + record.charAt(4) + "'");
        };
    }

    void writeTo(DTAWriter writer) throws IOException {
        StringBuilder r = new StringBuilder(LENGTH);
        DTAWriter.number(r, LENGTH, 4);
        r.append(recordType());
        DTAWriter.text(r, description, 35);
        DTAWriter.number(r, amount, 12);
        DTAWriter.text(r, "", LENGTH - r.length());
        writer.writeRecord(r, LENGTH);
    }
}
