package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.Tenant;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import play.mvc.Result;
import play.test.Helpers;

/** Deleting conversions: the question names them and the automatic exports using them; the exports keep running without. */
public class ConversionsTest {

    static Conversion conversion(String name) {
        Conversion conversion = new Conversion();
        conversion.setName(name);
        conversion.setType(Conversion.Type.values()[0]);
        conversion.setTenant(Tenant.getATenant());
        conversion.save();
        return conversion;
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
            BeanType<AutomaticExport> type = DB.getDefault().pluginApi().beanType(AutomaticExport.class);
            AutomaticExport export = new AutomaticExport();
            type.expressionPath("tenant").pathSet(export, Tenant.getATenant());
            type.expressionPath("name").pathSet(export, "Tagesexport");
            type.expressionPath("conversion").pathSet(export, csv);
            DB.save(export);
            Conversions controller = app.injector().instanceOf(Conversions.class);

            String ids = csv.getId() + "," + excel.getId();
            String question = contentAsString(controller.askDelete(FetchScheduleTest.post("/cm/conversions/ask", Map.of("text", ids))));
            assertTrue(question.contains("Buchungen CSV") && question.contains("Buchungen Excel") && question.contains("value=\"" + ids + "\""));
            assertTrue(question.contains("Used by 1 automatic export(s)"));
            question = contentAsString(controller.askDeleteConversion(FetchScheduleTest.post("/cm/conversions/" + excel.getId() + "/ask", Map.of()), excel.getId()));
            assertTrue(question.contains("Buchungen Excel") && !question.contains("Buchungen CSV"));
            // An id that names no conversion asks nothing.
            assertEquals(Helpers.SEE_OTHER, controller.askDelete(FetchScheduleTest.post("/cm/conversions/ask", Map.of("text", "9999"))).status());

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
