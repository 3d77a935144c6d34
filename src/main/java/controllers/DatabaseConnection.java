package controllers;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.database.DatabaseUpdateRunner;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.persistence.DBType;

import io.ebean.Database;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * The connection to the program's database, opened from the settings stored in the workspace
 * (jdbc.properties). There is one at a time; it does not exist before setup has opened it.
 */
public final class DatabaseConnection {

    private static DatabaseConnection instance;

    private final JdbcSettings settings;
    private final Database database;

    private DatabaseConnection(JdbcSettings settings, Database database) {
        this.settings = settings;
        this.database = database;
    }

    /** The open connection, or null while the database has not been set up. */
    public static synchronized DatabaseConnection getInstance() {
        return instance;
    }

    /**
     * Opens the database of the workspace and brings its schema up to date: the tables and columns it
     * lacks, all of them for a new, empty database, are created before this returns.
     *
     * @param workspace the workspace holding jdbc.properties
     * @return the update runner, with nothing left to do once the schema is up to date
     * @throws IOException  if the settings can't be read
     * @throws SQLException if the database can't be read or an update fails
     */
    public static synchronized DatabaseUpdateRunner initDatabaseConnection(File workspace) throws IOException, SQLException {
        JdbcSettings settings = new JdbcSettings(workspace);
        Database database = DB.open(settings);
        instance = null;

        try {
            DatabaseUpdateRunner runner = new DatabaseUpdateRunner(database, settings.getDbType());
            if (!runner.getUpdatesToDo().isEmpty()) {
                BLLoggerPlay.info("Updating the database schema: " + runner.getUpdatesToDo().size() + " statements");
                runner.run();
                BLLoggerPlay.info("The database schema is up to date.");
            }

            instance = new DatabaseConnection(settings, database);
            return runner;
        } catch (Exception e) {
            database.shutdown();
            throw e;
        }
    }

    /** Closes the database, if it is open. */
    public static synchronized void shutdown() {
        if (instance != null) {
            BLLoggerPlay.info("Closing the database connection.");
            instance.database.shutdown();
            instance = null;
        }
    }

    public DBType getDbType() {
        return settings.getDbType();
    }
}
