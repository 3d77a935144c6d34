/*
 * Drives the Tenants controller through its actions with requests from Installation.get and post,
 * which name the acting user, and checks the database afterwards. The first test runs one long
 * sequence on shared data. It covers the creation setting, four tenants, the list's sort, page
 * size and filter, and editing. It then covers user membership and managing rights, moving a bank,
 * CSV exports, a WebAuthn key, and the rules for deleting. The second test imports a tenant from
 * an Excel sheet, then checks the minimal interface preference, the fetch user, the export columns
 * and deleting a tenant together with its bank. Later steps use what earlier ones created, so
 * their order matters.
 */
package controllers;

import static controllers.Installation.get;
import static controllers.Installation.post;
import static controllers.Installation.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import de.businesslogics.banking.preferences.PreferenceConstants;
import io.ebean.DB;
import play.inject.guice.GuiceApplicationBuilder;
import play.libs.Files.TemporaryFileCreator;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/** Tenants: the list, creating and editing with the user limit, their users and permissions, banks, deleting, export and import. */
public class TenantsTest {

    /**
     * Tenant names are kept unique, case-insensitively as the refused nord below shows, so findOne
     * finds at most one.
     */
    private static Tenant named(String name) {
        return DB.find(Tenant.class).where().eq("name", name).findOne();
    }

    /** The tenant names of the list's rows, in their order. */
    private static List<String> rows(Tenants controller, String user) {
        // Each row id in the list HTML carries a tenant id. The tenant is loaded again to get its
        // current name, so a rename shows in the result.
        Matcher m = Pattern.compile("id=\"tenants_table_row_(\\d+)\"").matcher(contentAsString(controller.index(get("/tenants", user))));
        List<String> names = new ArrayList<>();
        while (m.find()) {
            names.add(Tenant.findById(Integer.parseInt(m.group(1))).getName());
        }
        return names;
    }

    /**
     * The bank is saved on the tenant before createBankUser links the user to it. The given EBICS
     * user id becomes that access's default user.
     */
    private static BankSettings bank(Tenant tenant, String customerId, User user, String ebicsUserId) {
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Bank " + customerId);
        bank.setCustomerId(customerId);
        bank.setTenant(tenant);
        bank.save();
        BankUser bankUser = BankUser.createBankUser(bank, user);
        bankUser.setDefaultUser(ebicsUserId);
        bankUser.save();
        return bank;
    }

    /** The CSV's first line is the header, and each row has as many columns as it names. */
    private static void assertColumns(String header, String csv) {
        // Splitting on LF with an optional CR lets CRLF and LF exports both pass.
        String[] lines = csv.split("\r?\n");
        assertEquals(header, lines[0]);
        for (int i = 1; i < lines.length; i++) {
            // Limit -1 keeps trailing empty fields. The header Customer ID;Name;Users; counts 4
            // columns, its empty last one included, so each row needs three semicolons as well.
            assertEquals(lines[i], lines[0].split(";", -1).length, lines[i].split(";", -1).length);
        }
    }

    @Test
    public void tenantsAreListedCreatedEditedGivenUsersBanksExportedAndDeleted() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            Tenants controller = app.injector().instanceOf(Tenants.class);
            // Counts below are relative to the tenants already present after setUp.
            int tenantsBefore = DB.find(Tenant.class).findCount();

