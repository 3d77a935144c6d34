/*
 * Handles the first-time setup of an admin login. validate decrypts and compares the two
 * passwords, builds the user name with the branding suffix, rejects a name already taken, applies
 * the password rules, and creates a new data key encrypted with the password. store then creates
 * an admin user from that name and key, with one tenant, in a transaction. validate must run first
 * on the same instance, because store reads state that only validate sets.
 */
package models;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.zkasecurity.KeyStore;

import io.ebean.Transaction;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import play.data.Form;
import play.data.validation.Constraints;

/**
 * Value object for initial login form.
 */
public class LoginSetup extends EncryptedForm {

    public LoginSetup() {
        super();
    }

    @Constraints.Required
    @Constraints.Pattern(value = "[a-zA-Z0-9]{11}", message = "login.setup.invalid.license")
    public String license; // exactly 11 alphanumeric characters

    @Constraints.Required
    public String username;

    @Constraints.Required
    public String password;
    @Constraints.Required
    public String password2;

    public boolean localUser;

    /**
     * Both are set in validate and read by store.
     */
    private String nameWithSuffix;
    private byte[] encryptionKey;


    /**
     * Validate form input
     * @param form bound setup form
     * @param locale locale for error messages
     * @return Filled form object
     */
    public Form<LoginSetup> validate(Form<LoginSetup> form, Locale locale) {
        char[] pwd = decryptWithFallback("password");
        char[] pwd2 = decryptWithFallback("password2");

        // Only the first failed password check is reported, so an empty first password hides any
        // mismatch.
        if (pwd.length == 0) {
            form = form.withError("password", "error.required");
        } else if (pwd2.length == 0) {
            form = form.withError("password2", "error.required");
        } else if (!Arrays.equals(pwd, pwd2)){
            String msg = BankingApiMessages.getString(locale, "GeneralMessages.passwordsNotMatching", new Object[]{});
            form = form.withError("password", msg);
            form = form.withError("password2", msg);
        }
        String suffix = Branding.getBranding().getUsernameSuffix().orElse("");
        // With no branding suffix the name is used unchanged; "admin" stays "admin".
        this.nameWithSuffix = this.username + suffix;

        if (User.getUser(this.nameWithSuffix) != null) {
            form = form.withError("username", "login.setup.username.exists");
        }

        // The password rules are checked only when no earlier error exists, including a taken user
        // name.
        if (!form.hasErrors()) {
            String msg = PasswordRequirement.getRequirement().check(pwd, null, locale);
            if (msg != null) {
                form = form.withError("password", msg);
            }
        }

        try {
            // The key is generated even when the form already has errors. A failure is reported on
            // the username field.
            this.encryptionKey = EncryptData.addEncryptionMarker(KeyStore.encryptData(EncryptData.createKey().getEncoded(), pwd));
        } catch (Exception ex) {
            BLLoggerPlay.error("Failed to generate encryption for new user " + this.nameWithSuffix, ex);
            form = form.withError("username", ex.toString());
        }
        return form;
    }

    /**
     * store does not look for form errors itself. A local user gets the DUMMY security medium and
     * the key directory ".".
     */
    public User store() {
        try (Transaction t = DB.beginTransaction()) {
            User u = new User();
            u.setAdmin(true);
            u.setName(this.nameWithSuffix);
            u.setEncryptionKey(this.encryptionKey);
            if (localUser) {
                u.setSecurityMedium(User.SecurityMedium.DUMMY);
                u.setKeyDirectory(".");
            }

            if (this.license != null) {
                u.setWebLicense(License.findById(this.license));
            }

            u.setLastPasswordChange(new Date(System.currentTimeMillis()));

            // The default tenant is guaranteed to exist before one tenant is assigned as both the
            // user's visible tenant and managed tenant.
            Tenant.ensureDefaultTenant();
            u.setTenants(Collections.singletonList(Tenant.getATenant()));
            u.setManagedTenants(Collections.singletonList(Tenant.getATenant()));
            u.save();
            // If an exception occurs before this commit, try-with-resources closes the transaction
            // without committing, and the exception propagates.
            t.commit();

            return u;
        }
    }

}
