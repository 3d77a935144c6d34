/*
 * Holds a database connection URL and credentials from a form, and rejects a URL that does not
 * start with "jdbc:" or that equals the JDBC URL currently configured in the workspace directory.
 */
package models;

import controllers.Setup;

import de.businesslogics.banking.database.api.JdbcSettings;

import java.io.IOException;

import play.data.Form;
import play.data.validation.Constraints;

public class Database extends EncryptedForm {

    @Constraints.Required
    public String url;

    @Constraints.Required
    public String username;

    public String password;

    public Database() {
        // Do nothing here
    }

    public Form<Database> validate(final Form<Database> dbForm) {
        final JdbcSettings settings;
        String dbUrl = null;
        try {
            settings = new JdbcSettings(Setup.WORKSPACE_DIRECTORY);
            dbUrl = settings.getJdbcUrl();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (!url.startsWith("jdbc:"))
            return dbForm.withError("url", "error.invalid");

        // If reading the workspace settings failed, dbUrl is still null, so only the prefix check
        // above applies.
        if (dbUrl != null && url.equals(dbUrl))
            return dbForm.withError("url", "databasemigration.inuse");

        return dbForm;
    }
}