            // creating needs the setting that allows it, a name, and one not taken
            Result notAllowed = controller.newTenant(post("/tenants/new", Map.of("name", "Nord"), "admin"));
            // Without the setting, creating only redirects to the list and stores nothing.
            assertEquals(routes.Tenants.index().url(), notAllowed.redirectLocation().get());
            // The setting is stored without a user, so it applies to everyone.
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null).setValue(PreferenceConstants.ALLOW_TENANT_CREATION, true);
            Result noName = controller.newTenant(post("/tenants/new", Map.of("name", ""), "admin"));
            assertTrue(contentAsString(noName).contains("is-invalid"));
            assertEquals(tenantsBefore, DB.find(Tenant.class).findCount());
            // maxUserCount 5 is stored as the tenant's user count, and the answer redirects to the
            // new tenant's edit page.
            Result created = controller.newTenant(post("/tenants/new", Map.of("name", "Nord", "maxUserCount", "5"), "admin"));
            Tenant nord = named("Nord");
            assertEquals(routes.Tenants.editTenant(nord.getId()).url(), created.redirectLocation().get());
            assertEquals(Integer.valueOf(5), nord.getUserCount());
            controller.newTenant(post("/tenants/new", Map.of("name", "Sued"), "admin"));
            controller.newTenant(post("/tenants/new", Map.of("name", "Ost"), "admin"));
            controller.newTenant(post("/tenants/new", Map.of("name", "Leer"), "admin"));
            // Lower-case nord is refused as taken. The count confirms that exactly the four new
            // tenants were added.
            assertTrue(contentAsString(controller.newTenant(post("/tenants/new", Map.of("name", "nord"), "admin"))).contains("is-invalid"));
            assertEquals(tenantsBefore + 4, DB.find(Tenant.class).findCount());
            Tenant sued = named("Sued");
            Tenant ost = named("Ost");
            Tenant leer = named("Leer");

            // list: sorted, paged and filtered
            controller.indexSort(get("/tenants_sort", "admin"), 0, false);
            assertEquals(List.of("Sued", "Ost", "Nord", "Leer"), rows(controller, "admin").subList(0, 4));
            // Page 0 of size 2 keeps the stored sort and so shows the first two names.
            controller.indexPageSize(get("/tenants_pagesize", "admin"), 0, 2);
            assertEquals(List.of("Sued", "Ost"), rows(controller, "admin"));
            controller.indexPageSize(get("/tenants_pagesize", "admin"), 0, 200);
            // The text ue matches only Sued. The get with false then switches the filter off, and
            // every tenant is listed again.
            controller.filter(post("/tenants_filter", Map.of("text", "ue"), "admin"), true);
            assertEquals(List.of("Sued"), rows(controller, "admin"));
            controller.filter(get("/tenants_filter", "admin"), false);
            assertEquals(tenantsBefore + 4, rows(controller, "admin").size());
            String newTenantPage = contentAsString(controller.newTenantDirect(get("/tenants/newTenant", "admin")));
            // The new-tenant page embeds loadJsParameters(true) and shows no error before anything
            // is posted.
            assertTrue(newTenantPage.contains(Tenants.loadJsParameters(true)));
            assertFalse(newTenantPage.contains("is-invalid"));

            // editing: name and user limit, a name taken by another tenant is refused
            assertTrue(contentAsString(controller.editTenant(get("/tenants/edit/" + nord.getId(), "admin"), nord.getId())).contains("Nord"));
            assertTrue(contentAsString(controller.modifyTenant(get("/tenants/modify/" + nord.getId(), "admin"), nord.getId())).contains("value=\"Nord\""));
            // save answers a CompletionStage. Waiting on it makes sure the change is stored before
            // the tenant is read back.
            Result saved = controller.save(post("/tenants/edit/" + nord.getId(), Map.of("name", "Nord-West", "maxUserCount", "3"), "admin"), nord.getId())
                    .toCompletableFuture().get();
            assertEquals(routes.Tenants.editTenant(nord.getId()).url(), saved.redirectLocation().get());
            assertEquals("Nord-West", Tenant.findById(nord.getId()).getName());
            assertEquals(Integer.valueOf(3), Tenant.findById(nord.getId()).getUserCount());
            // A name held by another tenant is refused and the tenant stays Nord-West. The edit
            // page opened afterwards no longer shows the error.
            Result taken = controller.save(post("/tenants/edit/" + nord.getId(), Map.of("name", "Sued"), "admin"), nord.getId()).toCompletableFuture().get();
            assertTrue(contentAsString(taken).contains("is-invalid"));
            assertFalse(contentAsString(controller.editTenant(get("/tenants/edit/" + nord.getId(), "admin"), nord.getId())).contains("is-invalid"));
            assertEquals("Nord-West", Tenant.findById(nord.getId()).getName());
            // Sort and page on the edit page store the choice and redirect back to that page.
            assertEquals(routes.Tenants.editTenant(nord.getId()).url(),
                    controller.editTenantSort(get("/tenants/edit_sort/" + nord.getId(), "admin"), nord.getId(), 0, false).redirectLocation().get());
            assertEquals(routes.Tenants.editTenant(nord.getId()).url(),
                    controller.editTenantWithPage(get("/tenants/edit_page/" + nord.getId(), "admin"), nord.getId(), 0, 50).redirectLocation().get());

            // users and their managing permission
            User clerk = user("clerk", ost);
            // chef belongs to Nord and is made its managing user.
            User chef = user("chef", nord);
            chef.setManagedTenants(List.of(nord));
            chef.save();
            // Adding keeps the user's existing tenant Ost, and isManagingUser grants the managing
            // right for Nord.
            controller.addUser(post("/tenants/adduser", Map.of("userId", clerk.getId().toString(), "isManagingUser", "true"), "admin"), nord.getId());
            clerk = User.getUser("clerk");
            assertTrue(clerk.getTenants().contains(nord) && clerk.getTenants().contains(ost));
            assertTrue(clerk.getManagedTenants().contains(nord));
            // toggleUserPermission takes the managing right away and toggleManagingUserPermission
            // gives it back. The modal action renders the user and toggles the right off again.
            controller.toggleUserPermission(get("/tenants/toggleUserPermission", "admin"), clerk.getId(), nord.getId()).toCompletableFuture().get();
            assertFalse(User.getUser("clerk").getManagedTenants().contains(nord));
            controller.toggleManagingUserPermission(get("/tenants/toggleManagingUserPermission", "admin"), clerk.getId(), nord.getId()).toCompletableFuture().get();
            assertTrue(User.getUser("clerk").getManagedTenants().contains(nord));
            Result modal = controller.toggleTenantUserPermissionModal(get("/tenants/toggleTenantUserPermissionModal", "admin"), clerk.getId(), nord.getId())
                    .toCompletableFuture().get();
            assertTrue(contentAsString(modal).contains("clerk"));
            assertFalse(User.getUser("clerk").getManagedTenants().contains(nord));
            // the last managing user can't take away his own permission
            controller.toggleUserPermission(get("/tenants/toggleUserPermission", "chef"), chef.getId(), nord.getId()).toCompletableFuture().get();
            assertTrue(User.getUser("chef").getManagedTenants().contains(nord));
            assertEquals(List.of("Nord-West"), rows(controller, "chef"));
            assertEquals(routes.Tenants.index().url(), controller.editTenant(get("/tenants/edit/" + sued.getId(), "chef"), sued.getId()).redirectLocation().get());

            // dropUser takes comma-separated user ids. clerk loses Nord and keeps Ost, while chef,
            // whose only tenant is Nord, keeps it.
            controller.dropUser(post("/tenants/dropuser", Map.of("text", clerk.getId() + "," + chef.getId()), "admin"), nord.getId());
            assertEquals(List.of(ost), User.getUser("clerk").getTenants());
            assertEquals(List.of(nord), User.getUser("chef").getTenants());

            // a bank moves with its users' access
            User kasse = user("kasse", ost);
            // Moving kasse's bank from Ost to Nord must add Nord to kasse's tenants. The Sued bank
            // stays put for the export checks.
            BankSettings ostBank = bank(ost, "KOST", kasse, "U1");
            bank(sued, "KSUED", user("buchhaltung", sued), "U2");
            Result moved = controller.moveBankToTenant(get("/banks/" + ostBank.getBankId() + "/movetotenant/" + nord.getId(), "admin"),
                    ostBank.getBankId(), nord.getId()).toCompletableFuture().get();
            assertEquals(routes.Banks.index().url(), moved.redirectLocation().get());
            assertEquals(nord.getId(), BankSettings.getById(ostBank.getBankId()).getTenant().getId());
            assertTrue(User.getUser("kasse").getTenants().contains(nord));

            // Empty text exports every bank. KOST, now under Nord-West, is listed before KSUED.
            Result customers = controller.exportCustomer(post("/tenants/exportCustomer", Map.of("text", ""), "admin"));
            String customerCsv = contentAsString(customers, app.asScala().materializer());
            assertTrue(customerCsv.contains("KOST;Nord-West;"));
            assertTrue(customerCsv.contains("KSUED;Sued;"));
            assertTrue(customerCsv.indexOf("KOST;Nord-West;") < customerCsv.indexOf("KSUED;Sued;"));
            // the header line names the rows' columns, the file name what it holds
            assertColumns("Customer ID;Name;Users;", customerCsv);
            assertTrue(customers.header("Content-Disposition").get().contains("customers.csv"));
            // exportUser takes comma-separated tenant ids. The export for Sued alone must leave
            // out the moved bank's user kasse.
            Result users = controller.exportUser(post("/tenants/exportUser", Map.of("text", sued.getId() + "," + nord.getId()), "admin"));
            String userCsv = contentAsString(users, app.asScala().materializer());
            assertColumns("Customer ID;User ID;State;Login name;Last login;Administrator;Key", userCsv);
            assertTrue(users.header("Content-Disposition").get().contains("bank-users.csv"));
            assertTrue(userCsv.contains("KOST;U1;"));
            assertTrue(userCsv.contains(";kasse;"));
            assertTrue(userCsv.contains("KSUED;U2;"));
            assertTrue(userCsv.contains(";buchhaltung;"));
            String onlySued = contentAsString(controller.exportUser(post("/tenants/exportUser", Map.of("text", sued.getId().toString()), "admin")),
                    app.asScala().materializer());
            assertFalse(onlySued.contains("kasse"));

            // a security key for a user of the tenant
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair key = generator.generateKeyPair();
            Result keyPage = controller.addWebAuthnPage(get("/tenants/addWebAuthn", "admin"), kasse.getId(), nord.getId());
            Result keyAdded = controller.addWebAuthn(post("/tenants/addWebAuthn",
                    WebAuthnTest.registration(key, WebAuthnTest.randomId(), WebAuthnTest.challenge(keyPage), "http://localhost:9000"), "admin"),
                    kasse.getId(), nord.getId());
            assertEquals(routes.Tenants.editTenant(nord.getId()).url(), keyAdded.redirectLocation().get());
            assertEquals(1, WebAuthn.findByUser(kasse).size());
            // kasse is not a user of Sued, so the key page for that tenant redirects to Sued's
            // edit page instead.
            assertEquals(routes.Tenants.editTenant(sued.getId()).url(),
                    controller.addWebAuthnPage(get("/tenants/addWebAuthn", "admin"), kasse.getId(), sued.getId()).redirectLocation().get());

            // deleting: refused while banks or users that have no other tenant remain
            assertEquals(routes.Tenants.editTenant(sued.getId()).url(),
                    controller.prepareDeleteTenantDetails(get("/tenants/" + sued.getId() + "/preparedelete", "admin"), sued.getId()).redirectLocation().get());
            // Sued's details redirect to its edit page, since it still has a bank. Ost is refused
            // with a flash error naming clerk, whose only tenant it is.
            Result lastTenant = controller.prepareDeleteTenant(get("/tenants/preparedelete", "admin"), ost.getId());
            assertEquals(routes.Tenants.index().url(), lastTenant.redirectLocation().get());
            assertEquals("Tenant Ost is the only tenant of 1 users: clerk.", lastTenant.flash().get("error").get());
            // Leer has no banks and no users, so both question pages carry its id in a hidden text
            // field for the delete post.
            String deleteQuestion = "name=\"text\" value=\"" + leer.getId() + "\"";
            assertTrue(contentAsString(controller.prepareDeleteTenant(get("/tenants/preparedelete", "admin"), leer.getId())).contains(deleteQuestion));
            assertTrue(contentAsString(controller.prepareDeleteTenantPage(get("/tenants/prepareDeleteTenantPage", "admin"), leer.getId(), true))
                    .contains(deleteQuestion));
            // chef doesn't manage Leer, so his delete leaves it in place. The admin's delete
            // removes it and redirects to the list.
            controller.deleteTenant(post("/tenants/delete", Map.of("text", leer.getId().toString()), "chef")).toCompletableFuture().get();
            assertTrue(Tenant.findById(leer.getId()) != null);
            Result deleted = controller.deleteTenant(post("/tenants/delete", Map.of("text", leer.getId().toString()), "admin")).toCompletableFuture().get();
            assertEquals(routes.Tenants.index().url(), deleted.redirectLocation().get());
            assertNull(Tenant.findById(leer.getId()));

            // An active users filter is stored for admin. Switching to user administration for
            // Nord must switch it off and redirect to that tenant's users.
            SimpleTextFilter usersFilter = SimpleTextFilter.getFilter(User.getUser("admin"), SimpleTextFilter.View.USERS);
            usersFilter.setFilterText("kasse");
            usersFilter.setFilterActive(true);
            usersFilter.save();
            Result switched = controller.switchToUserAdministration(get("/tenants/switchUserAdministration", "admin"), nord.getId());
            assertEquals(routes.Users.switchTenant(nord.getId()).url(), switched.redirectLocation().get());
            assertFalse(SimpleTextFilter.getFilter(User.getUser("admin"), SimpleTextFilter.View.USERS).isFilterActive());
        } finally {
            Helpers.stop(app);
        }
    }

    @Test
    public void customersAreImportedFromAnExcelFile() throws Exception {
        File root = Installation.newRoot();
        // The branding setting chooses which sheet layout the import reads.
        play.Application app = new GuiceApplicationBuilder().in(root).configure("bl.branding", "ten31").build();
        Helpers.start(app);
        try {
            Installation.setUp(app, root);
            LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null).setValue(PreferenceConstants.ALLOW_TENANT_CREATION, true);
            Tenants controller = app.injector().instanceOf(Tenants.class);

            // the branding's layout, counted from 1: tenant name and customer id in column 2 of rows 1 and 2 (B1, B2), users from row 3 (login, EBICS user id)
            File excel = new File(root, "kunde.xlsx");
            // Rows and cells are counted from 0 here: row 0 cell 1 is B1, row 1 cell 1 is B2, and
            // users start at row index 2, with the login in cell 0 and the EBICS id in cell 1.
            try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(excel)) {
                Sheet sheet = workbook.createSheet();
                sheet.createRow(0).createCell(1).setCellValue("Importkunde");
                sheet.createRow(1).createCell(1).setCellValue("KIMPORT1");
                String[][] users = {{"meier", "UMEIER"}, {"schulz", "USCHULZ"}};
                for (int i = 0; i < users.length; i++) {
                    org.apache.poi.ss.usermodel.Row row = sheet.createRow(2 + i);
                    row.createCell(0).setCellValue(users[i][0]);
                    row.createCell(1).setCellValue(users[i][1]);
                }
                workbook.write(out);
            }
            TemporaryFileCreator files = app.injector().instanceOf(TemporaryFileCreator.class);
            // importTenant is the form field name under which the import reads the uploaded file.
            Http.MultipartFormData.FilePart<play.libs.Files.TemporaryFile> part = new Http.MultipartFormData.FilePart<>("importTenant", "kunde.xlsx",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", files.create(excel.toPath()));
            // The import password posted with the file becomes each imported user's password, as
            // checkPassword confirms below.
            Http.Request request = Installation.asUser(fakeRequest(POST, "/tenants/import").bodyMultipart(
                    Map.of("importPassword", new String[] {"Import-2026!x"}), List.of(part)), "admin").build();
            Result imported = controller.importCustomer(request);

            Tenant tenant = named("Importkunde");
            assertEquals(routes.Tenants.editTenant(tenant.getId()).url(), imported.redirectLocation().get());
            // The import creates a bank on the new tenant and takes its customer id from B2.
            BankSettings bank = BankSettings.findBanksForTenants(List.of(tenant)).getFirst();
            assertEquals("KIMPORT1", bank.getCustomerId());
            for (String[] expected : new String[][] {{"meier", "UMEIER"}, {"schulz", "USCHULZ"}}) {
                User user = User.getUser(expected[0]);
                assertTrue(user.getManagedTenants().contains(tenant));
                assertTrue(DatabaseToken.checkPassword(user, "Import-2026!x".toCharArray(), BLLoggerPlay.getLogger()));
                // Bank users of every state are searched, and each login's access must carry the
                // EBICS id from its row as default user.
                assertEquals(expected[1], BankUser.findForBankAndStates(bank, BankUser.UserState.values()).stream()
                        .filter(b -> b.getUser().getName().equals(expected[0])).findFirst().get().getDefaultUser());
            }

            // with the tenant on the minimal interface, its user isn't offered the payment categories the administrator is offered
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null, tenant)
                    .setValue(de.businesslogics.banking.preferences.PreferenceConstants.MINIMAL_TENANT_UI, true);
            // The preference is set for the imported tenant only. The admin still sees payment
            // categories, while meier, a user of that tenant, doesn't.
            Preferences preferences = app.injector().instanceOf(Preferences.class);
            assertTrue(contentAsString(preferences.showPreferences(get("/preferences", "admin"))).contains("displayPaymentCategories"));
            assertFalse(contentAsString(preferences.showPreferences(get("/preferences", "meier"))).contains("displayPaymentCategories"));

            // Without a file the import redirects to the list and creates no second tenant.
            Result noFile = controller.importCustomer(Installation.asUser(fakeRequest(POST, "/tenants/import").bodyMultipart(
                    Map.of("importPassword", new String[] {"x"}), List.of()), "admin").build());
            assertEquals(routes.Tenants.index().url(), noFile.redirectLocation().get());
            assertEquals(1, DB.find(Tenant.class).where().eq("name", "Importkunde").findCount());

            // the fetch user chosen on the tenant form shows on the form, in the schedule list and in the export
            String meierAccess = BankUser.findBankUser(bank, User.getUser("meier")).getId().toString();
            controller.save(post("/tenants/edit/" + tenant.getId(), Map.of("name", "Importkunde", "bank.displayName", "Hausbank",
                    "bank.url", "https://ebics.example/ebics", "bank.hostId", "HAUSBANK", "bank.customerId", "KIMPORT1",
                    "statementBankUserId", meierAccess), "admin"), tenant.getId()).toCompletableFuture().get();
            // (?s) lets .* cross line breaks, and \s+ allows any whitespace between the option's
            // value and selected.
            assertTrue(contentAsString(controller.editTenant(get("/tenants/edit/" + tenant.getId(), "admin"), tenant.getId()))
                    .matches("(?s).*<option value=\"" + meierAccess + "\"\\s+selected.*"));
            assertTrue(contentAsString(app.injector().instanceOf(FetchSchedule.class).index(get("/fetchschedule", "admin"))).contains("meier"));
            String customerCsv = contentAsString(controller.exportCustomer(post("/tenants/exportCustomer", Map.of("text", ""), "admin")),
                    app.asScala().materializer());
            // With a fetch user set, the export gains the Account statements and Advices columns.
            // The row shows 2 users and the fetch user with his EBICS id in parentheses.
            assertColumns("Customer ID;Name;Users;Account statements;Advices;", customerCsv);
            assertTrue(customerCsv.contains("KIMPORT1;Importkunde;2;meier (UMEIER);"));

            // deleting the tenant takes its bank with what the question lists: the bank's users and schedules; and its account's open payments
            de.businesslogics.banking.database.vo.Account giro = CmAccountOverviewTest.account(bank, "Girokonto", "DE02120300000000202051");
            PaymentTemplatesTest.call(app, POST, "/openpayments/create", OpenPaymentsTest.transfer(giro, "Lager AG", "DE75512108001245126199",
                    "10,00", "Miete"), r -> app.injector().instanceOf(OpenPayments.class).saveNewPayment(r, "SEPA_TRANSFER"));
            assertEquals(1, OpenPayment.countByAccount(giro));
            // With false, the question page lists the bank by display name with its 2 bank users.
            assertTrue(contentAsString(controller.prepareDeleteTenantPage(get("/tenants/prepareDeleteTenantPage", "admin"), tenant.getId(), false))
                    .contains("Hausbank: 2 bank users"));
            // Deleting removes tenant, bank, bank users, schedules and the open payment, as the
            // null lookups and zero counts check.
            Result deleted = controller.deleteTenant(post("/tenants/delete", Map.of("text", tenant.getId().toString()), "admin"))
                    .toCompletableFuture().get();
            assertEquals("The tenant was deleted.", deleted.flash().get("success").get());
            assertNull(Tenant.findById(tenant.getId()));
            assertNull(BankSettings.getById(bank.getBankId()));
            assertEquals(0, DB.find(BankUser.class).where().eq("bank.bankId", bank.getBankId()).findCount());
            assertEquals(0, DB.find(Scheduler.class).where().eq("bank.bankId", bank.getBankId()).findCount());
            assertEquals(0, OpenPayment.countByAccount(giro));
        } finally {
            Helpers.stop(app);
        }
    }
}
