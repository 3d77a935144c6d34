/*
 * Stores two notifications as a fetch would, each with its file in the workspace, and drives the
 * Notifications controller over them. The checks cover listing, a filter by order type, a refused
 * date filter, clearing the filter, downloading and printing one notification, and two ways of
 * deleting. Deleting removes both the database row and the workspace file. Filter state set by the
 * filter action is kept for later index calls, so the filter is cleared before the list is
 * expected to be complete again.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import play.mvc.Result;
import play.test.Helpers;

/** The notifications of the banks: listed, filtered and deleted with their files. */
public class NotificationsTest {

    /** A notification as a fetch stores it: the fetched file, its order type, the bank and the time. */
    private static Notification notification(File workspace, User user, BankSettings bank, String orderType, int rejected) throws Exception {
        // The file's content is its order type wrapped in a Document element. The download check
        // later expects exactly those bytes back for pain.002.
        File data = new File(workspace, orderType + ".xml");
        Files.writeString(data.toPath(), "<Document>" + orderType + "</Document>");
        WorkspaceFile file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.values()[0], data, data.length(), user, Tenant.getATenant());
        // Each property is written by its path name through Ebean's bean type, so these strings
        // must match Notification's mapped property names.
        BeanType<Notification> type = DB.getDefault().pluginApi().beanType(Notification.class);
        Notification notification = new Notification();
        type.expressionPath("file").pathSet(notification, file);
        type.expressionPath("orderType").pathSet(notification, orderType);
        type.expressionPath("bank").pathSet(notification, bank);
        type.expressionPath("fetched").pathSet(notification, new Date());
        // The report is stored with 2 rejections and the advice with 0.
        type.expressionPath("nbOfRjct").pathSet(notification, rejected);
        DB.save(notification);
        return notification;
    }

    @Test
    public void notificationsAreListedFilteredAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // The two notifications differ in bank and order type. The page checks below tell them
            // apart only by the order-type strings.
            Notification report = notification(workspace, admin, AccountsTest.bank("Commerzbank"), "pain.002", 2);
            Notification advice = notification(workspace, admin, AccountsTest.bank("Sparkasse"), "camt.054", 0);
            Notifications controller = app.injector().instanceOf(Notifications.class);

            String page = contentAsString(controller.index(FetchScheduleTest.get("/notifications")));
            assertTrue(page.contains("pain.002") && page.contains("camt.054"));

            // Order type "pain" with comparator "0" keeps pain.002 and drops camt.054. The action
            // answers with a redirect, and the index rendered next shows the filtered list.
            assertEquals(Helpers.SEE_OTHER, controller.filter(FetchScheduleTest.post("/notifications/filter",
                    Map.of("orderType", "pain", "orderTypeComparator", "0")), true).status());
            page = contentAsString(controller.index(FetchScheduleTest.get("/notifications")));
            assertTrue(page.contains("pain.002") && !page.contains("camt.054"));
            // A date that is none comes back marked.
            Result refused = controller.filter(FetchScheduleTest.post("/notifications/filter", Map.of("dateFrom", "gestern")), true);
            // The refused filter answers 400 and re-renders the form with the field marked
            // is-invalid.
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            // The query parameter active=false with an empty body turns the filter off, so
            // camt.054 is listed again.
            controller.filter(FetchScheduleTest.post("/notifications/filter?active=false", Map.of()), false);
            assertTrue(contentAsString(controller.index(FetchScheduleTest.get("/notifications"))).contains("camt.054"));

            // The file result is streamed, so reading its content needs the application's
            // materializer.
            assertEquals("<Document>pain.002</Document>", contentAsString(controller.file(FetchScheduleTest.get("/notifications/file/" + report.getId()), report.getId()), app.asScala().materializer()));
            // Printing one notification names only its own bank and order type, not the other
            // notification's bank.
            String printed = Installation.pdfText(app, controller.print(FetchScheduleTest.get("/notifications/print/" + report.getId()), report.getId()));
            assertTrue(printed, printed.contains("Commerzbank") && printed.contains("pain.002") && !printed.contains("Sparkasse"));
            // The file path is resolved before deletion so that its removal from disk can be
            // checked afterwards.
            File reportFile = WorkspaceFileSystem.getFile(report.getFile());
            assertTrue(reportFile.isFile());
            // Ids to delete are posted as the text field. Deleting removes the row and also the
            // stored file.
            controller.delete(FetchScheduleTest.post("/notifications/delete", Map.of("text", report.getId().toString())));
            assertNull(DB.find(Notification.class, report.getId()));
            assertFalse(reportFile.exists());
            // The second delete takes the id from the path. After it, no notification rows are
            // left.
            controller.deleteNotification(FetchScheduleTest.get("/notifications/" + advice.getId() + "/delete"), advice.getId());
            assertEquals(0, DB.find(Notification.class).findCount());
        } finally {
            Helpers.stop(app);
        }
    }
}
