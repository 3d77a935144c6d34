/*
 * Drives the Conversions controller through its request methods inside a started application. In
 * the first test a conversion is created from a posted CSV form, then listed, sorted, shown and
 * edited, and a duplicate or empty name is refused. In the second test two saved conversions are
 * asked about and deleted while an automatic export points at one of them. The helpers form and
 * buchhaltung are static and package visible, so other classes in the package can call them. Each
 * test starts its own installation root and stops the application in finally.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.Tenant;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Conversions made, listed and edited through their pages, refused with the form's messages; deleting them: the question
 * names them and the automatic exports using them; the exports keep running without.
 */
public class ConversionsTest {

    /** A conversion's form as its page posts it: CSV with a header line, ";" and "\"", dd.MM.yyyy, the columns in order. */
    static Map<String, String> form(String name, String fields) {
        // Map.of is immutable, so it is copied into a HashMap and the returned form can be
        // changed; fields is a comma separated list of Conversion.Field names.
        return new HashMap<>(Map.of("tenantId", Tenant.getATenant().getId().toString(), "name", name, "type", "CSV", "includeHeader", "true",
                "fieldSeparator", ";", "textSeparator", "\"", "dateFormat", "dd.MM.yyyy", "fields", fields));
    }

    /** The conversion "Buchhaltung" (booking date, amount, purpose) made through the new conversion's page. */
    static Conversion buchhaltung(play.Application app) {
        // The page's result is ignored and the conversion is read back by name, so findOne gives
        // null if the post was refused.
        app.injector().instanceOf(Conversions.class).postForm(FetchScheduleTest.post("/cm/conversions/new",
                form("Buchhaltung", "BOOKING_DATE,AMOUNT,PURPOSE")), null);
        return DB.find(Conversion.class).where().eq("name", "Buchhaltung").findOne();
    }

    /**
     * Saves a conversion straight to the database with the first Type constant and no columns set,
     * for tests that only need conversions to exist.
     */
    static Conversion conversion(String name) {
        Conversion conversion = new Conversion();
        conversion.setName(name);
        conversion.setType(Conversion.Type.values()[0]);
        conversion.setTenant(Tenant.getATenant());
        conversion.save();
        return conversion;
    }

    @Test
    public void conversionsAreMadeListedAndEdited() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Conversions controller = app.injector().instanceOf(Conversions.class);
            // The new conversion's page must hold the fields input that the form posts.
            assertTrue(contentAsString(controller.newConversion(FetchScheduleTest.get("/cm/conversions/new"))).contains("name=\"fields\""));
            Conversion conversion = buchhaltung(app);
            assertEquals(List.of(Conversion.Field.BOOKING_DATE, Conversion.Field.AMOUNT, Conversion.Field.PURPOSE), conversion.getFieldsAsList());
            // The stored conversion must carry every value the form posted, not only the name and
            // the columns.
            assertTrue(conversion.isIncludeHeader() && ";".equals(conversion.getFieldSeparator()) && "\"".equals(conversion.getTextSeparator())
                    && "dd.MM.yyyy".equals(conversion.getDateFormat()) && conversion.getType() == Conversion.Type.CSV);

            // Listed with a link to its page, sorted by name as chosen.
            controller.postForm(FetchScheduleTest.post("/cm/conversions/new", form("Abrechnung", "AMOUNT")), null);
            // The sort is kept for the next index call; the assertion expects Buchhaltung before
            // Abrechnung, which is reverse alphabetical order, after sorting by column 0 with
            // false.
            controller.index_sort(FetchScheduleTest.get("/cm/conversions_sort"), 0, false);
            String list = contentAsString(controller.index(FetchScheduleTest.get("/cm/conversions")));
            assertTrue(list.contains("/cm/conversions/edit/" + conversion.getId()) && list.indexOf("Buchhaltung") < list.indexOf("Abrechnung"));

