/*
 * Exercises the account statements controller from end to end. It imports MT940 and camt files
 * through the controller's upload action, including files it must refuse without storing anything.
 * It then lists accounts with sorting, paging, filtering and folders. It also covers printing and
 * exporting in several forms, read marks held per user, automatic export, deletion behind a
 * preference, and intraday advices added to balances. Each step runs on one installed application
 * whose database keeps growing through the test, so the counts asserted rely on the steps before
 * them. The static helpers and fixtures build installations, accounts, uploads and requests for
 * this controller's tests.
 */
package controllers;

import static controllers.Installation.bytes;
import static controllers.Installation.pdfText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmCheck;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import io.ebean.DB;
import play.Application;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * The statements overview: statement files imported through the program's import (MT940 and
 * camt.053), listed, paged, filtered and grouped into folders, printed and exported, deleted.
 * Its helpers make the accounts and statement files of the other statement tests.
 */
public class CmAccountOverviewTest {

    /**
     * IBANs of the two accounts that install creates. The statement fixtures embed them, so
     * imports find these accounts by IBAN.
     */
    static final String GIRO = "DE89370400440532013000";
    static final String TAGESGELD = "DE02120300000000202051";

    /** Five statements over six days: Girokonto on 7, 8 and 11 December (closing 1.250,00), Tagesgeld on 9 and 12 December (closing 5.500,00). */
    static final String MT940 = String.join("\r\n",
            ":20:STARTUMS", ":25:" + GIRO, ":28C:1/1", ":60F:C261207EUR1000,00",
            ":61:2612071207C500,00NTRFNONREF//B0815", ":86:166?00GUTSCHRIFT?20Gehalt Dezember?31DE02120300000000202051?32Muster GmbH",
            ":61:2612071207D200,00NTRFMIETE12", ":86:Miete Dezember", ":62F:C261207EUR1300,00", "-",
            ":20:STARTUMS", ":25:" + GIRO, ":28C:2/1", ":60F:C261208EUR1300,00",
            ":61:2612081208D100,00NTRFNONREF", ":86:Strom", ":62F:C261208EUR1200,00", "-",
            ":20:STARTUMS", ":25:" + GIRO, ":28C:3/1", ":60F:C261211EUR1200,00",
            ":61:2612111211C50,00NTRFNONREF", ":86:Erstattung", ":62F:C261211EUR1250,00", "-",
            ":20:STARTUMS", ":25:" + TAGESGELD, ":28C:1/1", ":60F:C261209EUR5000,00",
            ":61:2612091209C1000,00NTRFNONREF", ":86:Zinsen und Einlage", ":62F:C261209EUR6000,00", "-",
            ":20:STARTUMS", ":25:" + TAGESGELD, ":28C:2/1", ":60F:C261212EUR6000,00",
            ":61:2612121212D500,00NTRFNONREF", ":86:Umbuchung", ":62F:C261212EUR5500,00", "-");

