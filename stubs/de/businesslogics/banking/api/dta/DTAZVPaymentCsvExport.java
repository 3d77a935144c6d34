/** Stand-in for the maker's banking library: writes the transactions of DTAZV files as CSV, one row per transaction with the data of its file. */
package de.businesslogics.banking.api.dta;

import static de.businesslogics.banking.api.BeanCsv.*;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.format.dta.DTAZVPayment;
import de.businesslogics.format.dta.DTAZVTransaction;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DTAZVPaymentCsvExport {

    private final Locale locale;

    public DTAZVPaymentCsvExport(Locale locale) {
        this.locale = locale;
    }

    public void write(File file, List<DTAZVPayment> payments) throws IOException {
        List<PropertyDescriptor> fileColumns = columns(DTAZVPayment.class);
        List<PropertyDescriptor> txColumns = columns(DTAZVTransaction.class);
        try (Writer out = new OutputStreamWriter(EncryptData.getInstance().openOutputStream(file), StandardCharsets.UTF_8)) {
            List<String> header = new ArrayList<>();
            for (PropertyDescriptor c : fileColumns) {
                header.add(BankingApiMessages.getString(locale, "DTAZVPaymentCsvExport.file." + c.getName()));
            }
            for (PropertyDescriptor c : txColumns) {
                header.add(BankingApiMessages.getString(locale, "DTAZVPaymentCsvExport.transaction." + c.getName()));
            }
            writeRow(out, header);
            for (DTAZVPayment payment : payments) {
                List<String> fileValues = new ArrayList<>();
                for (PropertyDescriptor c : fileColumns) {
                    fileValues.add(format(read(c, payment)));
                }
                for (DTAZVTransaction transaction : payment.getTransactions()) {
                    List<String> row = new ArrayList<>(fileValues);
                    for (PropertyDescriptor c : txColumns) {
                        row.add(format(read(c, transaction)));
                    }
                    writeRow(out, row);
                }
            }
        }
    }
}
