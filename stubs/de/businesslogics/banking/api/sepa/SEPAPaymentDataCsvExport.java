/** Stand-in for the maker's banking library: writes the payments of a SEPA file as CSV, one row per payment, hiding salary amounts if asked. */
package de.businesslogics.banking.api.sepa;

import static de.businesslogics.banking.api.BeanCsv.*;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.format.sepa.SEPAPaymentData;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SEPAPaymentDataCsvExport {

    private final Locale locale;
    private final boolean credit;
    private final boolean displaySalaryAmounts;
    private final boolean hideSalariesCompletely;

    public SEPAPaymentDataCsvExport(Locale locale, boolean credit, boolean displaySalaryAmounts, boolean hideSalariesCompletely) {
        this.locale = locale;
        this.credit = credit;
        this.displaySalaryAmounts = displaySalaryAmounts;
        this.hideSalariesCompletely = hideSalariesCompletely;
    }

    public void write(File file, List<SEPAPaymentData> payments) throws IOException {
        List<PropertyDescriptor> columns = columns(SEPAPaymentData.class);
        try (Writer out = new OutputStreamWriter(EncryptData.getInstance().openOutputStream(file), StandardCharsets.UTF_8)) {
            List<String> header = new ArrayList<>();
            for (PropertyDescriptor column : columns) {
                header.add(BankingApiMessages.getString(locale, (credit ? "SEPAPaymentDataCsvExport.credit." : "SEPAPaymentDataCsvExport.debit.") + column.getName()));
            }
            writeRow(out, header);
            for (SEPAPaymentData payment : payments) {
                boolean salary = isSalary(payment, columns);
                if (salary && hideSalariesCompletely) {
                    continue;
                }
                List<String> row = new ArrayList<>();
                for (PropertyDescriptor column : columns) {
                    boolean hidden = salary && !displaySalaryAmounts && column.getName().toLowerCase(Locale.ROOT).contains("amount");
                    row.add(hidden ? "" : format(read(column, payment)));
                }
                writeRow(out, row);
            }
        }
    }

    private boolean isSalary(SEPAPaymentData payment, List<PropertyDescriptor> columns) throws IOException {
        for (PropertyDescriptor column : columns) {
            String name = column.getName();
            if (name.equals("purposeCode") || name.equals("paymentCategory")) {
                Object value = read(column, payment);
                if (value != null && value.toString().contains("SALA")) {
                    return true;
                }
            }
        }
        return false;
    }
}
