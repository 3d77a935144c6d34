/** Stand-in for the maker's banking library: finds out from a file to send which banks can take it and with which order type. */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.User;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SendFileDetector {

    /** The banks that can take the file, each with the order or file type to send it with. */
    public static class Result {
        private final Map<BankSettings, String> bankTransferTypeMap;

        public Result(Map<BankSettings, String> bankTransferTypeMap) {
            this.bankTransferTypeMap = Collections.unmodifiableMap(new LinkedHashMap<>(bankTransferTypeMap));
        }

        public Map<BankSettings, String> getBankTransferTypeMap() {
            return bankTransferTypeMap;
        }
    }

    /** Reads the file and finds the banks of the user that can take it. */
    public abstract Result detect(File file, User user) throws SendFileAutoDetectException;
}
