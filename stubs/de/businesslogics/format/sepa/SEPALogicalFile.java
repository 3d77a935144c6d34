/** Stand-in for the maker's banking library: one logical SEPA file (one pain message) of a sent order, with its transactions. */
package de.businesslogics.format.sepa;

import java.util.List;

public class SEPALogicalFile {

    private final String messageId;
    private final List<SEPAPaymentData> transactions;

    public SEPALogicalFile(String messageId, List<SEPAPaymentData> transactions) {
        this.messageId = messageId;
        this.transactions = List.copyOf(transactions);
    }

    public String getMessageId() {
        return messageId;
    }

    public List<SEPAPaymentData> getTransactions() {
        return transactions;
    }
}
