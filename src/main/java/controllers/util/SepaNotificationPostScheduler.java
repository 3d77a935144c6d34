/*
 * Acts after a scheduled fetch: collects the order types that count as notifications, skips every
 * other fetched file, and for each one left counts its rejected transactions and saves a
 * Notification. Parsing and saving happen per file, so one unreadable file does not stop the rest.
 */
package controllers.util;

import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.sepa.api.SepaNotificationPreScheduler;
import de.businesslogics.banking.transfer.api.FetchPostProcessing;
import de.businesslogics.banking.transfer.api.NotificationSettings;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.NodeList;

/**
 * The step of scheduled fetches that takes fetched SEPA notifications (returns, rejections and
 * status reports) into the notifications. Registered with the fetch scheduler when the application
 * starts.
 */
public class SepaNotificationPostScheduler implements FetchPostProcessing {

    /**
     * Stores each fetched file of the SEPA status report types and of the bank's active notification
     * types as a notification of the bank, with the number of rejected transactions it reports
     * (TxSts RJCT; none counted where it is no XML).
     */
    @Override
    public void process(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) {
        // A set, so an order type that appears both here and in the notification settings is
        // checked only once.
        Set<String> types = new HashSet<>(new SepaNotificationPreScheduler().getOrderTypes(scheduler));
        NotificationSettings settings = NotificationSettings.getForBank(scheduler.getBank());
        // Each kind of notification switched on for the bank adds its own fetch order type.
        if (settings.fetchCreditNotifications()) types.add(settings.getFetchTypeForCreditNotifications());
        if (settings.fetchInstantNotifications()) types.add(settings.getFetchTypeForInstantNotifications());
        if (settings.fetchDebitNotifications()) types.add(settings.getFetchTypeForDebitNotifications());
        if (settings.fetchCallbackNotifications()) types.add(settings.getFetchTypeForCallbackNotifications());
        if (settings.fetchForeignNotifications()) types.add(settings.getFetchTypeForForeignNotifications());
        // The Notification's properties are set through the bean type by property path.
        BeanType<Notification> type = DB.getDefault().pluginApi().beanType(Notification.class);
        for (Fetch fetch : fetched) {
            if (!types.contains(fetch.getOrderType())) {
                continue;
            }
            // Stays null if parsing fails, so a file that is not XML is saved with no count rather
            // than zero.
            Integer rejected = null;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Rejects any DOCTYPE declaration, so a fetched file cannot bring in external
                // entities or entity expansion.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // The wildcard namespace matches TxSts elements in any namespace of the status
                // report schema.
                NodeList states = factory.newDocumentBuilder().parse(WorkspaceFileSystem.getFile(fetch.getData())).getElementsByTagNameNS("*", "TxSts");
                // Set only after a successful parse; for example, elements reading ACCP, RJCT and
                // RJCT give a count of 2.
                rejected = 0;
                for (int i = 0; i < states.getLength(); i++) {
                    rejected += "RJCT".equals(states.item(i).getTextContent().trim()) ? 1 : 0;
                }
            } catch (Exception e) {
                // Only logged: the notification is still stored below, with a null count.
                BLLoggerPlay.warning("The fetched notification " + fetch.getFileName() + " is no XML status report: " + e.getMessage());
            }
            Notification notification = new Notification();
            type.expressionPath("file").pathSet(notification, fetch.getData());
            type.expressionPath("orderType").pathSet(notification, fetch.getOrderType());
            type.expressionPath("bank").pathSet(notification, scheduler.getBank());
            type.expressionPath("fetched").pathSet(notification, fetch.getFetchTime());
            type.expressionPath("nbOfRjct").pathSet(notification, rejected);
            // Each notification is saved separately as soon as it is built.
            DB.save(notification);
        }
    }
}
