/** Stand-in for the maker's banking library: report on services, capital transactions and investment income of a DTAZV payment (W record). */
package de.businesslogics.format.dta;

public class DTAZVCapitalMessage extends DTAZVMessage {

    DTAZVCapitalMessage(String description, long amount) {
        super(description, amount);
    }

    @Override
    char recordType() {
        return 'W';
    }

    public String getDescription() {
        return description;
    }

    /** The amount in whole units of the payment's currency. */
    public long getAmount() {
        return amount;
    }
}
