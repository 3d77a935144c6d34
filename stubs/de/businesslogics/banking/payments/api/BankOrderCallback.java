/** Stand-in for the maker's banking library: makes a bank order of the caller's kind from an order file the library wrote. */
package de.businesslogics.banking.payments.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import java.io.File;

@FunctionalInterface
public interface BankOrderCallback<T> {

    /**
     * @param orderType the EBICS order type to send the file with
     * @param orderDataSize the size of the order data in bytes
     */
    T createBankOrder(BankSettings bank, PmtType pmtType, String orderType, File orderFile, long orderDataSize);
}
