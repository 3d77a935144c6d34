package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.StatementImporter;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import play.mvc.Result;
import play.test.Helpers;

/** The start page's account table with the balances of imported statements, paged and sorted per user. */
public class StartPageTest {

    private static Account account(String name, String iban) {
        BankSettings bank = new BankSettings();
        bank.setDisplayName("Testbank");
        bank.setTenant(Tenant.getATenant());
        bank.save();
        Account account = new Account();
        account.setBank(bank);
        account.setName(name);
        account.setIban(iban);
        account.setBic("COBADEFFXXX");
        account.setCurrency("EUR");
        account.save();
        return account;
    }

    @Test
    public void accountTableShowsBalancesOfImportedStatements() throws Exception {
        File root = Installation.newRoot();
        play.Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            account("Girokonto", "DE89370400440532013000");
            account("Tagesgeld", "DE02120300000000202051");
            new DatabasePreferenceStore(Preference.ApplicationId.CM, admin).setValue(CmPreferenceConstants.SHOW_BALANCE_LIST_ON_START_PAGE, true);

            File mt940 = new File(root, "statement.sta");
            Files.writeString(mt940.toPath(), String.join("\r\n", ":20:STARTUMS", ":25:DE89370400440532013000", ":28C:1/1",
                    ":60F:C261210EUR1000,00", ":61:2612111211C250,00NTRFNONREF", ":86:Gutschrift", ":62F:C261211EUR1250,00", "-"));
            assertEquals(1, new StatementImporter(admin, null).importFile(mt940));

            Application controller = app.injector().instanceOf(Application.class);
            Result index = controller.handleAccountTableBookingBalance(Installation.asUser(fakeRequest(GET, "/bookbalance"), "admin").build());
            String page = contentAsString(index);
            assertTrue(page.contains("Girokonto"));
            assertTrue(page.contains("1.250,00") || page.contains("1,250.00"));
            assertTrue(page.indexOf("Girokonto") < page.indexOf("Tagesgeld"));

            Result sorted = controller.accountsWithSort(Installation.asUser(fakeRequest(GET, "/bookbalance/sort"), "admin").build(), false, 0, false);
            String sortedPage = contentAsString(sorted);
            assertTrue(sortedPage.indexOf("Tagesgeld") < sortedPage.indexOf("Girokonto"));
        } finally {
            Helpers.stop(app);
        }
    }
}