            // Edited: the page posts one choice per column, empty ones left out; a column added at the end is stored.
            int id = conversion.getId();
            // The read-only page lists the columns by their display labels, joined by commas in
            // stored order.
            assertTrue(contentAsString(controller.edit(FetchScheduleTest.get("/cm/conversions/edit/" + id), id)).contains("Booking date, Amount, Purpose"));
            assertTrue(contentAsString(controller.editEditMode(FetchScheduleTest.get("/cm/conversions/edit/" + id + "/editMode"), id))
                    .contains("<option value=\"PURPOSE\" selected>"));
            // The edit page posts fields as repeated values, so the flat form is rebuilt as string
            // arrays for bodyFormArrayValues, and its empty fields entry is replaced next.
            Map<String, String[]> edited = new HashMap<>();
            form("Buchhaltung", "").forEach((k, v) -> edited.put(k, new String[] {v}));
            // Four chosen columns and one trailing empty choice; the empty one must be left out,
            // which puts VALUE_DATE at index 3.
            edited.put("fields", new String[] {"BOOKING_DATE", "AMOUNT", "PURPOSE", "VALUE_DATE", ""});
            // asUser sends the request as admin; passing the id, instead of null as for new
            // conversions, makes postForm update the existing one.
            Result saved = controller.postForm(Installation.asUser(Helpers.fakeRequest("POST", "/cm/conversions/edit/" + id).bodyFormArrayValues(edited), "admin").build(), id);
            assertEquals(Helpers.SEE_OTHER, saved.status());
            // The conversion is read fresh by id, because the instance above was loaded before the
            // edit.
            assertEquals(Conversion.Field.VALUE_DATE, DB.find(Conversion.class, id).getFieldsAsList().get(3));

            // The same name again in the tenant, and an empty name, are refused with the form's messages.
            Result same = controller.postForm(FetchScheduleTest.post("/cm/conversions/new", form("buchhaltung", "AMOUNT")), null);
            assertEquals(Helpers.BAD_REQUEST, same.status());
            assertTrue(contentAsString(same).contains("Name already exists"));
            Result empty = controller.postForm(FetchScheduleTest.post("/cm/conversions/new", form("", "AMOUNT")), null);
            assertEquals(Helpers.BAD_REQUEST, empty.status());
            assertTrue(contentAsString(empty).contains("is-invalid"));
            // Only Buchhaltung and Abrechnung are stored; neither refused post added a row.
            assertEquals(2, DB.find(Conversion.class).findCount());
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void conversionsAreDeletedAfterTheQuestion() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Conversion csv = conversion("Buchungen CSV");
            Conversion excel = conversion("Buchungen Excel");
            // The export's properties are set by property path through Ebean's bean type instead
            // of through setters.
            BeanType<AutomaticExport> type = DB.getDefault().pluginApi().beanType(AutomaticExport.class);
            AutomaticExport export = new AutomaticExport();
            type.expressionPath("tenant").pathSet(export, Tenant.getATenant());
            type.expressionPath("name").pathSet(export, "Tagesexport");
            type.expressionPath("conversion").pathSet(export, csv);
            DB.save(export);
            Conversions controller = app.injector().instanceOf(Conversions.class);

            // The ask and delete actions take the conversion ids as one comma separated text.
            String ids = csv.getId() + "," + excel.getId();
            String question = contentAsString(controller.askDelete(FetchScheduleTest.post("/cm/conversions/ask", Map.of("text", ids))));
            // The question names both conversions, repeats the ids in a form value for the delete
            // post, and counts the one export that uses the CSV conversion.
            assertTrue(question.contains("Buchungen CSV") && question.contains("Buchungen Excel") && question.contains("value=\"" + ids + "\""));
            assertTrue(question.contains("Used by 1 automatic export(s)"));
            // Asking through one conversion's own path lists only that conversion.
            question = contentAsString(controller.askDeleteConversion(FetchScheduleTest.post("/cm/conversions/" + excel.getId() + "/ask", Map.of()), excel.getId()));
            assertTrue(question.contains("Buchungen Excel") && !question.contains("Buchungen CSV"));
            // An id that names no conversion asks nothing.
            assertEquals(Helpers.SEE_OTHER, controller.askDelete(FetchScheduleTest.post("/cm/conversions/ask", Map.of("text", "9999"))).status());

            // Deleting both conversions must keep the export, whose conversion reference is
            // cleared to null.
            Result deleted = controller.delete(FetchScheduleTest.post("/cm/conversions/delete", Map.of("text", ids)));
            assertEquals(Helpers.SEE_OTHER, deleted.status());
            assertEquals(0, DB.find(Conversion.class).findCount());
            AutomaticExport kept = DB.find(AutomaticExport.class, export.getId());
            assertFalse(kept == null);
            assertNull(type.expressionPath("conversion").pathGet(kept));
        } finally {
            Helpers.stop(app);
        }
    }
}
