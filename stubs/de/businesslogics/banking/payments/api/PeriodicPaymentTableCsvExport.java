/** Stand-in for the maker's banking library: CSV export of an overview of standing orders. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.PeriodicPayment;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class PeriodicPaymentTableCsvExport extends PaymentTable<PeriodicPayment> {

    /**
     * @param showSalaries the amounts of salary payments are shown
     * @param includeIban the recipient's account is a column
     */
    public PeriodicPaymentTableCsvExport(Locale locale, boolean showSalaries, boolean includeIban) {
        super(locale, showSalaries, includeIban);
    }

    /** Writes a heading row and a row per payment; the stream stays open. */
    public void write(OutputStream out, List<PeriodicPayment> payments) throws IOException {
        writeCsv(out, payments);
    }
}
