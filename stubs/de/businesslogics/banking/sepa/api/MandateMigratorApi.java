/** Stand-in for the maker's banking library: switches a user's recipients over to the administration of direct debit mandates. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.BLLogger;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import java.util.List;
import java.util.Locale;

public class MandateMigratorApi {

    private final User user;
    private final Locale locale;
    private final BLLogger logger;

    public MandateMigratorApi(User user, Locale locale, BLLogger logger) {
        this.user = user;
        this.locale = locale;
        this.logger = logger;
    }

    /**
     * Without mandate administration, direct debit mandates were kept as SEPA recipients that carry
     * a mandate id. With {@code activate} each of those of the user's tenants becomes a mandate
     * recipient; without it the mandate recipients go back to SEPA recipients.
     *
     * @return the number of recipients changed
     */
    public int run(IProgressMonitorWrapper monitor, boolean activate) {
        List<Tenant> tenants = user == null ? List.of() : user.getTenants();
        if (tenants.isEmpty()) {
            return 0;
        }
        PaymentType from = activate ? PaymentType.SEPA : PaymentType.MANDATE;
        PaymentType to = activate ? PaymentType.MANDATE : PaymentType.SEPA;
        List<PaymentRecipient> recipients = DB.find(PaymentRecipient.class).where()
            .eq("paymentType", from).isNotNull("sepaMandateId").ne("sepaMandateId", "").in("tenant", tenants).findList();
        for (PaymentRecipient recipient : recipients) {
            recipient.setPaymentType(to);
            DB.save(recipient);
        }
        if (logger != null) {
            logger.info("Moved " + recipients.size() + " recipients from " + from + " to " + to + " for user " + user.getName());
        }
        return recipients.size();
    }
}
