/** Stand-in for the maker's banking library: saves the payment files of standing orders into a ZIP archive. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PeriodicPaymentFileExport {

    /**
     * Writes each standing order's payment file (SEPA XML, DTAZV or MT101, as stored) into the
     * archive, named by its id and order or file type, with an index of the orders in index.csv.
     *
     * @param plain write the archive unencrypted; else through the workspace encryption
     */
    public void exportPayments(List<PeriodicPayment> payments, File file, boolean plain) throws IOException, GeneralSecurityException {
        try (OutputStream target = plain ? new FileOutputStream(file) : EncryptData.getInstance().openOutputStream(file);
                ZipOutputStream zip = new ZipOutputStream(target)) {
            StringBuilder index = new StringBuilder("id;type;orderType;amount;currency;firstExecution;interval;file\r\n");
            for (PeriodicPayment payment : payments) {
                String type = payment.getOrderTypeOrFileType() == null ? "payment" : payment.getOrderTypeOrFileType();
                String name = payment.getId() + "_" + type.replaceAll("[^A-Za-z0-9.]", "_") + extension(payment);
                if (payment.getPaymentData() != null) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(payment.getPaymentData());
                    zip.closeEntry();
                }
                index.append(payment.getId()).append(';').append(payment.getPmtType()).append(';').append(type).append(';')
                    .append(payment.getAmount() == null ? "" : payment.getAmount().toPlainString()).append(';')
                    .append(payment.getAmountCurrency() == null ? "" : payment.getAmountCurrency()).append(';')
                    .append(payment.getFirstExecutionDate() == null ? "" : new java.sql.Date(payment.getFirstExecutionDate().getTime()))
                    .append(';').append(payment.getExecutionInterval() == null ? "" : payment.getExecutionInterval().name()).append(';')
                    .append(name).append("\r\n");
            }
            zip.putNextEntry(new ZipEntry("index.csv"));
            zip.write(index.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    private static String extension(PeriodicPayment payment) {
        byte[] data = payment.getPaymentData();
        return data != null && data.length > 0 && (data[0] == '<' || data[0] == (byte) 0xEF) ? ".xml" : ".txt";
    }
}