    /** A camt.053 statement of Girokonto on 14 December, with a collective debit of two payments (batch SAMMLER-1). */
    static final String CAMT053 = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.08"><BkToCstmrStmt>
             <GrpHdr><MsgId>M1</MsgId><CreDtTm>2026-12-14T18:00:00</CreDtTm></GrpHdr>
             <Stmt><Id>S4</Id><ElctrncSeqNb>4</ElctrncSeqNb><CreDtTm>2026-12-14T18:00:00</CreDtTm>
              <Acct><Id><IBAN>%s</IBAN></Id><Ccy>EUR</Ccy></Acct>
              <Bal><Tp><CdOrPrtry><Cd>PRCD</Cd></CdOrPrtry></Tp><Amt Ccy="EUR">1250.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>2026-12-11</Dt></Dt></Bal>
              <Bal><Tp><CdOrPrtry><Cd>CLBD</Cd></CdOrPrtry></Tp><Amt Ccy="EUR">950.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Dt><Dt>2026-12-14</Dt></Dt></Bal>
              <Ntry><Amt Ccy="EUR">300.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
               <BookgDt><Dt>2026-12-14</Dt></BookgDt><ValDt><Dt>2026-12-14</Dt></ValDt><AcctSvcrRef>B1</AcctSvcrRef>
               <BkTxCd><Prtry><Cd>NTRF+191+00931</Cd><Issr>DK</Issr></Prtry></BkTxCd>
               <NtryDtls><Btch><PmtInfId>SAMMLER-1</PmtInfId><NbOfTxs>2</NbOfTxs></Btch></NtryDtls>
               <AddtlNtryInf>Sammelueberweisung</AddtlNtryInf></Ntry>
             </Stmt></BkToCstmrStmt></Document>
            """.formatted(GIRO);

    /** The camt.054 notification of the collective debit's two single payments. */
    static final String CAMT054 = """
            <?xml version="1.0" encoding="UTF-8"?>
            <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.054.001.08"><BkToCstmrDbtCdtNtfctn>
             <GrpHdr><MsgId>N1</MsgId><CreDtTm>2026-12-14T18:00:00</CreDtTm></GrpHdr>
             <Ntfctn><Id>N1</Id><CreDtTm>2026-12-14T18:00:00</CreDtTm><Acct><Id><IBAN>%s</IBAN></Id></Acct>
              <Ntry><Amt Ccy="EUR">300.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><BookgDt><Dt>2026-12-14</Dt></BookgDt><ValDt><Dt>2026-12-14</Dt></ValDt>
               <NtryDtls><Btch><PmtInfId>SAMMLER-1</PmtInfId></Btch>
                <TxDtls><Refs><EndToEndId>E1</EndToEndId></Refs><Amt Ccy="EUR">120.00</Amt><CdtDbtInd>DBIT</CdtDbtInd>
                 <RltdPties><Cdtr><Nm>Lieferant Eins</Nm></Cdtr></RltdPties><RmtInf><Ustrd>Rechnung 4711</Ustrd></RmtInf></TxDtls>
                <TxDtls><Refs><EndToEndId>E2</EndToEndId></Refs><Amt Ccy="EUR">180.00</Amt><CdtDbtInd>DBIT</CdtDbtInd>
                 <RltdPties><Cdtr><Nm>Lieferant Zwei</Nm></Cdtr></RltdPties><RmtInf><Ustrd>Rechnung 4712</Ustrd></RmtInf></TxDtls>
               </NtryDtls></Ntry></Ntfctn></BkToCstmrDbtCdtNtfctn></Document>
            """.formatted(GIRO);

    /**
     * Creates a bank in the current tenant and saves a BankUser row that links the given user to
     * it.
     */
    static BankSettings bank(String name, User user) {
        BankSettings bank = Installation.bank(name, Tenant.getATenant());
        BankUser access = new BankUser();
        access.setBank(bank);
        access.setUser(user);
        DB.save(access);
        return bank;
    }

    /**
     * Every account gets the same BIC and EUR as currency; only bank, name and IBAN vary.
     */
    static Account account(BankSettings bank, String name, String iban) {
        Account account = new Account();
        account.setBank(bank);
        account.setName(name);
        account.setIban(iban);
        account.setBic("COBADEFFXXX");
        account.setCurrency("EUR");
        account.save();
        return account;
    }

    /** The installation with the administrator and Girokonto and Tagesgeld at two banks. */
    static User install(Application app, File root) {
        // Runs the shared installation, then adds the administrator that the request helpers act
        // as, since get and post always send the user name admin.
        Installation.setUp(app, root);
        User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
        account(bank("Testbank", admin), "Girokonto", GIRO);
        account(bank("Sparbank", admin), "Tagesgeld", TAGESGELD);
        return admin;
    }

    /**
     * Looks the account up fresh from the database, so changes made through the controller, such
     * as its folder, show in the returned object. It returns null when no account has that IBAN.
     */
    static Account account(String iban) {
        return DB.find(Account.class).where().eq("iban", iban).findOne();
    }

    /** Uploads a statement file through CmAccountOverview.importStatements, marking its statements as new. */
    static Result importFile(Application app, String name, String content) throws Exception {
        // The markAsNew field is sent as true, so the statements an import stores get read marks
        // that later steps count and clear.
        Http.RequestBuilder request = upload(app, "/cm/import", "files", name, content, Map.of("markAsNew", new String[] {"true"}));
        // The controller's completion stage is waited for with get(), so the import has finished
        // before the caller checks the database.
        return app.injector().instanceOf(CmAccountOverview.class).importStatements(Installation.asUser(request, "admin").build()).toCompletableFuture().get();
    }

    /** A multipart request as the body parser hands it on: the form's fields and one uploaded file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Http.RequestBuilder upload(Application app, String path, String key, String name, String content, Map<String, String[]> fields) throws Exception {
        // The temporary file comes from the application's own TemporaryFileCreator, as a real
        // multipart upload would.
        play.libs.Files.TemporaryFile upload = app.injector().instanceOf(play.libs.Files.TemporaryFileCreator.class).create("upload", ".tmp");
        // Written as ISO-8859-1, the same charset the export checks use to read files back, so a
        // byte-exact comparison with the fixture text holds.
        Files.writeString(upload.path(), content, StandardCharsets.ISO_8859_1);
        // A raw List is needed because bodyMultipart expects a file-part list whose generic type
        // this FilePart does not match directly; the warnings are suppressed for it.
        List files = List.of(new Http.MultipartFormData.FilePart<>(key, name, "text/plain", upload));
        return fakeRequest(POST, path).bodyMultipart(fields, files);
    }

    static Http.Request get(String path) {
        // Every request carries a referer of /cm, as if it came from the overview page.
        return Installation.asUser(fakeRequest(GET, path).header("referer", "/cm"), "admin").build();
    }

    static Http.Request post(String path, Map<String, String> form) {
        return Installation.asUser(fakeRequest(POST, path).header("referer", "/cm").bodyForm(form), "admin").build();
    }

    static String body(Application app, Result result) {
        // The application's materializer lets contentAsString also read bodies that are streamed
        // rather than held in memory.
        return contentAsString(result, app.asScala().materializer());
    }

    /** Whether the text shows the amount, written German (1.250,00) or English (1,250.00). */
    static boolean showsAmount(String text, String german) {
        // The German form is turned into the English one through a placeholder: "1.250,00" becomes
        // "1#250,00", then "1#250.00", then "1,250.00".
        return text.contains(german) || text.contains(german.replace('.', '#').replace(',', '.').replace('#', ','));
    }

    /**
     * Joins the account ids with commas, the form in which the controller's accountIds, exportIds
     * and text fields take several accounts; ids 3 and 7 give "3,7".
     */
    static String ids(Account... accounts) {
        List<String> ids = new ArrayList<>();
        for (Account account : accounts) {
            ids.add(account.getId().toString());
        }
        return String.join(",", ids);
    }

    @Test
    public void overviewImportFoldersPrintsExportsAndDelete() throws Exception {
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            User admin = install(app, root);
            CmAccountOverview controller = app.injector().instanceOf(CmAccountOverview.class);
            Account giro = account(GIRO);
            Account tagesgeld = account(TAGESGELD);

            // The import form offers the markAsNew option that importFile always sends.
            assertTrue(body(app, controller.importStatementsForm(get("/cm/import"))).contains("markAsNew"));
            // A file that is no statement is refused with the form again; nothing is stored.
            Result refused = importFile(app, "kaputt.sta", "Dies ist kein Kontoauszug");
            // A refused file returns 200 with the form and an alert, while a stored import
            // redirects with 303.
            assertEquals(Helpers.OK, refused.status());
            assertTrue(body(app, refused).contains("alert"));
            assertEquals(0, DB.find(CmStatement.class).findCount());
            // So are files that can't be read or are cut off, each with its message: free text with colons,
            // a camt amount and date that are none, an MT940 cut off inside :61: and one without :62F:.
            String one = MT940.substring(0, MT940.indexOf("-"));
            // Each key is a file, and its value is a phrase the refusal must contain. The
            // account-free case keeps the Girokonto statements but changes the Tagesgeld IBAN to
            // one no account has, so the whole file must be refused even though part of it
            // matches.
            Map<String, String> broken = Map.of("Auszug : Dezember\r\n" + MT940, "be read",
                    CAMT053.replace("1250.00", "1.234,50"), "be read", CAMT053.replace("2026-12-14</Dt></BookgDt>", "2026-13-45</Dt></BookgDt>"), "be read",
                    one.substring(0, one.indexOf(":61:") + 8), "no closing balance", one.replace(":62F:C261207EUR1300,00", ""), "no closing balance",
                    // a garbled second booking, an MT942 cut off inside its second one, an account of no user: nothing is kept
                    one.replace("D200,00", "DXX,00") + "-", "be read", MT940.replace(TAGESGELD, "DE44500105175407324931"), "No account",
                    String.join("\r\n", ":20:VORMERK", ":25:" + GIRO, ":28C:1/1", ":34F:EURD0,", ":13D:2612151000+0100",
                            ":61:2612151215C100,00NTRFNONREF", ":86:Gutschrift", ":61:2612151215D4"), "incomplete");
            // Each broken file must be named in the refusal by its upload name and must carry its
            // own message.
            for (Map.Entry<String, String> file : broken.entrySet()) {
                String refusal = body(app, importFile(app, "defekt.sta", file.getKey()));
                assertTrue(refusal, refusal.contains("alert") && refusal.contains("defekt.sta") && refusal.contains(file.getValue()));
            }
            // No refusal stored any statement, and none created the workspace files directory, so
            // nothing was written to disk either.
            assertEquals(0, DB.find(CmStatement.class).findCount());
            assertFalse(new File(root, "workspace/files").exists());

            // The fixture holds 5 statements, and its bookings add up to 6: two on the first
            // Girokonto statement and one on each of the other four.
            Result imported = importFile(app, "auszug.sta", MT940);
            assertEquals(Helpers.SEE_OTHER, imported.status());
            assertEquals(5, DB.find(CmStatement.class).findCount());
            assertEquals(6, DB.find(CmBooking.class).findCount());
            CmStatement newest = CmStatement.findNewestStatement(giro, null);
            assertEquals("auszug.sta", newest.getOriginalFilename());
            // The stored file keeps the upload's name inside the workspace.
            assertEquals("auszug.sta", WorkspaceFileSystem.getFile(newest.getFile()).getName());

            // The overview opens before any exchange rate is stored, with both accounts and their closing balances.
            String page = body(app, controller.index(get("/cm")));
            assertTrue(page.contains("Girokonto") && page.contains("Tagesgeld"));
            assertTrue(showsAmount(page, "1.250,00") && showsAmount(page, "5.500,00"));

            // One account per page.
            controller.index_sort(get("/cm/sort"), 1, true);
            controller.index_pageSize(get("/cm/page"), 0, 1);
            String first = body(app, controller.index(get("/cm")));
            controller.index_pageSize(get("/cm/page"), 1, 1);
            String second = body(app, controller.index(get("/cm")));
            assertTrue(first.contains("Girokonto") && !first.contains("Tagesgeld"));
            assertTrue(second.contains("Tagesgeld") && !second.contains("Girokonto"));
            // The page size goes back to 50 so that every later overview shows both accounts.
            controller.index_pageSize(get("/cm/page"), 0, 50);

            controller.index_filter(post("/cm/filter", Map.of("text", "Tagesgeld")), true);
            String filtered = body(app, controller.index(get("/cm")));
            assertTrue(filtered.contains("Tagesgeld") && !filtered.contains("Girokonto"));
            // Posting an empty text clears the stored filter for the steps that follow.
            controller.index_filter(post("/cm/filter", Map.of("text", "")), true);

            // Folders: a new one, Girokonto moved into it, shown alone, renamed, deleted.
            String tenantId = Tenant.getATenant().getId().toString();
            assertEquals(Helpers.SEE_OTHER, controller.index_newFolder(post("/cm/folder", Map.of("name", "Inland", "tenantId", tenantId))).status());
            CmFolder folder = DB.find(CmFolder.class).where().eq("name", "Inland").findOne();
            assertNotNull(folder);
            // An empty folder name is refused with the form again, the field marked is-invalid.
            assertTrue(body(app, controller.index_newFolder(post("/cm/folder", Map.of("name", "", "tenantId", tenantId)))).contains("is-invalid"));
            controller.moveToFolderPost(post("/cm/move", Map.of("folderId", folder.getId().toString(), "accountIds", ids(giro))));
            assertEquals(folder.getId(), account(GIRO).getFolder().getId());
            // Selecting the folder limits the next overview to the accounts inside it.
            controller.index_folder(get("/cm/folder"), folder.getId());
            String inFolder = body(app, controller.index(get("/cm")));
            assertTrue(inFolder.contains("Girokonto") && !inFolder.contains("Tagesgeld"));
            controller.index_renameFolder(post("/cm/rename", Map.of("name", "Inlandskonten", "folderId", folder.getId().toString(), "tenantId", tenantId)));
            assertEquals("Inlandskonten", DB.find(CmFolder.class, folder.getId()).getName());
            controller.index_deleteFolder(post("/cm/delete", Map.of("name", "Inlandskonten", "folderId", folder.getId().toString(), "tenantId", tenantId)));
            assertNull(DB.find(CmFolder.class, folder.getId()));
            // Deleting the folder leaves its accounts in place with no folder.
            assertNull(account(GIRO).getFolder());
            // Passing -1 takes the overview out of the folder view again.
            controller.index_folder(get("/cm/folder"), -1);

            // Value groups from a CSV file with a headline: both rows become folders holding their accounts.
            assertTrue(body(app, controller.importGroupsForm(get("/cm/importgroups"))).contains("groups_file"));
            // The CSV's first row is a headline. The Inland row writes the Girokonto IBAN with
            // spaces, so assigning it to the right folder shows that spaced IBANs are matched too.
            Result columns = controller.importGroups(Installation.asUser(upload(app, "/cm/importgroups", "groups_file", "gruppen.csv",
                    "Gruppe;IBAN\r\nInland;DE89 3704 0044 0532 0130 00\r\nSparen;" + TAGESGELD + "\r\n", Map.of("encoding", new String[] {"UTF-8"},
                            "separator", new String[] {"SEMICOLON"}, "hasHeadline", new String[] {"true"}, "tenantId", new String[] {tenantId})), "admin").build())
                    .toCompletableFuture().get();
            // The first step answers with a column-mapping page; the uploaded file's id is taken
            // from it to pass into the store step.
            java.util.regex.Matcher fileId = java.util.regex.Pattern.compile("fileId=(\\d+)").matcher(body(app, columns));
            assertTrue(fileId.find());
            // Column 0 holds the group name and column 1 the IBAN. The store step creates the
            // folders and moves the accounts into them.
            Result groups = controller.importGroupsStore(post("/cm/importgroupsstore", Map.of("groupname", "0", "iban", "1", "hasHeadline", "true",
                    "tenantId", tenantId)), Tenant.getATenant().getId(), fileId.group(1)).toCompletableFuture().get();
            assertEquals(Helpers.SEE_OTHER, groups.status());
            assertEquals("Inland", account(GIRO).getFolder().getName());
            assertEquals("Sparen", account(TAGESGELD).getFolder().getName());

            // Sums of the closing balances.
            String sums = body(app, controller.getBalanceSums(get("/cm/sums"), ids(giro, tagesgeld)));
            assertTrue(sums, showsAmount(sums, "6.750,00"));

            // Prints: the statements of both accounts and the overview, as PDF text.
            Map<String, String> range = Map.of("fromDate", "01.12.2026", "toDate", "31.12.2026", "accountIds", ids(giro, tagesgeld));
            // The print covers both accounts over the range, so booking texts from each account
            // and both closing balances appear.
            String statements = pdfText(bytes(app, controller.print(post("/cm/print", range)).toCompletableFuture().get()));
            assertTrue(statements.contains("Gehalt Dezember") && statements.contains("Umbuchung"));
            assertTrue(showsAmount(statements, "1.250,00") && showsAmount(statements, "5.500,00"));
            String overview = pdfText(bytes(app, controller.printOverview(post("/cm/printOverview", Map.of("text", ids(giro, tagesgeld)))).toCompletableFuture().get()));
            assertTrue(overview.contains("Girokonto") && overview.contains("Tagesgeld") && showsAmount(overview, "5.500,00"));
            // The static PDF and CSV exports take a sorting handler and German messages directly,
            // without a request.
            controllers.util.SortingHandler sorting = new controllers.util.SortingHandler(admin, Sorting.Table.CM_STATEMENT);
            play.i18n.Messages messages = app.injector().instanceOf(play.i18n.MessagesApi.class).preferred(List.of(play.i18n.Lang.forCode("de")));
            assertTrue(pdfText(bytes(app, CmAccountOverview.exportPdf(admin, messages, sorting, ""))).contains("Tagesgeld"));
            // Columns 0 to 5 are exported with German formatting, semicolons and UTF-8, so amounts
            // appear as 1.250,00.
            String csv = body(app, CmAccountOverview.exportCsv(admin, messages, sorting, "", List.of(0, 1, 2, 3, 4, 5), "de", ";", "UTF-8"));
            assertTrue(csv.contains("Girokonto") && csv.contains("Tagesgeld") && csv.contains("1.250,00") && csv.contains("5.500,00"));
            String overviewCsv = body(app, controller.exportOverview(post("/cm/exportOverview", Map.of("text", ids(giro, tagesgeld)))).toCompletableFuture().get());
            assertTrue(overviewCsv.contains("Girokonto") && overviewCsv.contains("Tagesgeld"));

            // The statement files as imported: all of both accounts, two statements of the one file, the new ones as zip.
            Result accountsExport = controller.exportAccounts(post("/cm/exportAccounts", Map.of("exportradio", "all", "exportIds", ids(giro, tagesgeld)))).toCompletableFuture().get();
            // All five statements of both accounts came from one file, so the export returns that
            // file once and unchanged, under its original name and with type text/sta.
            assertEquals(MT940, body(app, accountsExport));
            assertTrue(accountsExport.header("Content-Disposition").orElse("").contains("auszug.sta"));
            assertEquals("text/sta", accountsExport.contentType().orElse(""));
            // These are Girokonto statements from the same file, so exporting two of them also
            // gives back that one file.
            List<CmStatement> giroStatements = CmStatement.findByAccount(giro, CmStatement.StatementTypes, false, null, null);
            Result statementsExport = controller.exportStatements(post("/cm/exportStatements",
                    Map.of("exportIds", giroStatements.get(0).getId() + "," + giroStatements.get(1).getId()))).toCompletableFuture().get();
            assertEquals(MT940, body(app, statementsExport));
            // The import set read marks because it was sent with markAsNew.
            assertTrue(DB.find(CmCheck.class).findCount() > 0);
            // another user's mark is that user's: the download leaves it
            User kasse = new User();
            kasse.setName("kasse");
            kasse.save();
            CmCheck.setChecked(kasse, giroStatements.get(0), true);
            // The zip entries are read with their names into a map, so the result is compared
            // independent of entry order.
            Result zip = controller.downloadNewStatements(get("/cm/new"));
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes(app, zip)))) {
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
            // The new statements all came from one file, which the zip holds once under its
            // original name.
            assertEquals(Map.of("auszug.sta", MT940), entries);
            // The download cleared the administrator's marks, and the only mark left is the other
            // user's.
            assertEquals(1, DB.find(CmCheck.class).findCount());
            assertTrue(CmCheck.isChecked(kasse, giroStatements.get(0)));

            // A camt.053 statement is read too; marking the account read clears its marks.
            assertEquals(Helpers.SEE_OTHER, importFile(app, "camt053.xml", CAMT053).status());
            CmStatement camt = CmStatement.findNewestStatement(giro, null);
            // The type column is read as a raw attribute and compared by enum name.
            assertEquals(CmStatement.Type.CAMT053.name(), DB.find(CmStatement.class).where().idEq(camt.getId()).select("type").findSingleAttribute().toString());
            // The closing balance is the CLBD balance: the previous 1250.00 minus the 300.00
            // collective debit gives 950.00.
            assertEquals(0, camt.getClosingBalance().compareTo(new java.math.BigDecimal("950.00")));
            assertTrue(DB.find(CmCheck.class).findCount() > 0);
            controller.markStatementsAsRead(post("/cm/read", Map.of("accountIds", ids(giro))));
            // Marking Girokonto read removes the administrator's marks; the count is limited to
            // that user.
            assertEquals(0, DB.find(CmCheck.class).where().eq("user", admin).findCount());

            // An automatic export without a file type writes each statement file into its folder once, as fetched.
            File exportDir = new File(root, "export");
            AutomaticExport export = new AutomaticExport();
            // The export's properties are set through Ebean's property paths on its bean type
            // rather than through setters.
            io.ebean.plugin.BeanType<AutomaticExport> type = DB.getDefault().pluginApi().beanType(AutomaticExport.class);
            type.expressionPath("tenant").pathSet(export, Tenant.getATenant());
            type.expressionPath("active").pathSet(export, true);
            type.expressionPath("name").pathSet(export, "Ablage");
            type.expressionPath("directory").pathSet(export, exportDir.getAbsolutePath());
            DB.save(export);
            Result exported = controller.runExports(post("/cm/runExports", range)).toCompletableFuture().get();
            assertEquals(Helpers.SEE_OTHER, exported.status());
            // Two files are expected: the MT940 file and the camt.053 file. listFiles gives no
            // fixed order, so the check picks whichever file does not end in .xml.
            File[] written = exportDir.listFiles();
            assertNotNull(written);
            assertEquals(2, written.length);
            assertEquals(MT940, Files.readString(written[0].getName().endsWith(".xml") ? written[1].toPath() : written[0].toPath(), StandardCharsets.ISO_8859_1));

            // Deleting the accounts' statements removes their bookings and marks; the overview and a new import still work.
            importFile(app, "camt053.xml", CAMT053.replace("<ElctrncSeqNb>4", "<ElctrncSeqNb>5"));
            // Without the delete preference the request still redirects with 303, but nothing is
            // deleted and the count stays at 7.
            assertEquals(Helpers.SEE_OTHER, controller.delete(post("/cm/delete", Map.of("selectionIds", ids(giro)))).status());
            assertEquals(7, DB.find(CmStatement.class).findCount());
            new DatabasePreferenceStore(Preference.ApplicationId.BANKING, admin).setValue(PreferenceConstants.ALLOW_DELETE_STATMENTS, true);
            controller.delete(post("/cm/delete", Map.of("selectionIds", ids(giro))));
            assertEquals(0, DB.find(CmStatement.class).where().eq("account", giro).findCount());
            assertEquals(0, DB.find(CmBooking.class).where().eq("account", giro).findCount());
            // The other user's mark went with the deleted Girokonto statement, so no marks remain
            // at all.
            assertEquals(0, DB.find(CmCheck.class).findCount());
            assertEquals(2, DB.find(CmStatement.class).findCount());
            assertEquals(Helpers.OK, controller.index(get("/cm")).status());
            // Importing the MT940 again stores only Girokonto's three statements. Tagesgeld's two
            // already exist, so the total is 2 + 3 = 5, not 7.
            assertEquals(Helpers.SEE_OTHER, importFile(app, "auszug.sta", MT940).status());
            assertEquals(5, DB.find(CmStatement.class).findCount());
            assertFalse(body(app, controller.index(get("/cm"))).isEmpty());

            // A camt.052 report is stored as an advice: the balances with advices add +400,00 (value today) and -120,00 (tomorrow).
            java.time.LocalDate today = java.time.LocalDate.now();
            // The report has a booked credit of 400.00 valued today and a pending debit of 120.00
            // valued tomorrow; the dates come from the current day.
            assertEquals(Helpers.SEE_OTHER, importFile(app, "intraday_camt052.xml", """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.052.001.08"><BkToCstmrAcctRpt>
                     <GrpHdr><MsgId>R1</MsgId><CreDtTm>%1$sT10:00:00</CreDtTm></GrpHdr>
                     <Rpt><Id>R1</Id><ElctrncSeqNb>1</ElctrncSeqNb><CreDtTm>%1$sT10:00:00</CreDtTm><Acct><Id><IBAN>%2$s</IBAN></Id></Acct>
                      <Ntry><Amt Ccy="EUR">400.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts><ValDt><Dt>%1$s</Dt></ValDt></Ntry>
                      <Ntry><Amt Ccy="EUR">120.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><Sts><Cd>PDNG</Cd></Sts><ValDt><Dt>%3$s</Dt></ValDt></Ntry>
                     </Rpt></BkToCstmrAcctRpt></Document>
                    """.formatted(today, GIRO, today.plusDays(1))).status());
            assertEquals(1, DB.find(CmStatement.class).where().eq("account", giro).eq("type", CmStatement.Type.CAMT052).findCount());
            // Balances include advices only once this CM preference is on for the user.
            new DatabasePreferenceStore(Preference.ApplicationId.CM, admin).setValue(de.businesslogics.banking.preferences.CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO, true);
            String withAdvices = body(app, controller.index(get("/cm")));
            // Girokonto's closing 1.250,00 plus 400,00 gives 1.650,00; then minus 120,00 gives
            // 1.530,00.
            assertTrue(withAdvices, showsAmount(withAdvices, "1.650,00") && showsAmount(withAdvices, "1.530,00"));
        } finally {
            Helpers.stop(app);
        }
    }
}
