package controllers;

import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.database.DatabaseUpdateRunner;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.persistence.DBType;
import io.ebean.Database;
import io.ebean.DatabaseFactory;
import io.ebean.config.DatabaseConfig;
import io.ebean.datasource.DataSourceConfig;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.inject.Inject;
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
 * Moving the program's data to another database (settings, database migration).
 */
@Security.Authenticated(AuthenticatorFor.Settings.class)
public class DatabaseMigration extends Controller {

    /**
     * Percentage (0 to 100) of the running migration, advanced table by table as they are copied.
     */
    private static volatile int progress = 0;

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

    /** The administrator's pages only; null if the user is one. */
    private Result refused(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        if (user != null && user.isAdmin()) {
            return null;
        }
        return redirect(routes.Application.index()).flashing("error", messagesApi.preferred(request).at("settings.nopermission"));
    }

    /** The form of the database the data moves to. */
    public Result form(Http.Request request) {
        Result refused = refused(request);
        if (refused != null) {
            return refused;
        }
        return ok(views.html.settings.databasemigration.render(formFactory.form(models.Database.class), null, false, request, messagesApi.preferred(request)));
    }

    /** The progress of the running migration, as the page's script asks for it. */
    public Result status(Http.Request request) {
        return ok(Json.newObject().put("progress", progress));
    }

    /**
     * Moves the data to the posted database: its tables are created as the program maps them, every row of the
     * program's tables is copied there, and the program then works on it.
     */
    public Result execute(Http.Request request) {
        Result refused = refused(request);
        if (refused != null) {
            return refused;
        }
        Messages messages = messagesApi.preferred(request);
        Form<models.Database> form = formFactory.form(models.Database.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form);
        }
        if (form.hasErrors()) {
            return badRequest(views.html.settings.databasemigration.render(form, null, false, request, messages));
        }
        String password = form.get().decryptWithFallback("password") == null ? "" : new String(form.get().decryptWithFallback("password"));
        String url = form.get().url.replace("${workspace_loc}", Setup.WORKSPACE_DIRECTORY.getAbsolutePath());
        progress = 0;
        try {
            DBType dbType;
            try (Connection c = DriverManager.getConnection(url, form.get().username, password)) {
                dbType = DBType.getInstance(c);
            }
            JdbcSettings settings = new JdbcSettings(Setup.WORKSPACE_DIRECTORY, dbType, form.get().url, form.get().username, password);
            int rows = copy(settings, url, dbType);
            settings.storeSettings();
            DB.open(settings);
            progress = 100;
            return ok(views.html.settings.databasemigration.render(form, messages.at("databasemigration.copied", rows), true, request, messages));
        } catch (Exception e) {
            BLLoggerPlay.error("The database migration to " + url + " failed.", e);
            form = form.withError("url", e.toString());
            return badRequest(views.html.settings.databasemigration.render(form, null, false, request, messages));
        }
    }

    /** Creates the program's tables in the target database and copies every row of them; returns the number of rows. */
    private static int copy(JdbcSettings settings, String url, DBType dbType) throws SQLException {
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
        Database target = DatabaseFactory.create(config);
        try {
            new DatabaseUpdateRunner(target, dbType).run();
            int rows = 0;
            try (Connection from = io.ebean.DB.getDefault().dataSource().getConnection();
                 Connection to = target.dataSource().getConnection()) {
                to.setAutoCommit(false);
                Map<String, String> tables = tables(to);
                Map<String, String> sourceTables = tables(from);
                int done = 0;
                for (Map.Entry<String, String> table : tables.entrySet()) {
                    String sourceName = sourceTables.get(table.getKey());
                    if (sourceName != null) {
                        rows += copyTable(from, to, sourceName, table.getValue(), dbType);
                    }
                    progress = ++done * 99 / tables.size();
                }
                to.commit();
            }
            return rows;
        } finally {
            target.shutdown();
        }
    }

    /** The tables of the connection's schema, by lower-case name. */
    private static Map<String, String> tables(Connection c) throws SQLException {
        Map<String, String> result = new TreeMap<>();
        try (ResultSet rs = c.getMetaData().getTables(c.getCatalog(), c.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                result.put(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT), rs.getString("TABLE_NAME"));
            }
        }
        return result;
    }

    private static int copyTable(Connection from, Connection to, String sourceTable, String targetTable, DBType dbType) throws SQLException {
        int rows = 0;
        long maxId = 0;
        try (Statement select = from.createStatement(); ResultSet rs = select.executeQuery("select * from " + sourceTable)) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i));
            }
            String insert = "insert into " + targetTable + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")";
            try (PreparedStatement ps = to.prepareStatement(insert)) {
                while (rs.next()) {
                    for (int i = 1; i <= columns.size(); i++) {
                        ps.setObject(i, rs.getObject(i));
                        if ("id".equalsIgnoreCase(columns.get(i - 1)) && rs.getObject(i) instanceof Number n) {
                            maxId = Math.max(maxId, n.longValue());
                        }
                    }
                    ps.addBatch();
                    rows++;
                }
                ps.executeBatch();
            }
        }
        // Generated ids go on after the copied ones (MariaDB and MySQL do so by themselves).
        if (maxId > 0 && (dbType == DBType.H2 || dbType == DBType.PSQL || dbType == DBType.HSQL)) {
            try (Statement s = to.createStatement()) {
                s.execute("alter table " + targetTable + " alter column id restart with " + (maxId + 1));
            } catch (SQLException e) {
                BLLoggerPlay.debug("Table " + targetTable + " has no generated id: " + e.getMessage());
            }
        }
        return rows;
    }

    /** The page of a query on the program's database. */
    public Result query(Http.Request request) {
        Result refused = refused(request);
        if (refused != null) {
            return refused;
        }
        return ok(views.html.settings.databasequery.render(formFactory.form(SimpleTextForm.class), null, request, messagesApi.preferred(request)));
    }

    /**
     * Runs the posted statement on the program's database: a query's rows are shown a line each (the column names
     * first, values separated by tabs); another statement shows how many rows it changed.
     */
    public Result executeQuery(Http.Request request) {
        Result refused = refused(request);
        if (refused != null) {
            return refused;
        }
        Messages messages = messagesApi.preferred(request);
        Form<SimpleTextForm> form = formFactory.form(SimpleTextForm.class).bindFromRequest(request);
        String sql = form.hasErrors() || form.get().text == null ? "" : form.get().text.trim();
        if (sql.isEmpty()) {
            return badRequest(views.html.settings.databasequery.render(form.withError("text", "error.required"), null, request, messages));
        }
        StringBuilder result = new StringBuilder();
        try (Connection c = io.ebean.DB.getDefault().dataSource().getConnection(); Statement s = c.createStatement()) {
            c.setAutoCommit(true);
            if (s.execute(sql)) {
                try (ResultSet rs = s.getResultSet()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<String> names = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        names.add(meta.getColumnLabel(i));
                    }
                    result.append(String.join("\t", names));
                    while (rs.next()) {
                        List<String> values = new ArrayList<>();
                        for (int i = 1; i <= names.size(); i++) {
                            values.add(String.valueOf(rs.getObject(i)));
                        }
                        result.append('\n').append(String.join("\t", values));
                    }
                }
            } else {
                result.append(messages.at("databasequery.updated", s.getUpdateCount()));
            }
        } catch (SQLException e) {
            return badRequest(views.html.settings.databasequery.render(form.withError("text", e.getMessage()), null, request, messages));
        }
        return ok(views.html.settings.databasequery.render(form, result.toString(), request, messages));
    }
}
