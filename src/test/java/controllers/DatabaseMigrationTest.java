package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.banking.database.vo.BankSettings;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The administrator's database pages: a query on the program's database, and moving the data to another database. */
public class DatabaseMigrationTest {

    @Test
    public void queryRunsAndDataMovesToAnotherDatabase() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            AccountsTest.bank("Commerzbank");
            AccountsTest.bank("Sparkasse");
            DatabaseMigration controller = app.injector().instanceOf(DatabaseMigration.class);

            assertTrue(contentAsString(controller.query(FetchScheduleTest.get("/settings/sql"))).contains("name=\"text\""));
            String result = contentAsString(controller.executeQuery(FetchScheduleTest.post("/settings/executesql",
                    Map.of("text", "select display_name from app_bank_settings order by display_name"))));
            assertTrue(result.matches("(?s).*DISPLAY_NAME.*Commerzbank.*Sparkasse.*"));
            Result empty = controller.executeQuery(FetchScheduleTest.post("/settings/executesql", Map.of("text", "")));
            assertEquals(Helpers.BAD_REQUEST, empty.status());
            assertTrue(contentAsString(empty).contains("is-invalid"));

            assertTrue(contentAsString(controller.form(FetchScheduleTest.get("/settings/migratedb"))).contains("name=\"url\""));
            // A URL that is no JDBC URL is refused.
            Result refused = controller.execute(FetchScheduleTest.post("/settings/migratedb/run", Map.of("url", "h2:file:/tmp/x", "username", "bl", "password", "x")));
            assertEquals(Helpers.BAD_REQUEST, refused.status());
            assertTrue(contentAsString(refused).contains("is-invalid"));

            String target = "jdbc:h2:file:" + new File(root, "moved").getAbsolutePath() + "/bl";
            Result moved = controller.execute(FetchScheduleTest.post("/settings/migratedb/run", Map.of("url", target, "username", "bl2", "password", "neu")));
            assertEquals(Helpers.OK, moved.status());
            assertEquals(target, new JdbcSettings(workspace).getJdbcUrl());
            // The program works on the new database: the banks are there, and a new one gets the next id.
            List<BankSettings> banks = DB.find(BankSettings.class).orderBy("displayName").findList();
            assertEquals(2, banks.size());
            assertEquals("Commerzbank", banks.get(0).getDisplayName());
            BankSettings third = AccountsTest.bank("Volksbank");
            assertTrue(third.getBankId() > Math.max(banks.get(0).getBankId(), banks.get(1).getBankId()));
            try (java.sql.Connection c = java.sql.DriverManager.getConnection(target, "bl2", "neu");
                 java.sql.ResultSet rs = c.createStatement().executeQuery("select count(*) from app_bank_settings")) {
                rs.next();
                assertEquals(3, rs.getInt(1));
            }
        } finally {
            Helpers.stop(app);
        }
    }
}
