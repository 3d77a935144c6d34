/**
 * Stand-in for the maker's banking library: fetches the customer protocol of a bank user, at once or a while after a
 * send (preference PTK_DELAY, in minutes). The bank's server can't be reached from here, so no protocol comes.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerProtocolPostScheduler {
    private static final Logger LOG = LoggerFactory.getLogger(CustomerProtocolPostScheduler.class);
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "customer-protocol");
        t.setDaemon(true);
        return t;
    });

    /** Fetches the protocol now, in the background. */
    public static ScheduledFuture<List<Fetch>> fetchProtocolNow(EbicsWorker worker, BankUser bankUser) {
        return EXECUTOR.schedule(() -> fetchProtocol(worker, bankUser), 0, TimeUnit.SECONDS);
    }

    /** Fetches the protocol after the configured delay following a send. */
    public static void fetchProtocolAfterSend(EbicsWorker worker, BankUser bankUser) {
        int delay = Math.max(0, new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null)
                .getInt(PreferenceConstants.PTK_DELAY));
        EXECUTOR.schedule(() -> fetchProtocol(worker, bankUser), delay, TimeUnit.MINUTES);
    }

    private static List<Fetch> fetchProtocol(EbicsWorker worker, BankUser bankUser) {
        ProtocolVersion version = ProtocolVersion.getInstance(bankUser.getBank().getProtocolVersion());
        String orderType = version.compareTo(ProtocolVersion.H004) >= 0 ? "HAC" : "PTK";
        LOG.info("No new {} protocol for bank user {} (the bank's server can't be reached from here)", orderType, bankUser.getId());
        return List.of();
    }
}
