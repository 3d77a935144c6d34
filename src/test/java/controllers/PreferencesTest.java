/*
 * Tests the preferences controller against a fresh installation per test, calling its actions
 * directly with requests that Installation.get and post build for a named user. shownValues
 * rebuilds the form a preferences page would post, so each update sends every shown preference and
 * changes only the keys put on top. applicationOf maps each page category to the application id
 * its values are stored under. The first test covers the tabs, admin settings with a validated
 * password length, the password change and resets to defaults. The second covers tenant settings,
 * the clean-ups, unlocking and the licence update, each tried first by a user without the rights
 * and then by the administrator.
 */
package controllers;

import static controllers.Installation.get;
import static controllers.Installation.post;
import static controllers.Installation.tenant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.api.DatabasePreferenceConstant;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import io.ebean.DB;
import play.mvc.Result;
import play.test.Helpers;

/** The preference pages, saving and resetting preferences, the password change, the clean-ups, unlocking payments and the licence update. */
public class PreferencesTest {

    /**
     * UPDATE and SEPA are matched by exact category before the prefix checks; PAYMENTS_SEPA also
     * starts with "PAYMENTS" and would otherwise map to PAYMENTS. AWV maps to AWZEL, and any
     * category matching none of the checks maps to BANKING.
     */
    private static ApplicationId applicationOf(Preferences.Category category) {
        String name = category.name();
        if (category == Preferences.Category.GENERAL_UPDATE) {
            return ApplicationId.UPDATE;
        } else if (category == Preferences.Category.PAYMENTS_SEPA) {
            return ApplicationId.SEPA;
        } else if (name.startsWith("TRANSFER")) {
            return ApplicationId.TRANSFER;
        } else if (name.startsWith("CM")) {
            return ApplicationId.CM;
        } else if (name.startsWith("PAYMENTS")) {
            return ApplicationId.PAYMENTS;
        } else if (category == Preferences.Category.AWV) {
            return ApplicationId.AWZEL;
        }
        return ApplicationId.BANKING;
    }

    /** The preference form as its page fills it: every preference of the page with its value in force. */
    private static Map<String, String> shownValues(Preferences.Type type, User user, Tenant tenant) {
        // Walks every category of the page type and reads each preference's value as stored for
        // this user and tenant, under the key the page uses as its form field id.
        Map<String, String> form = new HashMap<>();
        for (Preferences.Category category : Preferences.Category.values()) {
            ApplicationId application = applicationOf(category);
            DatabasePreferenceStore store = new DatabasePreferenceStore(application, user, tenant);
            for (DatabasePreferenceConstant pref : Preferences.getPreferences(type, category, user)) {
                String value = store.getString(pref);
                // Null values and preferences the page hides from this user are left out, as the
                // page would post neither.
                if (value != null && Preferences.showPreferenceForUser(user, pref)) {
                    boolean decimal = pref.getType() == DatabasePreferenceConstant.DataType.DOUBLE || pref.getType() == DatabasePreferenceConstant.DataType.FLOAT;
                    // DOUBLE and FLOAT values are posted with a decimal comma, as the German form
                    // shows them; a stored "1.5" becomes "1,5".
                    form.put(Preferences.getFormId(application, pref), decimal ? value.replace('.', ',') : value);
                }
            }
        }
        return form;
    }

    @Test
    public void preferencePagesSaveResetAndPasswordRules() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            User clerk = new User();
            clerk.setName("clerk");
            clerk.save();
            Preferences controller = app.injector().instanceOf(Preferences.class);

