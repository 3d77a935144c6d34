/*
 * Exercises the administrator's database pages through the DatabaseMigration controller. A user
 * without administrator setup is turned away, a typed SQL query shows its rows or is refused with
 * 400, and the database is reorganized. All data is then moved to a new H2 file database. After
 * the move the test checks the workspace's JDBC settings, the new file, the tenant and user data,
 * that new ids continue above the old ones, and that queries still run.
 */
package controllers;

import static controllers.Installation.post;
import static controllers.Installation.tenant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The database pages of the administrator settings: a query given as text, reorganizing, and moving the data to another database. */
public class DatabaseMigrationTest {

    @Test
    public void queryReorganizeAndMigrationToAnotherDatabase() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            File workspace = Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // A plain user linked to two tenants, used to check the refusal and to see that tenant
            // links survive the move.
            User clerk = new User();
            clerk.setName("clerk");
            clerk.setTenants(List.of(tenant("Alpha"), tenant("Beta")));
            clerk.save();
            DatabaseMigration controller = app.injector().instanceOf(DatabaseMigration.class);

            Result denied = controller.query(Installation.get("/settings/sql", "clerk"));
            // The non-administrator is redirected to the start page instead of getting the query
            // form.
            assertEquals(routes.Application.index().url(), denied.redirectLocation().get());
            assertTrue(contentAsString(controller.query(Installation.get("/settings/sql", "admin"))).contains("name=\"text\""));

            // Each result value is rendered as a form text paragraph, so both tenant names appear.
            String rows = contentAsString(controller.executeQuery(post("/settings/executesql", Map.of("text", "select name from app_tenant where name <> 'x' order by name"), "admin")));
            assertTrue(rows.contains("<p class=\"bl-form-text\">Alpha</p>"));
            assertTrue(rows.contains("<p class=\"bl-form-text\">Beta</p>"));
            // Blank text and a query against an unknown table both answer 400, and blank text also
            // marks the field invalid.
            Result empty = controller.executeQuery(post("/settings/executesql", Map.of("text", " "), "admin"));
            assertEquals(400, empty.status());
            assertTrue(contentAsString(empty).contains("is-invalid"));
            assertEquals(400, controller.executeQuery(post("/settings/executesql", Map.of("text", "select nothing from nowhere"), "admin")).status());

            assertEquals(200, controller.reorganize(Installation.get("/settings/reorganizedb", "admin")).status());

            // An H2 file URL in a fresh folder under the test root; H2 keeps that database in
            // bl.mv.db there.
            String url = "jdbc:h2:file:" + new File(root, "moved").getAbsolutePath() + "/bl";
            // substring(5) drops the "jdbc:" prefix, and a URL without it is refused with the
            // field marked invalid.
            Result noJdbc = controller.execute(post("/settings/migratedb/run", Map.of("url", url.substring(5), "username", "bl", "password", "_bl_"), "admin"));
            assertEquals(400, noJdbc.status());
            assertTrue(contentAsString(noJdbc).contains("is-invalid"));
            assertTrue(contentAsString(controller.form(Installation.get("/settings/migratedb", "admin"))).contains("name=\"url\""));

            // The tenant count and the highest tenant id are taken before the move, to compare
            // with the moved database.
            int tenants = DB.find(Tenant.class).findCount();
            int maxId = DB.find(Tenant.class).orderBy("id desc").setMaxRows(1).findOne().getId();
            Result moved = controller.execute(post("/settings/migratedb/run", Map.of("url", url, "username", "bl", "password", "_bl_"), "admin"));
            assertEquals(200, moved.status());
            assertEquals(url, new JdbcSettings(workspace).getJdbcUrl());
            assertTrue(new File(root, "moved/bl.mv.db").isFile());
            assertEquals(tenants, DB.find(Tenant.class).findCount());
            assertEquals(2, User.getUser("clerk").getTenants().size());
            // A tenant made after the move must get an id above the old highest, so id generation
            // in the new database continues past the copied rows.
            assertTrue(tenant("Gamma").getId() > maxId);
            // The status answer is JSON, and progress 100 means the move has finished.
            assertTrue(contentAsString(controller.status(Installation.get("/settings/migratedb/status", "admin"))).contains("\"progress\":100"));
            assertFalse(contentAsString(controller.executeQuery(post("/settings/executesql", Map.of("text", "select name from app_tenant"), "admin"))).contains("is-invalid"));
        } finally {
            Helpers.stop(app);
        }
    }
}
