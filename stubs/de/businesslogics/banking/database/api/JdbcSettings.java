/**
 * Stand-in for the maker's banking library: the connection to the program's database, kept in the
 * workspace file jdbc.properties. A URL may name the workspace as ${workspace_loc}.
 */
package de.businesslogics.banking.database.api;

import de.businesslogics.persistence.DBType;
import de.businesslogics.util.HexTool;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import de.businesslogics.zkasecurity.KeyStore;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

public class JdbcSettings {

    static final String FILE_NAME = "jdbc.properties";
    private static final String WORKSPACE_VARIABLE = "${workspace_loc}";
    private static final String TYPE = "db.type";
    private static final String URL = "db.url";
    private static final String USER = "db.user";
    private static final String PASSWORD = "db.password.enc";
    /** Only keeps the password out of plain sight in the file; whoever can read the workspace can read it. */
    private static final char[] OBSCURER = "jdbc.properties".toCharArray();

    private static final String H2_NON_KEYWORDS = "VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER,ROW,ROWS,RANGE,TOP,LIMIT,OFFSET,END,INTERVAL,UNKNOWN";

    private final File workspace;
    private final DBType dbType;
    private final String jdbcUrl;
    private final String dbUser;
    private final String dbPassword;

    /** Loads the settings stored in the workspace. */
    public JdbcSettings(File workspace) throws IOException {
        this.workspace = workspace;
        File file = new File(workspace, FILE_NAME);
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            p.load(in);
        }
        this.jdbcUrl = p.getProperty(URL);
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            throw new IOException("No database URL in " + file.getAbsolutePath());
        }
        String type = p.getProperty(TYPE);
        this.dbType = type != null && !type.isEmpty() ? DBType.valueOf(type.trim().toUpperCase(Locale.ROOT)) : typeOfUrl(jdbcUrl);
        this.dbUser = p.getProperty(USER, "");
        String password = p.getProperty(PASSWORD);
        try {
            this.dbPassword = password == null || password.isEmpty() ? ""
                    : new String(KeyStore.decryptData(HexTool.fromHex(password), OBSCURER), StandardCharsets.UTF_8);
        } catch (InvalidPasswordException | IllegalArgumentException e) {
            throw new IOException("Unreadable database password in " + file.getAbsolutePath(), e);
        }
    }

    public JdbcSettings(File workspace, DBType dbType, String jdbcUrl, String dbUser, String dbPassword) {
        this.workspace = workspace;
        this.dbType = dbType;
        this.jdbcUrl = jdbcUrl;
        this.dbUser = dbUser == null ? "" : dbUser;
        this.dbPassword = dbPassword == null ? "" : dbPassword;
    }

    /** Writes the settings into the workspace. */
    public void storeSettings() throws IOException {
        Properties p = new Properties();
        p.setProperty(TYPE, dbType.name());
        p.setProperty(URL, jdbcUrl);
        p.setProperty(USER, dbUser);
        try {
            p.setProperty(PASSWORD, dbPassword.isEmpty() ? ""
                    : HexTool.toHex(KeyStore.encryptData(dbPassword.getBytes(StandardCharsets.UTF_8), OBSCURER)));
        } catch (InvalidPasswordException e) {
            throw new IOException("Failed to store the database password", e);
        }
        if (!workspace.isDirectory() && !workspace.mkdirs()) {
            throw new IOException("Failed to create " + workspace.getAbsolutePath());
        }
        try (OutputStream out = Files.newOutputStream(new File(workspace, FILE_NAME).toPath())) {
            p.store(out, "Database connection");
        }
    }

    public DBType getDbType() {
        return dbType;
    }

    /** The URL as entered, possibly naming the workspace as ${workspace_loc}. */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getDbUser() {
        return dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    /**
     * The URL to connect with: the workspace filled in; for H2, settings H2 2 no longer knows left out
     * and words that H2 2 reserves but entities use as column names (value, minute, ...) allowed.
     */
    String getConnectionUrl() {
        String url = jdbcUrl.replace(WORKSPACE_VARIABLE, workspace.getAbsolutePath());
        if (dbType == DBType.H2) {
            StringBuilder sb = new StringBuilder();
            for (String part : url.split(";")) {
                String key = part.contains("=") ? part.substring(0, part.indexOf('=')).trim().toUpperCase(Locale.ROOT) : "";
                if (!key.equals("MVCC") && !key.equals("MULTI_THREADED")) {
                    sb.append(sb.length() == 0 ? "" : ";").append(part);
                }
            }
            if (!url.toUpperCase(Locale.ROOT).contains(";NON_KEYWORDS=")) {
                sb.append(";NON_KEYWORDS=").append(H2_NON_KEYWORDS);
            }
            url = sb.toString();
        }
        return url;
    }

    private static DBType typeOfUrl(String url) throws IOException {
        String u = url.toLowerCase(Locale.ROOT);
        if (u.startsWith("jdbc:h2:")) {
            return DBType.H2;
        } else if (u.startsWith("jdbc:hsqldb:")) {
            return DBType.HSQL;
        } else if (u.startsWith("jdbc:mariadb:")) {
            return DBType.MARIADB;
        } else if (u.startsWith("jdbc:mysql:")) {
            return DBType.MYSQL;
        } else if (u.startsWith("jdbc:sqlserver:")) {
            return DBType.MSSQL;
        } else if (u.startsWith("jdbc:oracle:")) {
            return DBType.ORACLE;
        } else if (u.startsWith("jdbc:postgresql:")) {
            return DBType.PSQL;
        }
        throw new IOException("Unknown kind of database: " + url);
    }
}