            // Each tab action renders the preferences page with a different tab marked active, so
            // the checks look for that tab's id with the active class.
            String preferencesPage = contentAsString(controller.showPreferences(get("/preferences", "admin")));
            assertTrue(preferencesPage.contains("class=\"nav-link active\" id=\"tabgeneral-tab\""));
            assertFalse(preferencesPage.contains("is-invalid"));
            assertTrue(contentAsString(controller.showPreferencesTransferTab(get("/preferences/transfer", "admin"))).contains("class=\"nav-link active\" id=\"tabtransfer-tab\""));
            assertTrue(contentAsString(controller.showPreferencesEdsTab(get("/preferences/eds", "admin"))).contains("class=\"nav-link active\" id=\"tabdes-tab\""));
            assertTrue(contentAsString(controller.showPreferencesPaymentTab(get("/preferences/payment", "admin"))).contains("class=\"nav-link active\" id=\"tabpayments-tab\""));
            assertTrue(contentAsString(controller.showPreferencesCmTab(get("/preferences/cm", "admin"))).contains("class=\"nav-link active\" id=\"tabcm-tab\""));
            String adminPage = contentAsString(controller.showAdminPreferences(get("/settings", "admin"), null));
            assertTrue(adminPage.contains("banking_passwordMinLength"));
            assertFalse(adminPage.contains("is-invalid"));
            // The clerk, saved with only a name, is sent to the application index instead of
            // seeing the admin settings.
            assertEquals(routes.Application.index().url(), controller.showAdminPreferences(get("/settings", "clerk"), null).redirectLocation().get());

            // admin settings: the saved minimum length is the password rule in force, the other settings stay
            Map<String, String> adminForm = shownValues(Preferences.Type.ADMIN_SETTING, admin, null);
            // A non-numeric minimum length marks the field invalid and leaves the password rule at
            // 8. The row count is taken after this failed save, so the next check shows that a
            // valid 12 adds exactly one preference row while the other posted values add none.
            adminForm.put("banking_passwordMinLength", "zwoelf");
            Result invalid = controller.updateAdminPreferences(post("/settings", adminForm, "admin"), null).toCompletableFuture().get();
            assertTrue(contentAsString(invalid).contains("is-invalid"));
            assertEquals(8, PasswordRequirement.getRequirement().getMinLength());
            int stored = DB.find(de.businesslogics.banking.database.vo.Preference.class).findCount();
            adminForm.put("banking_passwordMinLength", "12");
            Result saved = controller.updateAdminPreferences(post("/settings", adminForm, "admin"), null).toCompletableFuture().get();
            assertEquals(routes.Preferences.showAdminPreferences(null).url(), saved.redirectLocation().get());
            assertEquals(12, PasswordRequirement.getRequirement().getMinLength());
            assertEquals(stored + 1, DB.find(de.businesslogics.banking.database.vo.Preference.class).findCount());

            // The confirmation differs from the new password and is refused. The next attempt,
            // "Kurz-2026!", has ten characters, below the minimum of 12 now in force, and is
            // refused although its confirmation matches.
            Result mismatch = controller.changePassword(post("/settings/changepassword",
                    Map.of("password", "Geheim-2026!x", "newPassword", "Lang-genug-2026!", "confirmNewPassword", "Lang-genug-2027!"), "admin"));
            assertTrue(contentAsString(mismatch).contains("is-invalid"));
            Result tooShort = controller.changePassword(post("/settings/changepassword",
                    Map.of("password", "Geheim-2026!x", "newPassword", "Kurz-2026!", "confirmNewPassword", "Kurz-2026!"), "admin"));
            assertTrue(contentAsString(tooShort).contains("is-invalid"));
            // After both refusals the old password must still check out, and only then is the
            // valid change made.
            assertTrue(DatabaseToken.checkPassword(User.getUser("admin"), "Geheim-2026!x".toCharArray(), BLLoggerPlay.getLogger()));
            Result changed = controller.changePassword(post("/settings/changepassword",
                    Map.of("password", "Geheim-2026!x", "newPassword", "Lang-genug-2026!", "confirmNewPassword", "Lang-genug-2026!"), "admin"));
            assertEquals(routes.Preferences.showPreferences().url(), changed.redirectLocation().get());
            assertTrue(DatabaseToken.checkPassword(User.getUser("admin"), "Lang-genug-2026!".toCharArray(), BLLoggerPlay.getLogger()));

