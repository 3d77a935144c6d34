/*
 * Drives the standing-order controller end to end inside a freshly installed application, posting
 * the same form fields a browser would and then reading the stored PeriodicPayment and OpenPayment
 * rows through Ebean. Every step shares one database and the steps must run in the written order,
 * because later checks count rows and read next execution dates that earlier steps left behind.
 * Three orders are created first, then listed, foldered, edited, executed, saved, printed,
 * exported, copied and deleted. At the end the daily execution runner runs twice against dates set
 * directly on the orders. The small date helpers convert between LocalDate, Date and the German
 * medium date text put into the form, and workingDay reproduces the weekend shift the assertions
 * expect.
 */
package controllers;

import static controllers.Installation.bytes;
import static controllers.PaymentTemplatesTest.account;
import static controllers.PaymentTemplatesTest.call;
import static controllers.PaymentTemplatesTest.sepaTransfer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import controllers.util.PeriodicPaymentExecutionRunnerImpl;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Tenant;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** Standing orders: made through the program's form, listed, foldered, edited, executed now and by the daily runner, saved, printed, exported, copied and deleted. */
public class PeriodicPaymentsTest {

    /**
     * Formats a day as the form fields are filled, in the German medium DateFormat style, going
     * through date so that the text and the stored Date agree in the system zone.
     */
    private static String text(LocalDate day) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN).format(date(day));
    }

    /**
     * Takes local midnight in the system default zone; day undoes this, so day(date(d)) gives d
     * back.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Reads a stored Date back as a local day in the same zone date uses, so comparisons ignore
     * the time of day.
     */
    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Moves a Saturday two days and a Sunday one day forward to Monday and returns any weekday
     * unchanged; public holidays are not considered.
     */
    private static LocalDate workingDay(LocalDate day) {
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        return day;
    }

    /**
     * Starts from PaymentTemplatesTest.sepaTransfer with a fixed recipient IBAN and adds the
     * schedule fields; when last is null the lastExecution field is left out entirely, which is
     * how an order without an end is posted.
     */
    private static Map<String, String> standingOrder(Account account, String recipient, String amount, String purpose, LocalDate first,
            LocalDate last, String interval) {
        Map<String, String> form = sepaTransfer(account, recipient, "DE75512108001245126199", amount, purpose);
        form.put("firstExecution", text(first));
        if (last != null) {
            form.put("lastExecution", text(last));
        }
        form.put("executionInterval", interval);
        return form;
    }

    /**
     * Orders by id and keeps the first row, because copies made later share the recipient; this
     * keeps returning the original order even while the copies exist.
     */
    private static PeriodicPayment order(String recipient) {
        return io.ebean.DB.find(PeriodicPayment.class).where().eq("recipient", recipient).orderBy("id").setMaxRows(1).findOne();
    }

    /**
     * Sorted by id, so getFirst, getLast and get(3) address an account's open payments in the
     * order they were made.
     */
    private static List<OpenPayment> open(Account account) {
        return io.ebean.DB.find(OpenPayment.class).where().eq("account", account).orderBy("id").findList();
    }

    @Test
    public void standingOrdersAreMadeListedEditedExecutedSavedPrintedCopiedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Account giro = account("Girokonto", "DE89370400440532013000");
            Account tagesgeld = account("Tagesgeld", "DE02120300000000202051");
            PeriodicPayments controller = app.injector().instanceOf(PeriodicPayments.class);
            LocalDate today = LocalDate.now();
            // Finds the first Saturday strictly after today, one to seven days ahead, so that the
            // first execution falls on a weekend and the stored date can be told apart from the
            // working day it shifts to.
            LocalDate saturday = today.plusDays(1);
            while (saturday.getDayOfWeek() != DayOfWeek.SATURDAY) {
                saturday = saturday.plusDays(1);
            }
            // saturday is reassigned in the loop and so is not effectively final; this copy can be
            // used inside the findPeriods lambda further down.
            LocalDate saturdayFirst = saturday;

            assertEquals(Helpers.OK, call(app, GET, "/periodicpayments/new", null, r -> controller.newPayment(r, "SEPA_TRANSFER")).status());
            // The rent order has no last date and a purpose with {MM}/{YYYY} placeholders; later
            // checks expect these to be filled from the execution date, while the generic purpose
            // keeps them.
            Result created = call(app, POST, "/periodicpayments/create", standingOrder(giro, "Lager AG", "1.200,00", "Miete Lager {MM}/{YYYY}",
                    saturday, null, "MONTHLY"), r -> controller.saveNewPayment(r, "SEPA_TRANSFER", "PERIODIC_PAYMENT"));
            // A successful create answers with a 303 redirect rather than a page.
            assertEquals(Helpers.SEE_OTHER, created.status());
            call(app, POST, "/periodicpayments/create", standingOrder(tagesgeld, "Stadtwerke", "80,50", "Strom Abschlag", today.plusDays(3),
                    today.plusDays(3).plusMonths(5), "MONTHLY"), r -> controller.saveNewPayment(r, "SEPA_TRANSFER", "PERIODIC_PAYMENT"));
            call(app, POST, "/periodicpayments/create", standingOrder(giro, "Reinigung KG", "45,00", "Reinigung", today.plusDays(10), null,
                    "WEEKLY"), r -> controller.saveNewPayment(r, "SEPA_TRANSFER", "PERIODIC_PAYMENT"));
            PeriodicPayment rent = order("Lager AG");
            PeriodicPayment power = order("Stadtwerke");
            PeriodicPayment cleaning = order("Reinigung KG");
            // The stored next date is the Saturday as entered, not yet shifted, and creating
            // orders makes no open payment, as the empty OpenPayment list shows.
            assertEquals(saturday, day(rent.getNextExecutionDate()));
            assertEquals("Miete Lager {MM}/{YYYY}", rent.getGenericPurpose());
            assertEquals(PeriodicPayment.ExecutionInterval.WEEKLY, cleaning.getExecutionInterval());
            assertTrue(io.ebean.DB.find(OpenPayment.class).findList().isEmpty());

            // A first date after the last one is refused with the field marked; nothing is stored.
            Result refused = call(app, POST, "/periodicpayments/create", standingOrder(giro, "Falsch", "5,00", "Falsch", today.plusDays(10),
                    today.plusDays(5), "MONTHLY"), r -> controller.saveNewPayment(r, "SEPA_TRANSFER", "PERIODIC_PAYMENT"));
            // A refused form is rendered again with status 200 rather than redirected, and the bad
            // field is marked "is-invalid"; the count staying at three shows that nothing was
            // stored.
            assertEquals(Helpers.OK, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));
            assertEquals(3, io.ebean.DB.find(PeriodicPayment.class).findCount());

            // The list, sorted by amount both ways, paged, and filtered on the account.
            call(app, GET, "/periodicpayments/indexSort", null, r -> controller.indexSort(r, 3, false));
            String list = contentAsString(call(app, GET, "/periodicpayments", null, r -> controller.index(r, false)));
            assertTrue(list.indexOf("Lager AG") < list.indexOf("Stadtwerke") && list.indexOf("Stadtwerke") < list.indexOf("Reinigung KG"));
            // No row shows the unknown-creator text, and the logged-in admin appears as a creator.
            assertTrue(!list.contains("Creator unknown") && list.contains(">admin<"));
            call(app, GET, "/periodicpayments/indexSort", null, r -> controller.indexSort(r, 3, true));
            list = contentAsString(call(app, GET, "/periodicpayments", null, r -> controller.index(r, false)));
            assertTrue(list.indexOf("Reinigung KG") < list.indexOf("Stadtwerke") && list.indexOf("Stadtwerke") < list.indexOf("Lager AG"));
            // Page 0 with size 1 under the ascending sort shows only the cleaning order; the next
            // call with size 50 makes the page large enough again for all rows.
            call(app, GET, "/periodicpayments_pages", null, r -> controller.indexWithPage(r, 0, 1, -1));
            list = contentAsString(call(app, GET, "/periodicpayments", null, r -> controller.index(r, false)));
            assertTrue(list.contains("Reinigung KG") && !list.contains("Stadtwerke") && !list.contains("Lager AG"));
            call(app, GET, "/periodicpayments_pages", null, r -> controller.indexWithPage(r, 0, 50, -1));
            // Filtering on the Tagesgeld account leaves only its single order, the power order;
            // the empty post with false afterwards is made without any check.
            call(app, POST, "/periodicpayments/filterForm", Map.of("account", tagesgeld.getId().toString()), r -> controller.filterForm(r, true));
            list = contentAsString(call(app, GET, "/periodicpayments", null, r -> controller.index(r, false)));
            assertTrue(list.contains("Stadtwerke") && !list.contains("Lager AG") && !list.contains("Reinigung KG"));
            call(app, POST, "/periodicpayments/filterForm", Map.of(), r -> controller.filterForm(r, false));

            // Folders: create, rename, move the rent in; later the folder goes and the order stays.
            Tenant tenant = Tenant.getATenant();
            call(app, POST, "/periodicpayments/newfolder", Map.of("name", "Fix", "tenantId", tenant.getId().toString()), controller::createNewFolder);
            // createNewFolder's result is not read, so the new folder is looked up by name; the
            // rename and the move then refer to it by id.
            PaymentFolder folder = io.ebean.DB.find(PaymentFolder.class).where().eq("name", "Fix").findOne();
            call(app, POST, "/periodicpayments/changefolder", Map.of("name", "Fixkosten", "tenantId", tenant.getId().toString(),
                    "folderId", folder.getId().toString()), controller::changeFolderName);
            assertEquals("Fixkosten", io.ebean.DB.find(PaymentFolder.class, folder.getId()).getName());
            // paymentIds takes comma separated ids like the other bulk actions, here a single one.
            call(app, POST, "/periodicpayments/move", Map.of("folderId", folder.getId().toString(), "paymentContextType", "PERIODIC_PAYMENT",
                    "paymentIds", rent.getId().toString()), controller::moveToFolder);
            assertEquals(folder.getId(), order("Lager AG").getFolder().getId());

            // One order shown, opened for editing, changed; the periods of a schedule.
            assertTrue(contentAsString(call(app, GET, "/periodicpayments/" + rent.getId(), null, r -> controller.payment(r, rent.getId())))
                    .contains("Lager AG"));
            assertEquals(Helpers.OK, call(app, GET, "/periodicpayments/" + power.getId() + "/edit", null, r -> controller.paymentEdit(r, power.getId())).status());
            Map<String, String> changed = standingOrder(tagesgeld, "Stadtwerke", "85,00", "Strom Abschlag", today.plusDays(3),
                    today.plusDays(3).plusMonths(5), "MONTHLY");
            // The update form needs nextExecution on top of the creation fields; the amount is
            // compared with compareTo, so 85.00 matches whatever scale the stored BigDecimal has.
            changed.put("nextExecution", text(today.plusDays(3)));
            changed.put("targetFolder", "-3");
            assertEquals(Helpers.SEE_OTHER, call(app, POST, "/periodicpayments/update", changed, r -> controller.update(r, power.getId())).status());
            assertEquals(0, new BigDecimal("85.00").compareTo(order("Stadtwerke").getAmount()));
            // Asks for three monthly periods from the Saturday. The answer is the first and the
            // last date joined by a tab: the first as given, the last two months on and moved to a
            // working day.
            String periods = contentAsString(call(app, GET, "/periodicpayments/findPeriods", null,
                    r -> controller.findPeriods(r, text(saturdayFirst), "", "", "MONTHLY", 3, false)));
            assertEquals(text(saturdayFirst) + "\t" + text(workingDay(saturdayFirst.plusMonths(2))), periods);

            // Executed now: two selected, then one; the purpose is filled for the execution date, and
            // the rent's next date is the Saturday a month on (as a working day), not the Monday after.
            call(app, POST, "/periodicpayments/generate", Map.of("text", rent.getId() + "," + power.getId()), controller::generateNow);
            List<OpenPayment> giroOpen = open(giro);
            assertEquals(1, giroOpen.size());
            assertEquals(0, new BigDecimal("1200.00").compareTo(giroOpen.getFirst().getAmount()));
            LocalDate executed = day(giroOpen.getFirst().getExecutionDate());
            // {MM} becomes the two-digit month of the execution date and {YYYY} its year; month 3
            // gives "03".
            assertEquals("Miete Lager " + String.format("%02d/%d", executed.getMonthValue(), executed.getYear()), giroOpen.getFirst().getPurpose());
            // The next date is the scheduled Saturday plus one month, then moved to a working day,
            // and not the Monday after plus one month; so a Saturday the 6th leads to the 6th of
            // the next month, shifted only if that day is a weekend.
            assertEquals(workingDay(saturday.plusMonths(1)), day(order("Lager AG").getNextExecutionDate()));
            assertEquals(1, open(tagesgeld).size());
            assertEquals(workingDay(today.plusDays(3).plusMonths(1)), day(order("Stadtwerke").getNextExecutionDate()));
            call(app, POST, "/periodicpayments/" + cleaning.getId() + "/generate", Map.of(), r -> controller.generatePaymentNow(r, cleaning.getId()));
            assertEquals(2, open(giro).size());
            // The weekly order started at today plus 10 days; one execution adds seven, giving
            // today plus 17, moved off a weekend.
            assertEquals(workingDay(today.plusDays(17)), day(order("Reinigung KG").getNextExecutionDate()));

            // Saved as an archive of the payment files with an index.
            Result saved = call(app, POST, "/periodicpayments/save", Map.of("text", rent.getId() + "," + power.getId()), controller::savePayments);
            List<String> entries = new ArrayList<>();
            String index = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(app, saved)))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.add(entry.getName());
                    if (entry.getName().equals("index.csv")) {
                        index = new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    }
                }
            }
            assertEquals(3, entries.size());
            assertTrue(index.contains(rent.getId() + ";SEPA_TRANSFER") && index.contains("85.00"));
            Result one = call(app, POST, "/periodicpayments/" + cleaning.getId() + "/save", Map.of(), r -> controller.savePayment(r, cleaning.getId()));
            // The single-order archive is decoded as ISO-8859-1 only to search its raw bytes for
            // the entry name index.csv, which a zip keeps uncompressed in its headers; each byte
            // maps to one char.
            assertTrue(new String(bytes(app, one), java.nio.charset.StandardCharsets.ISO_8859_1).contains("index.csv"));

            // The overview printed and exported, each row with its next execution date.
            Result pdf = call(app, POST, "/periodicpayments/printoverview", Map.of("text", rent.getId() + "," + power.getId()), controller::printOverview);
            PdfReader reader = new PdfReader(bytes(app, pdf));
            String pdfText = new PdfTextExtractor(reader).getTextFromPage(1);
            // The PDF shows amounts in German format and the rent's next date as the shifted
            // working day.
            assertTrue(pdfText.contains("1.200,00") && pdfText.contains("85,00"));
            assertTrue(pdfText.contains(text(workingDay(saturday.plusMonths(1)))));
            Result csv = call(app, POST, "/periodicpayments/exportoverview", Map.of("text", ""), controller::exportOverview);
            String csvText = new String(bytes(app, csv), java.nio.charset.StandardCharsets.UTF_8);
            // An empty selection exports all three orders, and the rows are split on CRLF; four
            // lines are expected, one more than the orders.
            assertEquals(4, csvText.split("\r\n").length);
            assertTrue(csvText.contains(text(workingDay(saturday.plusMonths(1)))) && csvText.contains("Reinigung"));

            // Copies of two, then of one.
            call(app, POST, "/periodicpayments/duplicate", Map.of("text", rent.getId() + "," + power.getId()), controller::duplicate);
            call(app, POST, "/periodicpayments/" + cleaning.getId() + "/duplicate", Map.of(), r -> controller.duplicatePayment(r, cleaning.getId()));
            // Three copies bring the total to six; the rent's copy keeps the generic purpose with
            // its placeholders, so two rows carry it.
            assertEquals(6, io.ebean.DB.find(PeriodicPayment.class).findCount());
            assertEquals(2, io.ebean.DB.find(PeriodicPayment.class).where().eq("genericPurpose", "Miete Lager {MM}/{YYYY}").findCount());

            // With every policy set to "dontdelete", the folder is removed while the rent order
            // stays, now without a folder.
            call(app, POST, "/periodicpayments/deletefolder", Map.of("delete_folderId", folder.getId().toString(), "folderName", "Fixkosten",
                    "policyForOpenPayments", "dontdelete", "policyForSignedPayments", "dontdelete", "policyForPaymentTemplates", "dontdelete",
                    "policyForPeriodicPayments", "dontdelete"), controller::deleteFolder);
            assertNull(io.ebean.DB.find(PaymentFolder.class, folder.getId()));
            assertNull(order("Lager AG").getFolder());

            // The copies go: two selected, then one.
            List<PeriodicPayment> copies = io.ebean.DB.find(PeriodicPayment.class).where().gt("id", cleaning.getId()).orderBy("id").findList();
            call(app, POST, "/periodicpayments/delete", Map.of("text", copies.get(0).getId() + "," + copies.get(1).getId()), controller::delete);
            call(app, POST, "/periodicpayments/" + copies.get(2).getId() + "/delete", Map.of(), r -> controller.deletePayment(r, copies.get(2).getId()));
            assertEquals(3, io.ebean.DB.find(PeriodicPayment.class).findCount());
            assertNotNull(order("Lager AG"));

            // The daily runner: the rent falls due today and is made, the power order lies past its
            // last date and makes none, the cleaning is not due.
            PeriodicPayment due = order("Lager AG");
            // Dates are set directly on the entity and saved, skipping the form, so that the
            // runner finds the rent due today and the power order due but past its last date.
            due.setNextExecutionDate(date(today));
            due.save(null, false);
            PeriodicPayment ended = order("Stadtwerke");
            ended.setNextExecutionDate(date(today));
            ended.setLastExecutionDate(date(today.minusDays(1)));
            ended.save(null, false);
            // Errors the runner passes to its second argument are collected here, and the checks
            // after each run expect none.
            List<Throwable> caught = new ArrayList<>();
            new PeriodicPaymentExecutionRunnerImpl(null, caught::add).run();
            assertTrue(caught.isEmpty());
            // The rent adds the third giro payment, the power order adds nothing to tagesgeld, and
            // the cleaning, due about two weeks ahead, adds nothing either.
            assertEquals(3, open(giro).size());
            OpenPayment made = open(giro).getLast();
            assertEquals(0, new BigDecimal("1200.00").compareTo(made.getAmount()));
            assertEquals("Miete Lager " + String.format("%02d/%d", day(made.getExecutionDate()).getMonthValue(), day(made.getExecutionDate()).getYear()),
                    made.getPurpose());
            // After the run the rent's next date has moved past today.
            assertTrue(day(order("Lager AG").getNextExecutionDate()).isAfter(today));
            assertEquals(1, open(tagesgeld).size());

            // An execution missed at the end of last month and run now: dated today (on a weekend the next working day), its purpose filled for the month it was due.
            LocalDate missed = today.withDayOfMonth(1).minusDays(1);
            due = order("Lager AG");
            due.setNextExecutionDate(date(missed));
            due.save(null, false);
            new PeriodicPaymentExecutionRunnerImpl(null, caught::add).run();
            assertTrue(caught.isEmpty());
            // Index 3 is the fourth giro payment, the one this second run made.
            OpenPayment late = open(giro).get(3);
            assertEquals(workingDay(today), day(late.getExecutionDate()));
            assertEquals("Miete Lager " + String.format("%02d/%d", missed.getMonthValue(), missed.getYear()), late.getPurpose());
        } finally {
            // Stopping in finally shuts the application down even when an assertion fails.
            Helpers.stop(app);
        }
    }
}
