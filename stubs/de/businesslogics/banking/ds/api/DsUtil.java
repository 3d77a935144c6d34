/** Stand-in for the maker's banking library: helpers for orders waiting for signatures. */
package de.businesslogics.banking.ds.api;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.ebics.schema.EbicsHandler;
import de.businesslogics.ebics.schema.EbicsRootParser;
import de.businesslogics.ebics.schema.orders.HVTOrderInfo;
import de.businesslogics.ebics.schema.orders.HVTResponseOrderData;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import org.xml.sax.SAXException;

public final class DsUtil {

    private DsUtil() {
    }

    /**
     * The execution date shared by all payments of the order (from its detail list), as dd.MM.yyyy; empty if the
     * payments have different dates, none, or the details can't be read.
     */
    public static String getUniqueExecutionDate(DsOpenOrder order) {
        HVTResponseOrderData hvt;
        try (InputStream in = open(order.getPaymentData())) {
            if (in == null) {
                return "";
            }
            hvt = readDetailList(in);
        } catch (IOException | SAXException | java.security.GeneralSecurityException e) {
            return "";
        }
        Set<String> dates = new TreeSet<>();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        for (HVTOrderInfo info : hvt.getOrderInfos()) {
            Date date = info.getExecutionDate() == null ? null : info.getExecutionDate().getDate();
            if (date == null) {
                return "";
            }
            dates.add(format.format(date));
        }
        return dates.size() == 1 ? dates.iterator().next() : "";
    }

    /** The detail list (an HVT answer) the stream holds, read without schema validation. */
    public static HVTResponseOrderData readDetailList(InputStream in) throws IOException, SAXException {
        HVTResponseOrderData hvt = new HVTResponseOrderData(null, null, null);
        EbicsHandler handler = new EbicsHandler(new EbicsRootParser(null, hvt));
        handler.setValidate(false);
        handler.parse(in, (String) null);
        return hvt;
    }

    /** The detail list's content from its stored (encrypted) file; null if there is none. */
    private static InputStream open(WorkspaceFile paymentData) throws IOException, de.businesslogics.zkasecurity.InvalidPasswordException {
        File file = WorkspaceFileSystem.getFile(paymentData);
        return file != null && file.isFile() ? EncryptData.getInstance().openInputStream(file) : null;
    }
}
