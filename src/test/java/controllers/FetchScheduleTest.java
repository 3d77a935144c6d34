/*
 * Tests fetch scheduling and fetched files against StandInBank, which holds files per bank and
 * order type for a fetch to pick up and keeps an outbox of what is sent. The tests create
 * schedules through the FetchSchedule controller, let fetches run in the background and wait for
 * their database rows with waitFor, then check imported statements, exported files, protocols,
 * open orders and the Fetched controller's list, downloads and deletion. Shared helpers build a
 * ready bank user, admin requests, a weekday daily schedule form and an MT940 text with one
 * booking. The restart test relies on the static Setup.SETUP_COMPLETE flag being reset between two
 * application starts in the same JVM.
 */
package controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.core.StandInBank;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.DsBank;
import de.businesslogics.banking.database.vo.DsOpenOrder;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.Notification;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.BankUserHtdInfo;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.transfer.api.SendOrderHandler;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.AdvicePreScheduler;
import de.businesslogics.banking.mt940.api.BkaPreScheduler;
import de.businesslogics.banking.mt940.api.BkiPreScheduler;
import de.businesslogics.banking.mt940.api.CMBank;
import de.businesslogics.banking.mt940.api.StatementsPreScheduler;
import controllers.util.EbicsUtil;
import de.businesslogics.format.iso20022.pain00200103.HAC30Entry;
import io.ebean.DB;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** The fetch schedules: list, new, edit, delete, fetch now, the missing schedules of a bank and the assigned users. */
public class FetchScheduleTest {

    /** A ready bank access of the user, with keys and the customer data (HTD) the bank sent. */
    static BankUser readyBankUser(BankSettings bank, User user, String ebicsUser) {
        BankUser bankUser = new BankUser();
        bankUser.setBank(bank);
        bankUser.setUser(user);
        bankUser.setDefaultUser(ebicsUser);
        bankUser.setState(BankUser.UserState.READY);
        bankUser.setSigKey(new byte[] {1});
        bankUser.setEncrKey(new byte[] {2});
        bankUser.setAuthKey(new byte[] {3});
        bankUser.save();
        BankUserHtdInfo htd = new BankUserHtdInfo();
        // The HTD info's bankUser property is set through Ebean's bean type expression path, not a
        // setter; the bank user is saved first so the reference points to a stored row.
        DB.getDefault().pluginApi().beanType(BankUserHtdInfo.class).expressionPath("bankUser").pathSet(htd, bankUser);
        DB.save(htd);
        return bankUser;
    }

    /**
     * All requests of these tests are made as the admin login created in each test.
     */
    static Http.Request post(String path, Map<String, String> form) {
        return Installation.post(path, form, "admin");
    }

    static Http.Request get(String path) {
        return Installation.get(path, "admin");
    }