            // The defaults page names each preference as selectedPreferences[key] without the
            // application prefix. Posting one key with true resets only that preference, bringing
            // the minimum length back to 8.
            String adminDefaults = contentAsString(controller.loadDefaultAdminPreferences(get("/settings/defaults", "admin"), null));
            assertTrue(adminDefaults.contains("selectedPreferences[passwordMinLength]"));
            Result adminReset = controller.storeDefaultPreferences(post("/preferences/defaults",
                    Map.of("type", "ADMIN_SETTING", "selectedPreferences[passwordMinLength]", "true"), "admin"));
            assertEquals(routes.Preferences.showAdminPreferences(null).url(), adminReset.redirectLocation().get());
            assertEquals(8, PasswordRequirement.getRequirement().getMinLength());
            // Asked again once the value is back at its default, the defaults page answers with a
            // redirect to the admin settings instead of rendering.
            assertEquals(routes.Preferences.showAdminPreferences(null).url(),
                    controller.loadDefaultAdminPreferences(get("/settings/defaults", "admin"), null).redirectLocation().get());

            // personal settings are the user's own
            Map<String, String> personalForm = shownValues(Preferences.Type.PERSONAL_SETTING, admin, null);
            // A personal setting saved by the admin is stored for the admin only, so the clerk's
            // value stays false; the admin's own reset turns it back to false.
            personalForm.put("cm_showBalanceListOnStartPage", "true");
            controller.updatePreferences(post("/preferences", personalForm, "admin")).toCompletableFuture().get();
            assertTrue(new DatabasePreferenceStore(ApplicationId.CM, admin).getBoolean(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE));
            assertFalse(new DatabasePreferenceStore(ApplicationId.CM, clerk).getBoolean(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE));
            assertTrue(contentAsString(controller.loadDefaultPreferences(get("/preferences/defaults", "admin")))
                    .contains("selectedPreferences[showBalanceListOnStartPage]"));
            controller.storeDefaultPreferences(post("/preferences/defaults",
                    Map.of("type", "PERSONAL_SETTING", "selectedPreferences[showBalanceListOnStartPage]", "true"), "admin"));
            assertFalse(new DatabasePreferenceStore(ApplicationId.CM, admin).getBoolean(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE));
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void cleanUpsUnlockAndLicenceUpdate() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Tenant nord = tenant("Nord");
            Tenant sued = tenant("Sued");
            BankSettings nordBank = Installation.bank("Bank Nord", nord);
            BankSettings suedBank = Installation.bank("Bank Sued", sued);
            User chef = new User();
            chef.setName("chef");
            // chef manages only the tenant Nord, so the Nord settings render while a request for
            // Sued is redirected to the application index.
            chef.setManagedTenants(List.of(nord));
            chef.save();
            Preferences controller = app.injector().instanceOf(Preferences.class);

            assertTrue(contentAsString(controller.showAdminPreferences(get("/settings?tenantId=" + nord.getId(), "chef"), nord.getId()))
                    .contains("name=\"settingsPage\""));
            assertEquals(routes.Application.index().url(),
                    controller.showAdminPreferences(get("/settings?tenantId=" + sued.getId(), "chef"), sued.getId()).redirectLocation().get());

            // a tenant's settings, saved by its administrator, apply to that tenant only
            Map<String, String> tenantForm = shownValues(Preferences.Type.TENANT_SETTING, chef, nord);
            // The tenant form is read for chef and Nord, and the store is read with a null user
            // and a tenant. Posting the same form for Sued as chef leaves Sued's value false.
            tenantForm.put("cm_allowAccountRenamingForNonadmins", "true");
            Result tenantSaved = controller.updateAdminPreferences(post("/settings?tenantId=" + nord.getId(), tenantForm, "chef"), nord.getId())
                    .toCompletableFuture().get();
            assertEquals(routes.Preferences.showAdminPreferences(nord.getId()).url(), tenantSaved.redirectLocation().get());
            assertTrue(new DatabasePreferenceStore(ApplicationId.CM, null, nord).getBoolean(CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS));
            assertFalse(new DatabasePreferenceStore(ApplicationId.CM, null, sued).getBoolean(CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS));
            controller.updateAdminPreferences(post("/settings?tenantId=" + sued.getId(), tenantForm, "chef"), sued.getId()).toCompletableFuture().get();
            assertFalse(new DatabasePreferenceStore(ApplicationId.CM, null, sued).getBoolean(CmPreferenceConstants.ALLOW_ACCOUNT_RENAMING_FOR_NONADMINS));
            // a user's reset of personal settings leaves a tenant's settings alone, whatever tenant id is posted
            new DatabasePreferenceStore(ApplicationId.CM, null, nord).setValue(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE, true);
            User clerk = new User();
            clerk.setName("clerk");
            clerk.save();
            controller.storeDefaultPreferences(post("/preferences/defaults", Map.of("type", "PERSONAL_SETTING", "tenantId", nord.getId().toString(),
                    "selectedPreferences[showBalanceListOnStartPage]", "true"), "clerk"));
            assertTrue(new DatabasePreferenceStore(ApplicationId.CM, null, nord).getBoolean(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE));

