/** Stand-in for the maker's banking library: report on transit trade of a DTAZV payment (V record): the goods bought and their price. */
package de.businesslogics.format.dta;

public class DTAZVTransitMessage extends DTAZVMessage {

    DTAZVTransitMessage(String description, long amount) {
        super(description, amount);
    }

    @Override
    char recordType() {
        return 'V';
    }

    public String getBuyDesciption() {
        return description;
    }

    /** The buying price in whole units of the payment's currency. */
    public long getBuyPrice() {
        return amount;
    }
}
