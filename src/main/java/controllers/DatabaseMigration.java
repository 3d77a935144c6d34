/*
 * Serves the administrator pages that move the program's data to another database, run a typed SQL
 * statement on it, and bring its schema up to date. A migration binds the target's connection form
 * and probes the target over plain JDBC to learn its database type. It then opens a separate,
 * unregistered Ebean database there, creates the schema with the update runner and copies every
 * matching table in one transaction. Only after that does it store the new settings and reopen the
 * program's connection through DatabaseConnection. The progress and the current table sit in
 * static volatile fields shared by every request, so the status calls polled by the page's script
 * read what the running migration writes.
 */
package controllers;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.database.DatabaseUpdateRunner;
import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.persistence.DBType;

import io.ebean.DatabaseFactory;
import io.ebean.config.DatabaseConfig;
import io.ebean.config.dbplatform.IdType;
import io.ebean.datasource.DataSourceConfig;
import io.ebeaninternal.api.SpiEbeanServer;
import io.ebeaninternal.server.deploy.BeanDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

import models.Database;
import models.SimpleTextForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * Moving the program's data to another database (settings, database migration), running a query given as text
 * on the program's database, and bringing its schema up to date (reorganize). Administrators only.
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public class DatabaseMigration extends Controller {

    /**
     * Percentage (0 to 100) of the running migration: the share of the tables copied.
     */
    private static volatile int progress = 0;

    /** The table the running migration copies. */
    private static volatile String task = "";

    /**
     * Injected by Play: formFactory binds the posted forms, and messagesApi picks the messages of
     * each request's preferred language.
     */
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public DatabaseMigration(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The progress of the running migration in percent, which the migration page's script starts from. */
    public static int currentProgress() {
        return progress;
    }

    /**
     * Sends a non-administrator back to the start page with the localized no-permission message in
     * the flash, rather than answering with an error status.
     */
    private Result noPermission(Http.Request request) {
        return redirect(routes.Application.index()).flashing("error", messagesApi.preferred(request).at("settings.nopermission"));
    }

    /**
     * The user name comes from the attribute that Security.Authenticated puts on the request; a
     * name that finds no User counts as no administrator.
     */
    private static boolean isAdmin(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        return user != null && user.isAdmin();
    }

    /** The migration page: the target database's connection. */
    public Result form(Http.Request request) {
        // Each action checks the administrator flag itself, in addition to the authentication
        // declared on the class.
        if (!isAdmin(request)) {
            return noPermission(request);
        }
        // The third argument enables the form. It is false only while a migration runs, that is
        // while progress lies strictly between 0 and 100; at 0 (none started, or failed) and at
        // 100 (done) the form can be posted again.
        return ok(views.html.settings.databasemigration.render(formFactory.form(Database.class), null, !(progress > 0 && progress < 100),
                request, messagesApi.preferred(request)));
    }

    /** The running migration's progress, for the migration page's script. */
    public Result status(Http.Request request) {
        if (!isAdmin(request)) {
            return noPermission(request);
        }
        // finished is true only at 100, which execute sets after the new connection is open; a
        // failure resets progress to 0, so the script also sees finished as false then.
        return ok(Json.newObject().put("progress", progress).put("task", task).put("finished", progress == 100));
    }

    /**
     * Copies every table of the program's database into the database the form names (its schema created there
     * first), then makes that one the program's database.
     */
    public Result execute(Http.Request request) {
        if (!isAdmin(request)) {
            return noPermission(request);
        }
        Messages messages = messagesApi.preferred(request);
        Form<Database> form = formFactory.form(Database.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            // validate runs only on a form that bound without errors, because form.get() needs a
            // bound value; it answers the form, possibly with errors added.
            form = form.get().validate(form);
        }
        if (form.hasErrors()) {
            return badRequest(views.html.settings.databasemigration.render(form, null, false, request, messages));
        }
        Database data = form.get();
        // The password arrives encrypted in the form; a missing one becomes the empty string for
        // the JDBC calls.
        String password = data.password == null ? "" : new String(data.decryptWithFallback("password"));
        // Reset before any work, so status requests during this run start from 0 and not from the
        // previous run's 100.
        progress = 0;
        // Declared outside the try so that the catch can shut down the target database when a
        // later step fails.
        io.ebean.Database target = null;
        try {
            JdbcSettings settings;
            // A short plain JDBC connection, with ${workspace_loc} replaced by the workspace's
            // absolute path, used only to detect the target's database type; it closes at the end
            // of the block. The settings keep the URL with the placeholder, so what storeSettings
            // writes still names the workspace through the placeholder.
            try (Connection connection = DriverManager.getConnection(data.url.replace("${workspace_loc}", Setup.WORKSPACE_DIRECTORY.getAbsolutePath()),
                    data.username, password)) {
                settings = new JdbcSettings(Setup.WORKSPACE_DIRECTORY, DBType.getInstance(connection), data.url, data.username, password);
            }
            // open gets the replaced URL, because it hands the URL straight to the data source.
            target = open(settings, data.url.replace("${workspace_loc}", Setup.WORKSPACE_DIRECTORY.getAbsolutePath()));
            // Creates the tables and columns on the target before copying, so each source table of
            // the program's schema finds its counterpart there.
            new DatabaseUpdateRunner(target, settings.getDbType()).run();
            // The source is the program's current default Ebean database, which stays in use until
            // the switch below.
            int rows = copy(io.ebean.DB.getDefault(), target, settings.getDbType());
            // Shut down and cleared before the switch, so the catch does not shut the target down
            // a second time.
            target.shutdown();
            target = null;
            // The new settings reach jdbc.properties only after the copy has committed;
            // initDatabaseConnection then reads them back and opens the target as the program's
            // database.
            settings.storeSettings();
            DatabaseConnection.initDatabaseConnection(Setup.WORKSPACE_DIRECTORY);
            // copy reports at most 99, so 100 appears only here, once the program runs on the new
            // database.
            progress = 100;
            BLLoggerPlay.info("Database migrated to " + data.url + ": " + rows + " rows.");
            return ok(views.html.settings.databasemigration.render(form, messages.at("databasemigration.done", data.url, rows), true, request, messages));
        } catch (Exception e) {
            BLLoggerPlay.error("Database migration to " + data.url + " failed", e);
            // Back to 0 so the form is enabled again and the status reports no running migration.
            progress = 0;
            if (target != null) {
                target.shutdown();
            }
            // The error is attached to the url field; an exception without a message shows its
            // toString instead.
            return badRequest(views.html.settings.databasemigration.render(form.withError("url", e.getMessage() == null ? e.toString() : e.getMessage()),
                    null, false, request, messages));
        }
    }

    /** An Ebean database on the target, apart from the program's, for creating its schema. */
    private static io.ebean.Database open(JdbcSettings settings, String url) {
        // Built from the settings' user and password but from the already replaced URL. Named
        // "migration", not the default server and not registered, so io.ebean.DB.getDefault()
        // still answers the program's database while the copy runs. DDL generation and running are
        // off because the update runner creates the schema. The entity package is listed so that
        // restartIdentities can read its descriptors.
        DataSourceConfig dataSource = new DataSourceConfig();
        dataSource.setUrl(url);
        dataSource.setUsername(settings.getDbUser());
        dataSource.setPassword(settings.getDbPassword());
        DatabaseConfig config = new DatabaseConfig();
        config.setName("migration");
        config.setDataSourceConfig(dataSource);
        config.setPackages(List.of("de.businesslogics.banking.database.vo"));
        config.setDefaultServer(false);
        config.setRegister(false);
        config.setDdlGenerate(false);
        config.setDdlRun(false);
        return DatabaseFactory.create(config);
    }

    /** Copies the rows of each table the source has into the same table of the target; answers the rows copied. */
    private static int copy(io.ebean.Database source, io.ebean.Database target, DBType targetType) throws SQLException {
        int rows = 0;
        // The target writes run in one transaction: autocommit goes off here, and the single
        // commit comes at the end, after the identities are restarted. An exception leaves the
        // method without reaching the commit.
        try (Connection from = source.dataSource().getConnection(); Connection to = target.dataSource().getConnection()) {
            to.setAutoCommit(false);
            // The target's tables are keyed by upper-case name, so a source table matches whatever
            // case each database reports. For example, source "bank_user" finds the key
            // "BANK_USER" and is inserted under the target's own spelling.
            Map<String, String> targetTables = tables(to);
            List<String> sourceTables = new ArrayList<>(tables(from).values());
            for (int i = 0; i < sourceTables.size(); i++) {
                String table = sourceTables.get(i);
                String into = targetTables.get(table.toUpperCase());
                // Set before the skip check, so the status shows each table as the loop reaches
                // it.
                task = table;
                if (into == null) {
                    continue;
                }
                try (Statement select = from.createStatement(); ResultSet rs = select.executeQuery("select * from " + table)) {
                    ResultSetMetaData meta = rs.getMetaData();
                    StringBuilder columns = new StringBuilder();
                    StringBuilder values = new StringBuilder();
                    // The column list comes from the source's result set and is used unchanged in
                    // the insert, so each copied column must exist on the target under the same
                    // name.
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        columns.append(c > 1 ? ", " : "").append(meta.getColumnName(c));
                        values.append(c > 1 ? ", ?" : "?");
                    }
                    try (PreparedStatement insert = to.prepareStatement("insert into " + into + " (" + columns + ") values (" + values + ")")) {
                        while (rs.next()) {
                            for (int c = 1; c <= meta.getColumnCount(); c++) {
                                int type = meta.getColumnType(c);
                                Object value = switch (type) {
                                    // Binary and large text columns are read as byte[] and String
                                    // rather than through getObject, so the insert binds plain
                                    // values instead of the source driver's Blob or Clob objects.
                                    case Types.BLOB, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY -> rs.getBytes(c);
                                    case Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.LONGNVARCHAR -> rs.getString(c);
                                    default -> rs.getObject(c);
                                };
                                // A null is bound with the source column's SQL type.
                                if (value == null) {
                                    insert.setNull(c, type);
                                } else if (value instanceof byte[] bytes) {
                                    insert.setBytes(c, bytes);
                                } else {
                                    insert.setObject(c, value);
                                }
                            }
                            // All rows of a table are batched and then sent with one executeBatch
                            // after the last row.
                            insert.addBatch();
                            rows++;
                        }
                        insert.executeBatch();
                    }
                }
                // The share of source tables passed, scaled to 99 so that a finished copy never
                // reports 100. For example, table 3 of 12 gives 3 * 99 / 12 = 24. Tables skipped
                // above never reach this line, so the value jumps past them.
                progress = (i + 1) * 99 / sourceTables.size();
            }
            // Runs on the same target connection, before the commit.
            restartIdentities(target, to, targetType);
            to.commit();
        }
        return rows;
    }

    /** The base tables of the connection's schema, by their upper-case names. */
    private static Map<String, String> tables(Connection connection) throws SQLException {
        // The TreeMap orders tables by their upper-case names, and that order is the copy order in
        // copy. Two names that differ only in case fall on one key, and the later one wins.
        Map<String, String> tables = new TreeMap<>();
        DatabaseMetaData meta = connection.getMetaData();
        // Limited to the connection's own catalog and schema. "TABLE" and "BASE TABLE" are the two
        // type names accepted for plain tables, so views and other kinds are left out.
        try (ResultSet rs = meta.getTables(connection.getCatalog(), connection.getSchema(), "%", null)) {
            while (rs.next()) {
                String type = rs.getString("TABLE_TYPE");
                if ("TABLE".equalsIgnoreCase(type) || "BASE TABLE".equalsIgnoreCase(type)) {
                    tables.put(rs.getString("TABLE_NAME").toUpperCase(), rs.getString("TABLE_NAME"));
                }
            }
        }
        return tables;
    }

    /**
     * Lets the identity columns of the target go on after the copied ids; MySQL and MariaDB do so by themselves.
     */
    private static void restartIdentities(io.ebean.Database target, Connection to, DBType type) throws SQLException {
        if (type == DBType.MYSQL || type == DBType.MARIADB) {
            return;
        }
        // The descriptors come from the internal SpiEbeanServer view of the target. Only ORM
        // entities with their own base table and a single, non-embedded identity id qualify.
        for (BeanDescriptor<?> d : ((SpiEbeanServer) target).descriptors()) {
            if (d.entityType() != BeanDescriptor.EntityType.ORM || !d.isBaseTable() || d.idType() != IdType.IDENTITY
                    || d.idProperty() == null || d.idProperty().isEmbedded()) {
                continue;
            }
            long next;
            try (Statement s = to.createStatement();
                    ResultSet rs = s.executeQuery("select max(" + d.idProperty().dbColumn() + ") from " + d.baseTable())) {
                // The next value is one past the highest copied id. On an empty table max gives
                // SQL null, getLong answers 0 and next is 1, so nothing is altered. For example, a
                // max of 41 restarts the column at 42.
                next = rs.next() ? rs.getLong(1) + 1 : 1;
            }
            if (next > 1) {
                try (PreparedStatement s = to.prepareStatement("alter table " + d.baseTable() + " alter column "
                        + d.idProperty().dbColumn() + " restart with " + next)) {
                    s.execute();
                }
            }
        }
    }

    /** The query page. */
    public Result query(Http.Request request) {
        if (!isAdmin(request)) {
            return noPermission(request);
        }
        return ok(views.html.settings.databasequery.render(formFactory.form(SimpleTextForm.class), null, request, messagesApi.preferred(request)));
    }

    /**
     * Runs the text as one statement on the program's database: a query answers its column names and then its
     * rows, a line each with the values separated by " | "; any other statement answers the rows it changed.
     */
    public Result executeQuery(Http.Request request) {
        if (!isAdmin(request)) {
            return noPermission(request);
        }
        Messages messages = messagesApi.preferred(request);
        Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        // A binding error or missing text counts as empty and is answered with the required-field
        // error.
        String sql = form.hasErrors() || form.get().text == null ? "" : form.get().text.trim();
        if (sql.isEmpty()) {
            return badRequest(views.html.settings.databasequery.render(form.withError("text", "error.required"), null, request, messages));
        }
        StringBuilder result = new StringBuilder();
        try (Connection connection = io.ebean.DB.getDefault().dataSource().getConnection(); Statement statement = connection.createStatement()) {
            // Autocommit is on, so a changing statement takes effect at once on the program's
            // database.
            connection.setAutoCommit(true);
            // execute answers true when the first result is a result set; otherwise only the
            // update count is reported.
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        result.append(c > 1 ? " | " : "").append(meta.getColumnLabel(c));
                    }
                    while (rs.next()) {
                        result.append('\n');
                        for (int c = 1; c <= meta.getColumnCount(); c++) {
                            // A null value is appended as the text "null" by StringBuilder.append.
                            result.append(c > 1 ? " | " : "").append(rs.getString(c));
                        }
                    }
                }
            } else {
                result.append(messages.at("databasequery.updated", statement.getUpdateCount()));
            }
        } catch (SQLException e) {
            // An SQL error is shown on the text field; other exceptions are not caught here.
            return badRequest(views.html.settings.databasequery.render(form.withError("text", e.getMessage()), null, request, messages));
        }
        return ok(views.html.settings.databasequery.render(form, result.toString(), request, messages));
    }

    /** Brings the schema of the program's database up to the program's entities and tells what was done. */
    public Result reorganize(Http.Request request) {
        if (!isAdmin(request)) {
            return noPermission(request);
        }
        Messages messages = messagesApi.preferred(request);
        String result;
        try {
            // Runs against the default Ebean database with the type of the open connection, which
            // needs the connection set up, since getInstance answers null before that.
            DatabaseUpdateRunner runner = new DatabaseUpdateRunner(io.ebean.DB.getDefault(), DatabaseConnection.getInstance().getDbType());
            // Counted before run, so the message reports the number of statements that were
            // pending.
            int statements = runner.getUpdatesToDo().size();
            runner.run();
            result = messages.at("databasereorganize.done", statements);
        } catch (SQLException e) {
            BLLoggerPlay.error("Reorganizing the database failed", e);
            // A failure shows its message on the same page, still with status 200.
            result = e.getMessage();
        }
        return ok(views.html.settings.databasereorganize.render(result, request, messages));
    }
}
