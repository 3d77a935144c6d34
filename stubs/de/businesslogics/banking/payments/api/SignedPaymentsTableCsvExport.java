/** Stand-in for the maker's banking library: CSV export of an overview of signed payments. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.SignedPayment;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class SignedPaymentsTableCsvExport extends PaymentTable<SignedPayment> {

    /**
     * @param showSalaries the amounts of salary payments are shown
     * @param includeIban the recipient's account is a column
     */
    public SignedPaymentsTableCsvExport(Locale locale, boolean showSalaries, boolean includeIban) {
        super(locale, showSalaries, includeIban);
    }

    /** The state of the order that sent the payment. */
    protected String getState(SignedPayment payment) {
        return getOrderState(payment);
    }

    @Override
    List<String> cells(SignedPayment payment) {
        List<String> cells = super.cells(payment);
        cells.set(cells.size() - 1, text(getState(payment)));
        return cells;
    }

    /** Writes a heading row and a row per payment; the stream stays open. */
    public void write(OutputStream out, List<SignedPayment> payments) throws IOException {
        writeCsv(out, payments);
    }
}