    /**
     * The keys bankId[tenant] and user[bankId] select the bank per tenant and the bank user per
     * bank, as the form posts them; the result is a mutable HashMap so callers can add or remove
     * fields. Monday to Friday once a day at 6:30 is stored as days "2-6".
     */
    static Map<String, String> dailyForm(BankSettings bank, BankUser bankUser, String type) {
        int tenant = Tenant.getATenant().getId();
        Map<String, String> form = new HashMap<>(Map.of("tenantId", String.valueOf(tenant), "bankId[" + tenant + "]", bank.getBankId().toString(),
                "user[" + bank.getBankId() + "]", bankUser.getId().toString(), "schedulerType", type, "weekOrMonth", "0",
                "onceADay", "true", "dailyHours", "6", "dailyMins", "30"));
        for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday"}) {
            form.put(day, "true");
        }
        return form;
    }

    /**
     * The pattern only matches when checked directly follows the name attribute, separated by
     * whitespace alone.
     */
    private static boolean checked(String page, String box) {
        return Pattern.compile("name=\"" + box + "\"\\s*checked").matcher(page).find();
    }

    /**
     * The closing quote is part of the search, so the link of schedule 1 does not match inside
     * that of schedule 12; -1 means the schedule is not on the page.
     */
    private static int linkPosition(String page, Scheduler scheduler) {
        return page.indexOf("/fetchschedule/edit/" + scheduler.getId() + "\"");
    }

    @Test
    public void schedulesListNewEditDeleteFetchAndMissingSchedules() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankSettings commerzbank = AccountsTest.bank("Commerzbank");
            BankSettings sparkasse = AccountsTest.bank("Sparkasse Köln");
            BankUser cbUser = readyBankUser(commerzbank, admin, "ADMIN01");
            BankUser spUser = readyBankUser(sparkasse, admin, "ADMIN02");
            FetchSchedule controller = app.injector().instanceOf(FetchSchedule.class);

            assertTrue(contentAsString(controller.newSchedulerForm(get("/fetchschedule/new"))).contains("name=\"schedulerType\""));
            // A valid new schedule redirects; the two accepted forms store one schedule each.
            assertEquals(Helpers.SEE_OTHER, controller.newScheduler(post("/fetchschedule/new", dailyForm(commerzbank, cbUser, "statements"))).status());
            Map<String, String> interval = dailyForm(sparkasse, spUser, "advices");
            // Twice an hour from 6:00 to 18:00 instead of once a day: stored as interval
            // THIRTY_MINUTES with hour "6-18".
            interval.putAll(Map.of("onceADay", "false", "interval", "30", "startHours", "6", "startMinute", "0", "endHours", "18"));
            assertEquals(Helpers.SEE_OTHER, controller.newScheduler(post("/fetchschedule/new", interval)).status());
            // No day chosen: the form comes back with the error and nothing is stored.
            Map<String, String> noDay = dailyForm(sparkasse, spUser, "bka");
            for (String day : new String[] {"monday", "tuesday", "wednesday", "thursday", "friday"}) {
                noDay.remove(day);
            }
            Result refused = controller.newScheduler(post("/fetchschedule/new", noDay));
            // A refused form is answered with 200 and the form again, not a redirect, which is why
            // the count below stays at 2.
            assertEquals(Helpers.OK, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertEquals(2, DB.find(Scheduler.class).findCount());

            Scheduler statements = DB.find(Scheduler.class).where().eq("bank", commerzbank).findOne();
            Scheduler advices = DB.find(Scheduler.class).where().eq("bank", sparkasse).findOne();
            // The statements type is stored as the class name of StatementsPreScheduler.
            assertEquals(StatementsPreScheduler.class.getName(), statements.getOrderOrFileType());
            assertEquals("2-6", statements.getDays());
            assertEquals(cbUser.getId(), statements.getBankUser().getId());
            assertEquals(Scheduler.Interval.THIRTY_MINUTES, advices.getInterval());
            assertEquals("6-18", advices.getHour());

            String edit = contentAsString(controller.editMode(get("/fetchschedule/edit/" + statements.getId() + "/editMode"), statements.getId()));
            assertTrue(checked(edit, "monday") && checked(edit, "friday"));
            // Only the five weekdays of the form come back checked; day2 is a further box that
            // must stay unchecked.
            assertFalse(checked(edit, "saturday") || checked(edit, "sunday") || checked(edit, "day2"));
            assertTrue(contentAsString(controller.edit(get("/fetchschedule/edit/" + statements.getId()), statements.getId())).contains("Commerzbank"));
            Map<String, String> changed = dailyForm(commerzbank, cbUser, "statements");
            changed.put("dailyMins", "45");
            assertEquals(Helpers.SEE_OTHER, controller.update(post("/fetchschedule/edit/" + statements.getId(), changed), statements.getId()).status());
            statements = Scheduler.findById(statements.getId());
            // Removing one leading zero lets the check accept the minute stored as either "45" or
            // "045".
            assertEquals("45", statements.getMinute().replaceFirst("^0", ""));
            // The update keeps the weekday range unchanged.
            assertEquals("2-6", statements.getDays());

            String list = contentAsString(controller.index(get("/fetchschedule")));
            assertTrue(linkPosition(list, statements) >= 0 && linkPosition(list, advices) >= 0);
            // Column 0 descending must put the second schedule ahead of the first.
            controller.indexSort(get("/fetchschedule/sort"), 0, false);
            list = contentAsString(controller.index(get("/fetchschedule")));
            assertTrue(linkPosition(list, advices) < linkPosition(list, statements));
            // Page size 1 then leaves only the first row of that descending order.
            controller.indexPageSize(get("/fetchschedule/page"), 0, 1);
            list = contentAsString(controller.index(get("/fetchschedule")));
            assertTrue(linkPosition(list, advices) >= 0 && linkPosition(list, statements) < 0);
            // The page size is widened again because it persists for the later list calls.
            controller.indexPageSize(get("/fetchschedule/page"), 0, 200);
            controller.index_tenant(get("/fetchschedule/tenant"), Tenant.getATenant().getId());
            // Filtering on the 30 minute interval with type -1 keeps only the interval schedule.
            controller.index_filter(post("/fetchschedule/filter", Map.of("interval", "30", "type", "-1")), true);
            list = contentAsString(controller.index(get("/fetchschedule")));
            assertTrue(linkPosition(list, advices) >= 0 && linkPosition(list, statements) < 0);
            // An empty filter with false shows both schedules again.
            controller.index_filter(post("/fetchschedule/filter", Map.of()), false);
            list = contentAsString(controller.index(get("/fetchschedule")));
            assertTrue(linkPosition(list, advices) >= 0 && linkPosition(list, statements) >= 0);

            // Placeholders in the export directory are replaced by example values; an unknown
            // placeholder gives 400.
            assertEquals("EXAMPLEHOST/HPD", contentAsString(controller.getExampleExportDir("{HOSTID}/{ORDERTYPE}", "free")));
            assertEquals(Helpers.BAD_REQUEST, controller.getExampleExportDir("{NOSUCH}", "free").status());

            // The comma-separated ids in the text field start one fetch each, and the flash
            // reports the number started.
            Result fetched = controller.fetch(post("/fetchschedule/fetch", Map.of("text", statements.getId() + "," + advices.getId())))
                    .toCompletableFuture().get();
            assertEquals("Fetches started: 2", fetched.flash().get("success").orElse(null));
            Result single = controller.fetchSchedule(post("/fetchschedule/fetch/" + advices.getId(), Map.of()), advices.getId()).toCompletableFuture().get();
            assertTrue(single.flash().get("success").isPresent());
            // An id with no schedule gives a warning flash instead of failing.
            Result missing = controller.fetchSchedules(post("/fetchschedule/fetchSchedules", Map.of("text", "99999")), null).toCompletableFuture().get();
            assertTrue(missing.flash().get("warning").isPresent());
            assertTrue(controller.reschedule(get("/fetchschedule/reschedule"), statements.getId()).flash().get("success").isPresent());
            assertTrue(controller.resetSchedulers(get("/fetchschedule/reset")).flash().get("success").isPresent());

            // The bank switches on statements, advices, PDF statements and other PDF documents, none with an order type of
            // its own (as the bank details store the default): the schedules it lacks are offered and created.
            CMBank cm = CMBank.get(commerzbank);
            cm.setStatementFetchActivated(true);
            cm.setAdviceFetchActivated(true);
            cm.setBkaFetchActivated(true);
            cm.setBkiFetchActivated(true);
            cm.save();
            // Missing schedules are offered under keys of bank id, underscore and type; the bank
            // already has a statements schedule, so that one is not offered.
            String page = contentAsString(controller.createMissingSchedulesPage(get("/fetchschedule/createmissing"), "", null));
            String key = commerzbank.getBankId() + "_";
            assertTrue(page.contains(key + "advices") && page.contains(key + "bka") && page.contains(key + "bki") && !page.contains(key + "statements"));
            Result created = controller.createMissingSchedules(post("/fetchschedule/createmissing", Map.of(
                    "selectedSchedules[" + key + "advices].selected", "true", "selectedSchedules[" + key + "advices].frequency", "FREQUENCY_HOURLY",
                    "selectedSchedules[" + key + "bka].selected", "true", "selectedSchedules[" + key + "bka].frequency", "FREQUENCY_DAILY",
                    "selectedSchedules[" + key + "bki].selected", "true", "selectedSchedules[" + key + "bki].frequency", "FREQUENCY_DAILY")))
                    .toCompletableFuture().get();
            assertEquals(Helpers.SEE_OTHER, created.status());
            List<Scheduler> ofCommerzbank = DB.find(Scheduler.class).where().eq("bank", commerzbank).findList();
            // Four schedules: the statements schedule from before and the three created here.
            assertEquals(4, ofCommerzbank.size());
            Scheduler bki = ofCommerzbank.stream().filter(s -> BkiPreScheduler.class.getName().equals(s.getOrderOrFileType())).findFirst().get();
            StandInBank.put(commerzbank, "BKI", "dokument.pdf", "%PDF-1.4".getBytes());
            controller.fetchSchedule(post("/fetchschedule/fetch/" + bki.getId(), Map.of()), bki.getId()).toCompletableFuture().get();
            // The fetch runs in the background, so the test polls for the Fetch row of the BKI
            // file.
            waitFor(() -> DB.find(Fetch.class).where().eq("orderType", "BKI").exists());
            Scheduler vmk = ofCommerzbank.stream().filter(s -> AdvicePreScheduler.class.getName().equals(s.getOrderOrFileType())).findFirst().get();
            StandInBank.put(commerzbank, "VMK", "advices.sta", ":20:ADVICE\r\n-".getBytes());
            controller.fetchSchedule(post("/fetchschedule/fetch/" + vmk.getId(), Map.of()), vmk.getId()).toCompletableFuture().get();
            waitFor(() -> DB.find(Fetch.class).where().eq("scheduler", vmk).eq("orderType", "VMK").exists());
            // The hourly frequency is stored as interval HOURLY over hours "6-17".
            assertTrue(ofCommerzbank.stream().anyMatch(s -> s.getInterval() == Scheduler.Interval.HOURLY && "6-17".equals(s.getHour())));

            // A deactivated bank access loses its schedule.
            spUser.setDeactivated(true);
            spUser.save();
            // After the second bank's user is deactivated, adjusting assigned users clears that
            // bank's schedule user and keeps the first bank's.
            assertTrue(controller.adjustAssignedUsers(get("/fetchschedule/adjustusers"), null).flash().get("success").isPresent());
            assertNull(Scheduler.findById(advices.getId()).getLoginUser());
            assertNotNull(Scheduler.findById(statements.getId()).getLoginUser());

            // The bank's customer data (HTD) let ADMIN01 fetch statements, C53 and HAC only: saving the PDF statement schedule warns,
            // and once it is gone it is not offered again.
            StandInBank.put(commerzbank, "HTD", "htd.xml", ("<HTDResponseOrderData xmlns=\"urn:org:ebics:H004\"><PartnerInfo>"
                    + "<OrderInfo><OrderType>BKA</OrderType><TransferType>Download</TransferType></OrderInfo></PartnerInfo>"
                    + "<UserInfo><UserID Status=\"1\">ADMIN01</UserID><Name>Admin</Name><Permission AuthorisationLevel=\"T\">"
                    + "<OrderTypes>STA C53 HAC</OrderTypes></Permission></UserInfo></HTDResponseOrderData>").getBytes());
            // updateHTD fetches the HTD file just placed at StandInBank and reports success
            // through the future.
            assertTrue(Banks.updateHTD(cbUser, null).get());
            Scheduler bka = ofCommerzbank.stream().filter(s -> BkaPreScheduler.class.getName().equals(s.getOrderOrFileType())).findFirst().get();
            Result warned = controller.update(post("/fetchschedule/edit/" + bka.getId(), dailyForm(commerzbank, cbUser, "bka")), bka.getId());
            // Saving the BKA schedule is not refused; it warns that one of its order types is not
            // in the user's permissions.
            assertEquals("No permission for 1 order type(s) of the schedule: BKA", warned.flash().get("warning").orElse(null));
            // The bank refuses ADMIN01 the PDF statements: they stay at the bank, and the fetch records the refusal.
            StandInBank.put(commerzbank, "BKA", "auszug.pdf", "%PDF-1.4".getBytes());
            controller.fetchSchedule(post("/fetchschedule/fetch/" + bka.getId(), Map.of()), bka.getId()).toCompletableFuture().get();
            // The refused fetch is still recorded, with return code 090003.
            waitFor(() -> DB.find(Fetch.class).where().eq("orderType", "BKA").eq("returnCode", "090003").exists());
            // The refused file stays in the bank's download folder, unlike fetched files, which
            // are taken away.
            assertEquals(1, Files.list(StandInBank.downloads(commerzbank, "BKA")).count());
            // No bank user of the bank may fetch them: adjusting the users leaves the schedule without one.
            controller.adjustAssignedUsers(get("/fetchschedule/adjustusers"), null);
            // With BKA allowed to no bank user of the bank, adjusting users leaves the schedule
            // without one.
            assertNull(Scheduler.findById(bka.getId()).getLoginUser());
            controller.deleteSchedule(post("/fetchschedule/delete/" + bka.getId(), Map.of()), bka.getId());
            // Once deleted, the BKA schedule is not offered as missing again, since the
            // permissions exclude it.
            assertFalse(contentAsString(controller.createMissingSchedulesPage(get("/fetchschedule/createmissing"), "", null)).contains(key + "bka"));

            assertEquals(Helpers.SEE_OTHER, controller.deleteSchedule(post("/fetchschedule/delete/" + advices.getId(), Map.of()), advices.getId()).status());
            assertNull(Scheduler.findById(advices.getId()));
            // The joined ids still hold the BKA schedule deleted above; the bulk delete of them
            // leaves no schedule at all.
            String ids = ofCommerzbank.stream().map(s -> s.getId().toString()).reduce((a, b) -> a + "," + b).get();
            controller.delete(post("/fetchschedule/delete", Map.of("text", ids)));
            assertEquals(0, DB.find(Scheduler.class).findCount());
        } finally {
            Helpers.stop(app);
        }
    }

    /**
     * The booking argument carries sign and amount, e.g. "C250,00" or "D100,50"; the statement
     * dates are fixed and the text ends with CRLF.
     */
    private static String mt940(String iban, String opening, String booking, String closing) {
        return String.join("\r\n", ":20:STARTUMS", ":25:" + iban, ":28C:1/1", ":60F:C261210EUR" + opening,
                ":61:2612111211" + booking + "NTRFNONREF", ":86:Gutschrift", ":62F:C261211EUR" + closing, "-") + "\r\n";
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls of 100 ms, about 20 seconds, for work the fetch threads do in the
        // background.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The last check repeats the condition so a timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void fetchBringsStatementsOpenOrdersAndProtocolFromTheStandInBank() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            BankSettings bank = AccountsTest.bank("Commerzbank");
            BankUser bankUser = readyBankUser(bank, admin, "ADMIN01");
            Account giro = new Account();
            giro.setBank(bank);
            giro.setName("Girokonto");
            giro.setIban("DE89370400440532013000");
            giro.setCurrency("EUR");
            giro.save();
            Account tagesgeld = new Account();
            tagesgeld.setBank(bank);
            tagesgeld.setName("Tagesgeld");
            tagesgeld.setIban("DE02120300000000202051");
            tagesgeld.setCurrency("EUR");
            tagesgeld.save();
            CMBank cm = CMBank.get(bank);
            cm.setStatementFetchActivated(true);
            cm.setStatementFetchType("STA");
            cm.save();
            StandInBank.put(bank, "STA", "giro.sta", mt940("DE89370400440532013000", "1000,00", "C250,00", "1250,00").getBytes());
            StandInBank.put(bank, "STA", "tagesgeld.sta", mt940("DE02120300000000202051", "5000,00", "D100,50", "4899,50").getBytes());
            // The BKA PDF at the bank is what the free schedule below must export.
            StandInBank.put(bank, "BKA", "auszug.pdf", "%PDF-1.4 Kontoauszug".getBytes());

            FetchSchedule controller = app.injector().instanceOf(FetchSchedule.class);
            controller.newScheduler(post("/fetchschedule/new", dailyForm(bank, bankUser, "statements")));
            Map<String, String> free = dailyForm(bank, bankUser, "free");
            // A free schedule names its order type and export directory; {HOSTID}/{ORDERTYPE}
            // resolves to the host id and BKA, the path checked below.
            free.putAll(Map.of("orderType", "BKA", "exportDir", "{HOSTID}/{ORDERTYPE}", "dailyMins", "40"));
            controller.newScheduler(post("/fetchschedule/new", free));
            // The CRZ schedule has no export directory; its status report, with one ACCP and one
            // RJCT transaction, must become a Notification with one rejection.
            free.putAll(Map.of("orderType", "CRZ", "exportDir", "", "dailyMins", "50"));
            controller.newScheduler(post("/fetchschedule/new", free));
            StandInBank.put(bank, "CRZ", "status.xml", ("<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt>"
                    + "<OrgnlPmtInfAndSts><TxInfAndSts><TxSts>ACCP</TxSts></TxInfAndSts><TxInfAndSts><TxSts>RJCT</TxSts></TxInfAndSts>"
                    + "</OrgnlPmtInfAndSts></CstmrPmtStsRpt></Document>").getBytes());
            List<Scheduler> schedules = DB.find(Scheduler.class).orderBy("id").findList();
            assertEquals(3, schedules.size());
            // All three schedules fetched at once; the results are awaited one by one below.
            controller.fetch(post("/fetchschedule/fetch", Map.of("text", schedules.get(0).getId() + "," + schedules.get(1).getId()
                    + "," + schedules.get(2).getId()))).toCompletableFuture().get();
            waitFor(() -> DB.find(Notification.class).exists());
            Notification notification = DB.find(Notification.class).findOne();
            assertEquals("CRZ", notification.getOrderType());
            assertEquals(1, notification.getNbOfRjct().intValue());

            File exported = new File(workspace, "export/" + bank.getHostId() + "/BKA/auszug.pdf");
            waitFor(exported::exists);
            assertEquals(1, DB.find(CmBooking.class).where().eq("account", giro).findCount());
            // compareTo is used because BigDecimal equals would also compare the scale.
            assertEquals(0, new BigDecimal("250.00").compareTo(DB.find(CmBooking.class).where().eq("account", giro).findOne().getAmount()));
            // The debit booking of the tagesgeld file is stored as a negative amount.
            assertEquals(0, new BigDecimal("-100.50").compareTo(DB.find(CmBooking.class).where().eq("account", tagesgeld).findOne().getAmount()));
            assertEquals(0, new BigDecimal("1250.00").compareTo(DB.find(CmStatement.class).where().eq("account", giro).findOne().getClosingBalance()));
            assertEquals(0, new BigDecimal("4899.50").compareTo(DB.find(CmStatement.class).where().eq("account", tagesgeld).findOne().getClosingBalance()));
            // One Fetch row per STA file, two in all.
            assertEquals(2, DB.find(Fetch.class).where().eq("orderType", "STA").findCount());
            // The fetched statements are marked new: the overview's download of new statements brings their files.
            Result unread = app.injector().instanceOf(CmAccountOverview.class).downloadNewStatements(get("/cm/downloadNewStatements"));
            assertEquals("application/zip", unread.contentType().orElse(null));
            List<String> zipped = new java.util.ArrayList<>();
            // The zip is read entry by entry to collect the file names of the new statements.
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(Installation.bytes(app, unread)))) {
                for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    zipped.add(entry.getName());
                }
            }
            assertTrue(zipped.contains("giro.sta") && zipped.contains("tagesgeld.sta"));
            assertEquals("%PDF-1.4 Kontoauszug", Files.readString(exported.toPath()));
            // The fetched STA files are gone from the bank's download folder.
            assertEquals(0, Files.list(StandInBank.downloads(bank, "STA")).count());
            assertNotNull(Scheduler.findById(schedules.get(0).getId()).getLastFetch());

            // An order sent to the bank lands in its outbox and in the customer protocol the next fetch brings.
            String orderNumber = EbicsUtil.getEbicsWorker(bankUser).sendFile(() -> new ByteArrayInputStream("<Document/>".getBytes()),
                    "pain.xml", "CCT", null, false, null);
            assertEquals("<Document/>", Files.readString(StandInBank.outbox(bank).resolve(orderNumber + ".dat")));
            // Fetching the statements schedule again also brings the customer protocol that
            // records the sent order.
            controller.fetchSchedule(post("/fetchschedule/fetch/" + schedules.get(0).getId(), Map.of()), schedules.get(0).getId())
                    .toCompletableFuture().get();
            waitFor(() -> DB.find(HacEntry.class).where().eq("orderId", orderNumber).exists());
            HacEntry hac = DB.find(HacEntry.class).where().eq("orderId", orderNumber).findOne();
            assertEquals("ADMIN01", hac.getUserId());
            // The protocol entry's action is stored as the ordinal of the HAC action enum.
            assertEquals(HAC30Entry.Action.ORDER_HAC_FINAL_POS.ordinal(), hac.getAction().intValue());
            Send send = new Send();
            send.setBank(bank);
            send.setOrderNumber(orderNumber);
            // The send's ticket is read from the stored protocol entries, in English.
            assertTrue(new SendOrderHandler(send).getTicketFromProtocol(java.util.Locale.ENGLISH).contains("DS06: Order transferred for processing"));

            // Orders awaiting signatures: the HVU answer waiting at the bank becomes the open orders the start page counts.
            DsBank ds = DsBank.get(bank);
            ds.setActivated(true);
            ds.save();
            StandInBank.put(bank, "HVU", "hvu.xml", ("<HVUResponseOrderData xmlns=\"urn:org:ebics:H004\"><OrderDetails><OrderType>CCT</OrderType>"
                    + "<OrderID>B001</OrderID><OrderDataSize>1200</OrderDataSize><SigningInfo readyToBeSigned=\"true\" NumSigRequired=\"2\" NumSigDone=\"1\"/>"
                    + "<OriginatorInfo><PartnerID>KUNDE1</PartnerID><UserID>OTHER01</UserID><Name>Erika Muster</Name>"
                    + "<Timestamp>2026-12-14T09:30:00Z</Timestamp></OriginatorInfo></OrderDetails></HVUResponseOrderData>").getBytes());
            // Application here is the controller of this package; the Play type is written with
            // its full name throughout for that reason.
            Result des = app.injector().instanceOf(Application.class).fetchDesOverview(get("/index/fetch_desoverview"));
            assertTrue(contentAsString(des).contains("\"numberOfNewDesOrders\":1"));
            DsOpenOrder open = DsOpenOrder.queryForBankUser(bankUser).findOne();
            assertEquals("B001", open.getOrderId());
            // Two signatures are required with one done, as in the HVU answer.
            assertEquals(2, open.getNumSigRequired().intValue());
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void setupStartsTheTimersOfStoredSchedules() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        // These are declared outside the try because the second start reads them.
        BankSettings bank;
        Account giro;
        Scheduler scheduler;
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            bank = AccountsTest.bank("Commerzbank");
            readyBankUser(bank, admin, "ADMIN01");
            giro = new Account();
            giro.setBank(bank);
            giro.setName("Girokonto");
            giro.setIban("DE89370400440532013000");
            giro.setCurrency("EUR");
            giro.save();
            // Stored without the program, so no timer is set before the next start; due in 20 to 80 seconds.
            java.util.Calendar due = java.util.Calendar.getInstance();
            due.add(java.util.Calendar.SECOND, 80);
            due.set(java.util.Calendar.SECOND, 0);
            scheduler = new Scheduler();
            scheduler.setBank(bank);
            scheduler.setLoginUser(admin);
            scheduler.setOrderOrFileType("STA");
            // Any year, every day of the week, and no repeat within the day: one fetch at the due
            // hour and minute.
            scheduler.setYear("-");
            scheduler.setDays("1-7");
            scheduler.setHour(String.valueOf(due.get(java.util.Calendar.HOUR_OF_DAY)));
            scheduler.setMinute(String.valueOf(due.get(java.util.Calendar.MINUTE)));
            scheduler.setInterval(Scheduler.Interval.NONE);
            scheduler.save();
        } finally {
            Helpers.stop(app);
        }
        // A new start of the program, as after a restart: the setup runs from config.ini again.
        Setup.SETUP_COMPLETE = false;
        app = Installation.start(root);
        try {
            // Getting Setup from the injector runs the setup of the new start.
            app.injector().instanceOf(Setup.class);
            assertTrue(Setup.SETUP_COMPLETE);
            int id = scheduler.getId();
            // Setup fetches each schedule once at start; what the bank holds after that comes with the timer.
            waitFor(() -> Scheduler.findById(id).getLastFetch() != null);
            java.util.Date atStart = Scheduler.findById(id).getLastFetch();
            // The statement is placed only after the start-up fetch, so only the timer fetch can
            // import it.
            StandInBank.put(bank, "STA", "giro.sta", mt940("DE89370400440532013000", "1000,00", "C250,00", "1250,00").getBytes());
            // Up to 1300 polls of 100 ms, about 130 seconds, longer than waitFor's 20 seconds
            // because the timer fires up to 80 seconds after storing.
            for (int i = 0; i < 1300 && !DB.find(CmBooking.class).where().eq("account", giro).exists(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, DB.find(CmBooking.class).where().eq("account", giro).findCount());
            // A second fetch after the start-up one shows the timer ran.
            assertTrue(Scheduler.findById(id).getLastFetch().after(atStart));
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void fetchedFilesAreFetchedByHandListedFilteredDownloadedPrintedReprocessedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Account giro = SentTest.readyBankWithAccount(admin);
            BankSettings bank = giro.getBank();
            // The bank lets ADMIN01 fetch STA, C53 and the protocol only.
            StandInBank.put(bank, "HTD", "htd.xml", ("<HTDResponseOrderData xmlns=\"urn:org:ebics:H004\"><UserInfo><UserID Status=\"1\">ADMIN01</UserID>"
                    + "<Name>Admin</Name><Permission AuthorisationLevel=\"T\"><OrderTypes>STA C53 HAC</OrderTypes></Permission></UserInfo>"
                    + "</HTDResponseOrderData>").getBytes());
            // The bank user updated here is the one readyBankWithAccount gave the admin.
            assertTrue(Banks.updateHTD(BankUser.findBankUser(bank, admin), null).get());
            Fetched controller = app.injector().instanceOf(Fetched.class);
            byte[] camt = CmAccountOverviewTest.CAMT053.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            StandInBank.put(bank, "C53", "auszug.xml", camt);
            StandInBank.put(bank, "STA", "giro.sta", mt940("DE89370400440532013000", "1000,00", "C250,00", "1250,00").getBytes());
            // A manual fetch of one order type with no date range.
            Map<String, String> manual = new HashMap<>(Map.of("bankId", bank.getBankId().toString(), "fromToFetch", "false"));
            for (String type : new String[] {"C53", "C52", "STA"}) {
                manual.put("orderOrFileType", type);
                Result done = controller.fetchFile(post("/fetched/fetch", manual)).toCompletableFuture().get();
                // STA and C53 fetch one file each; C52 is outside the permissions, so the bank
                // refuses it and the error flash carries its return code.
                assertEquals(type.equals("C52") ? "Fetch failed: C52 090003" : "1 file(s) fetched.",
                        done.flash().get(type.equals("C52") ? "error" : "success").orElse(null));
            }
            // The STA statement is imported as a scheduled fetch imports it.
            assertEquals(0, new BigDecimal("1250.00").compareTo(DB.find(CmStatement.class).where().eq("account", giro).findOne().getClosingBalance()));
            // The form posted as shown, with a German and with an English browser: its dates are read in the language shown.
            for (String lang : new String[] {"de", "en"}) {
                // The date fields are read from the form as rendered in that language and posted
                // back in the same language, so each post must be accepted.
                String shown = contentAsString(controller.fetchFileForm(Installation.asUser(Helpers.fakeRequest("GET", "/fetched/fetch")
                        .header("Accept-Language", lang), "admin").build()));
                Map<String, String> asShown = new HashMap<>(manual);
                asShown.put("fromDate", SentTest.field(shown, "fromDate"));
                asShown.put("toDate", SentTest.field(shown, "toDate"));
                assertEquals(Helpers.SEE_OTHER, controller.fetchFile(Installation.asUser(Helpers.fakeRequest("POST", "/fetched/fetch")
                        .header("Accept-Language", lang).bodyForm(asShown), "admin").build()).toCompletableFuture().get().status());
            }
            // A from date after the to date is refused with 400 and an error in the page.
            manual.putAll(Map.of("fromToFetch", "true", "fromDate", "15.12.2026", "toDate", "01.12.2026"));
            Result refused = controller.fetchFile(post("/fetched/fetch", manual)).toCompletableFuture().get();
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("Error: invalid date range"));

            Fetch c53 = DB.find(Fetch.class).where().eq("orderType", "C53").findOne();
            // The refused C52 fetch has a Fetch row of its own.
            Fetch c52 = DB.find(Fetch.class).where().eq("orderType", "C52").findOne();
            Fetch sta = DB.find(Fetch.class).where().eq("orderType", "STA").findOne();
            play.i18n.Messages messages = app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(get("/fetched"));
            String list = contentAsString(controller.index(get("/fetched")));
            // The list shows the file name, the formatted size, the fetch time with seconds and
            // the login of the user who fetched.
            assertTrue(list.contains("auszug.xml") && list.contains(views.Utils.getFormattedDataSize(messages, (long) camt.length))
                    && list.contains(views.html.dateTimeSeconds.render(c53.getFetchTime(), messages).body().trim()) && list.contains("<td >admin</td>"));
            assertTrue(list.contains("Refused by the bank (090003)") && list.contains("giro.sta"));
            // Comparator 0 on order type C53 keeps only the C53 fetch.
            controller.filter(post("/fetched/filter", Map.of("orderType", "C53", "orderTypeComparator", "0")), true);
            list = contentAsString(controller.index(get("/fetched")));
            assertTrue(list.contains("auszug.xml") && !list.contains("giro.sta") && !list.contains("(090003)"));
            // The empty filter with false lifts the filtering again.
            controller.filter(post("/fetched/filter", Map.of()), false);

            assertArrayEquals(camt, Installation.bytes(app, controller.getFetchedFile(get("/fetched/file/" + c53.getId()), c53.getId())));
            // The zip holds the two fetched files under their names in the order of the ids.
            Map<String, byte[]> zip = SentTest.zipFiles(app, controller.getZipFile(post("/fetched/zipfile", Map.of("text", c53.getId() + "," + sta.getId()))));
            assertEquals(List.of("auszug.xml", "giro.sta"), List.copyOf(zip.keySet()));
            assertArrayEquals(camt, zip.get("auszug.xml"));
            // The printed PDF must contain text from the camt.053 statement.
            assertTrue(Installation.pdfText(app, controller.print(get("/fetched/print/" + c53.getId()), c53.getId())).contains("SAMMLER-1"));

            // Once the bank's statements are camt.053, the post-processing run again imports the fetched one.
            CMBank cm = CMBank.get(bank);
            cm.setStatementFetchActivated(true);
            cm.setStatementFetchType("C53");
            cm.save();
            // Post-processing again uses the current bank settings, so with C53 as statement type
            // the fetched camt.053 is imported.
            controller.restartPostProcessing(post("/fetched/reprocess", Map.of("text", c53.getId().toString())));
            assertTrue(DB.find(CmStatement.class).where().eq("account", giro).eq("closingBalance", new BigDecimal("950.00")).exists());

            // The stored file is looked up before the delete so its removal from disk can be
            // checked after.
            File staFile = de.businesslogics.banking.api.WorkspaceFileSystem.getFile(sta.getData());
            // A single delete by id and a bulk delete by ids each remove both the row and, for
            // STA, its file.
            controller.deleteFetchedFile(get("/fetched/" + c52.getId() + "/delete"), c52.getId());
            controller.delete(post("/fetched/delete", Map.of("text", sta.getId().toString())));
            assertNull(DB.find(Fetch.class, c52.getId()));
            assertNull(DB.find(Fetch.class, sta.getId()));
            assertFalse(staFile.exists());
        } finally {
            Helpers.stop(app);
        }
    }
}
