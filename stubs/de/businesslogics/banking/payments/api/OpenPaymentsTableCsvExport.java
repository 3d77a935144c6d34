/** Stand-in for the maker's banking library: CSV export of an overview of open payments. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.OpenPayment;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenPaymentsTableCsvExport extends PaymentTable<OpenPayment> {

    private final boolean withFolders;

    /**
     * @param showSalaries the amounts of salary payments are shown
     * @param withFolders the folder of each payment is a column
     * @param includeIban the recipient's account is a column
     */
    public OpenPaymentsTableCsvExport(Locale locale, boolean showSalaries, boolean withFolders, boolean includeIban) {
        super(locale, showSalaries, includeIban);
        this.withFolders = withFolders;
    }

    @Override
    List<String> headings() {
        List<String> headings = new ArrayList<>(super.headings());
        if (withFolders) {
            headings.add(BankingApiMessages.getString(locale, "GeneralMessages.folder"));
        }
        return headings;
    }

    @Override
    List<String> cells(OpenPayment payment) {
        List<String> cells = new ArrayList<>(super.cells(payment));
        if (withFolders) {
            cells.add(payment.getFolder() == null ? "" : text(property(payment.getFolder(), "name")));
        }
        return cells;
    }

    /** Writes a heading row and a row per payment; the stream stays open. */
    public void write(OutputStream out, List<OpenPayment> payments) throws IOException {
        writeCsv(out, payments);
    }
}