            // the clean-up ages, set on the admin settings page
            Map<String, String> adminForm = shownValues(Preferences.Type.ADMIN_SETTING, admin, null);
            // Switches on the sent-file and signed-order clean-ups with an age of 30 days; the
            // form keeps every other admin setting at its shown value.
            adminForm.putAll(Map.of("transfer_transferCleanUp", "true", "transfer_cleanSendFiles", "true", "transfer_cleanSendAge", "30",
                    "transfer_cleanSendUnit", "DAYS", "banking_dsCleanUp", "true", "banking_dsCleanSigned", "true",
                    "banking_dsCleanSignedAge", "30", "banking_dsCleanSignedUnit", "DAYS"));
            controller.updateAdminPreferences(post("/settings", adminForm, "admin"), null).toCompletableFuture().get();

            // Milliseconds in one day, 24 × 3600 × 1000 = 86,400,000, used to backdate rows.
            long day = 24L * 3600 * 1000;
            File[] sentFiles = new File[2];
            // Two sent files are made, the first sent 60 days ago and the second 5 days ago, so
            // with the 30-day limit only the first is old enough to be removed.
            for (int i = 0; i < 2; i++) {
                File data = new File(root, "order" + i + ".xml");
                Files.writeString(data.toPath(), "<Document/>");
                // The first WorkspaceFile.Prefix constant is used, whichever it is, and the file
                // belongs to the admin and the tenant Nord.
                WorkspaceFile file = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.values()[0], data, data.length(), admin, nord);
                Send send = new Send();
                send.setBank(nordBank);
                send.setFile(file);
                send.setSent(new Date(System.currentTimeMillis() - (i == 0 ? 60 : 5) * day));
                send.save();
                sentFiles[i] = WorkspaceFileSystem.toFile(file);
            }
            // the clean-ups are the installation administrator's: another user's call deletes nothing
            assertEquals(routes.Application.index().url(), controller.cleanupTransfers(get("/settings/cleanuptransfer", "chef"))
                    .toCompletableFuture().get().redirectLocation().get());
            assertTrue(sentFiles[0].exists());
            assertEquals(200, controller.cleanupTransfers(get("/settings/cleanuptransfer", "admin")).toCompletableFuture().get().status());
            assertFalse(sentFiles[0].exists());
            assertTrue(sentFiles[1].exists());

            // signed and rejected orders as the bank's order details list them
            for (Object[] order : new Object[][] {{"SIGNED", 60}, {"SIGNED", 5}, {"REJECTED", 60}}) {
                // The (Integer) cast is needed because the rows are held in an Object array.
                DB.sqlUpdate("insert into app_ds_order_details (type, order_id, submission_date) values (:type, :order, :date)")
                        .setParameter("type", order[0]).setParameter("order", order[0] + "-" + order[1])
                        .setParameter("date", new Timestamp(System.currentTimeMillis() - (Integer) order[1] * day)).execute();
            }
            controller.cleanupDes(get("/settings/cleanupdes", "chef")).toCompletableFuture().get();
            assertEquals(3, DB.find(DsOrderDetails.class).findCount());
            controller.cleanupDes(get("/settings/cleanupdes", "admin")).toCompletableFuture().get();
            assertEquals(List.of("REJECTED-60", "SIGNED-5"),
                    DB.find(DsOrderDetails.class).findList().stream().map(DsOrderDetails::getOrderId).sorted().toList());

            // an MT940 statement is obsolete where the account also has CAMT.053 statements
            Account giro = account(nordBank, "DE89370400440532013000");
            Account fest = account(nordBank, "DE02120300000000202051");
            // giro gets an MT940 and a CAMT053 statement, fest only an MT940. chef's calls leave
            // all three; the admin's call deletes just giro's MT940, since fest has no CAMT053
            // statement.
            for (Object[] statement : new Object[][] {{giro, "MT940"}, {giro, "CAMT053"}, {fest, "MT940"}}) {
                DB.sqlUpdate("insert into app_cm_statement (account_id, type, has_pages) values (:account, :type, false)")
                        .setParameter("account", ((Account) statement[0]).getId()).setParameter("type", statement[1]).execute();
            }
            controller.cleanupObsoleteMt940(get("/settings/cleanupObsoleteMt940", "chef"));
            controller.cleanupCm(get("/settings/cleanupcm", "chef")).toCompletableFuture().get();
            assertEquals(3, DB.find(CmStatement.class).findCount());
            Result obsolete = controller.cleanupObsoleteMt940(get("/settings/cleanupObsoleteMt940", "admin"));
            assertEquals(routes.Preferences.showAdminPreferences(null).url(), obsolete.redirectLocation().get());
            assertEquals(0, DB.find(CmStatement.class).where().eq("account", giro).eq("type", CmStatement.Type.MT940).findCount());
            assertEquals(1, DB.find(CmStatement.class).where().eq("account", giro).eq("type", CmStatement.Type.CAMT053).findCount());
            assertEquals(1, DB.find(CmStatement.class).where().eq("account", fest).eq("type", CmStatement.Type.MT940).findCount());

            // payments locked by the administrator, unlocked by tenant (the tenant administrator) and then all
            OpenPayment nordPayment = payment(nordBank, admin);
            OpenPayment suedPayment = payment(suedBank, admin);
            assertEquals(2, DB.find(OpenPayment.class).where().isNotNull("lockingUser").findCount());
            controller.unlockAllPayments(get("/settings/unlockallpayments", "chef"));
            assertNull(DB.find(OpenPayment.class, nordPayment.getId()).getLockingUser());
            assertEquals(admin.getId(), DB.find(OpenPayment.class, suedPayment.getId()).getLockingUser().getId());
            Result unlocked = controller.unlockAllPayments(get("/settings/unlockallpayments", "admin"));
            assertEquals(routes.Preferences.showPreferences().url(), unlocked.redirectLocation().get());
            assertEquals(0, DB.find(OpenPayment.class).where().isNotNull("lockingUser").findCount());

            // the licence server's stand-in refuses every download
            assertEquals(routes.Application.index().url(),
                    controller.updateLicense(get("/settings/updatelicense", "chef")).toCompletableFuture().get().redirectLocation().get());
            License license = new License();
            license.setId("ABCDE12345X");
            license.setContent(new byte[] {1, 2, 3});
            DB.save(license);
            Result refused = controller.updateLicense(get("/settings/updatelicense", "admin")).toCompletableFuture().get();
            assertEquals(routes.Preferences.showAdminPreferences(null).url(), refused.redirectLocation().get());
            assertTrue(refused.flash().get("error").isPresent());
            assertEquals(1, DB.find(License.class).findCount());
        } finally {
            // Stopping in finally shuts the application down even when an assertion fails.
            Helpers.stop(app);
        }
    }

    /**
     * Saves an EUR account under a bank, using the IBAN as the name too.
     */
    private static Account account(BankSettings bank, String iban) {
        Account account = new Account();
        account.setBank(bank);
        account.setName(iban);
        account.setIban(iban);
        account.setCurrency("EUR");
        account.save();
        return account;
    }

    /**
     * The payment is saved on behalf of the user and then locked by that same user, which gives
     * the unlock checks a locking user to clear.
     */
    private static OpenPayment payment(BankSettings bank, User user) {
        OpenPayment payment = new OpenPayment();
        payment.setBank(bank);
        payment.setAmount(new java.math.BigDecimal("10.00"));
        payment.setAmountCurrency("EUR");
        payment.setRecipient("Lieferant");
        payment.save(user, false);
        OpenPayment.lockPayment(user, payment);
        return payment;
    }
}
