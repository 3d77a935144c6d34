package controllers;

import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import java.util.List;
import models.payments.PaymentUtils;
import play.cache.SyncCacheApi;
import play.i18n.Messages;
import scala.Tuple2;

/**
 * The application's synchronous cache, handed over by setup when the application starts, for code
 * that is not injected.
 */
public final class BLSyncCache {

    public static SyncCacheApi SYNC_CACHE;

    private BLSyncCache() {
    }

    /** The payment types the user may create, with their names in the user's language, kept for ten minutes. */
    public static List<Tuple2<PmtType, String>> getCachedPaymentTypesForNewPayment(Messages messages, String username) {
        return SYNC_CACHE.getOrElseUpdate("newPaymentTypes." + username + "." + messages.lang().code(),
                () -> PaymentUtils.getPaymentTypesForNewPayment(messages, username), 600);
    }
}
