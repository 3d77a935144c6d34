/** Stand-in for the maker's banking library: imports a user's master data (banks, accounts, keys) published on the maker's licence server, which can't be reached here, so every import is refused. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.BLLogger;
import de.businesslogics.zkasecurity.SimplePasswordCallback;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImportMasterData {

    private final BLLogger logger;

    public ImportMasterData(User user, File workspaceDir, SimplePasswordCallback password, File importFile,
                            List<Tenant> tenants, boolean overwrite, boolean importUsers, BLLogger logger) {
        this.logger = logger;
    }

    /** The licence server is not reachable from here: the download is refused. */
    public void readFromLicenseServerWithRetry(String syncNumber, String key) throws IOException {
        if (logger != null) {
            logger.warning("Master data " + syncNumber + " can't be downloaded: the licence server is not reachable.");
        }
        throw new IOException("The licence server is not reachable; master data " + syncNumber + " can't be imported.");
    }
}
