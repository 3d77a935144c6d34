/*
 * Drives the Recipients controller methods directly, with form requests built by
 * FetchScheduleTest's get and post, against a freshly set-up installation. It checks create,
 * refusal, update, copy, delete, CSV import and taking over verification-of-payee names. It then
 * checks that each reverse route is routable and that Payments.findRecipients sees the final
 * state. All steps share one database and one tenant, and later steps look recipients up by names
 * set in earlier ones, so the order of the steps matters. setVopName writes verification data
 * directly, without going through a page, to prepare the name takeover.
 */
package controllers;

import static controllers.FetchScheduleTest.get;
import static controllers.FetchScheduleTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import play.Application;
import play.libs.Files;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Recipients are created, changed, copied, deleted and imported through their pages, take over the
 * names of the verification of payee, and payments find them.
 */
public class RecipientsTest {

    /** The fields of the recipient page; with the one tenant of the setup it shows no tenant select. */
    private static Map<String, String> sepa(String name, String iban) {
        // Copies into a HashMap because Map.of is immutable and the update step puts an id into
        // the map; bic and country stay empty.
        return new HashMap<>(Map.of("displayName", name, "name", name, "iban", iban, "bic", "", "purpose", "Rechnung", "country", ""));
    }

    /**
     * Asserts exactly one SEPA recipient of that name in the tenant, with the name as the failure
     * message. The bare calls below use it only as that check.
     */
    private static PaymentRecipient byName(String name, Tenant tenant) {
        List<PaymentRecipient> found = PaymentRecipient.findRecipientByName(PaymentType.SEPA, name, tenant);
        assertEquals(name, 1, found.size());
        return found.getFirst();
    }

    @Test
    public void recipientsAreCreatedChangedCopiedDeletedImportedAndFound() throws Exception {
        File root = Installation.newRoot();
        // setUp must follow start, since it works on the running application's database.
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // The setup creates one tenant, so this is the tenant every recipient is stored under.
            Tenant tenant = admin.getTenants().getFirst();
            Recipients recipients = app.injector().instanceOf(Recipients.class);

            assertTrue(contentAsString(recipients.create(get("/recipients/new"), null, false)).contains("action=\"/recipients/create/SEPA\""));
            // The IBAN is entered with spaces and stored without them, and the redirect carries
            // the new id and mandates=false.
            Result created = recipients.saveNew(post("/recipients/create/SEPA", sepa("Anna Alt", "DE89 3704 0044 0532 0130 00")), "SEPA", false);
            PaymentRecipient anna = byName("Anna Alt", tenant);
            assertEquals("/recipients/" + anna.getId() + "?mandates=false", created.redirectLocation().orElseThrow());
            assertEquals("DE89370400440532013000", anna.getAccountNumber());
            recipients.saveNew(post("/recipients/create/SEPA", sepa("Bernd Bau", "DE02120300000000202051")), "SEPA", false);
            recipients.saveNew(post("/recipients/create/SEPA", sepa("Clara Chor", "DE02500105170137075030")), "SEPA", false);

            // a DTAZV recipient, whose fields have no template of their own
            assertTrue(contentAsString(recipients.create(get("/recipients/new?type=DTAZV"), "DTAZV", false)).contains("name=\"countryCode\""));
            // DTAZV takes street, town and country code instead of an IBAN, and a successful save
            // answers 303.
            Result dtazv = recipients.saveNew(post("/recipients/create/DTAZV", Map.of("displayName", "Export Ltd", "name", "Export Ltd",
                    "street", "1 Main Street", "town", "London", "countryCode", "GB")), "DTAZV", false);
            assertEquals(Helpers.SEE_OTHER, dtazv.status());
            assertEquals(1, PaymentRecipient.findRecipientByName(PaymentType.DTAZV, "Export Ltd", tenant).size());

            // a wrong IBAN is refused and nothing is stored
            Result badIban = recipients.saveNew(post("/recipients/create/SEPA", sepa("Dora Dach", "DE00123")), "SEPA", false);
            assertEquals(Helpers.BAD_REQUEST, badIban.status());
            assertTrue(contentAsString(badIban).contains("is-invalid"));
            assertTrue(PaymentRecipient.findRecipientByName(PaymentType.SEPA, "Dora Dach", tenant).isEmpty());

            PaymentRecipient bernd = byName("Bernd Bau", tenant);
            Integer berndId = bernd.getId();
            // The edit page shows the stored IBAN grouped in fours.
            assertTrue(contentAsString(recipients.edit(get("/recipients/" + berndId), berndId, false)).contains("DE02 1203 0000 0000 2020 51"));
            Map<String, String> changed = sepa("Bernd Bau GmbH", "DE02120300000000202051");
            // The update form carries the id of the recipient it changes.
            changed.put("id", berndId.toString());
            Result updated = recipients.update(post("/recipients/update/" + berndId, changed), berndId, false);
            assertEquals(Helpers.SEE_OTHER, updated.status());
            assertEquals("Bernd Bau GmbH", byName("Bernd Bau GmbH", tenant).getName());

            // a copy of Anna is made and deleted again; Clara is deleted from the list
            Result copied = recipients.duplicateRecipient(post("/recipients/" + anna.getId() + "/duplicate", Map.of()), false, anna.getId());
            assertEquals(2, PaymentRecipient.findRecipientByName(PaymentType.SEPA, "Anna Alt", tenant).size());
            // The copy's id comes from stripping every non-digit from the redirect; for example,
            // /recipients/42 gives 42.
            Integer copyId = Integer.valueOf(copied.redirectLocation().orElseThrow().replaceAll("\\D", ""));
            assertEquals("DE89370400440532013000", io.ebean.DB.find(PaymentRecipient.class, copyId).getAccountNumber());
            recipients.deleteRecipient(post("/recipients/" + copyId + "/delete", Map.of()), false, copyId);
            // After the copy is deleted, the only recipient left with that name has the original
            // id.
            assertEquals(anna.getId(), byName("Anna Alt", tenant).getId());
            // The list delete reads the ids to delete from the text field.
            recipients.delete(post("/recipients/delete", Map.of("text", byName("Clara Chor", tenant).getId().toString())), false);
            assertTrue(PaymentRecipient.findRecipientByName(PaymentType.SEPA, "Clara Chor", tenant).isEmpty());

            // the import: the file with a headline, then the column assignment
            assertTrue(contentAsString(recipients.importFile(get("/recipients/import"), false)).contains("multipart/form-data"));
            // Semicolon-separated with a headline row; the column numbers 0, 1 and 2 are assigned
            // in the second step.
            String csv = "name;iban;purpose\nErika Ernst;DE75512108001245126199;Miete\nFritz Feld;DE12500105170648489890;Pacht\n";
            Files.TemporaryFile file = app.injector().instanceOf(Files.TemporaryFileCreator.class).create("recipients", ".csv");
            java.nio.file.Files.writeString(file.path(), csv);
            Http.Request upload = Installation.asUser(fakeRequest(POST, "/recipients/importstore?paymentType=SEPA&fileId=")
                    .bodyMultipart(Map.of(), List.of(new Http.MultipartFormData.FilePart<>(
                            "import_recipient_file", "recipients.csv", "text/csv", file))), "admin").build();
            // The first call, with no tenant and an empty fileId, stores the upload and answers
            // the column assignment page.
            String columns = contentAsString(recipients.importFileStore(upload, "SEPA", null, "", false));
            // Reads tenantId and fileId from the HTML-escaped link on that page, for the second
            // call.
            Matcher fileId = Pattern.compile("tenantId=(\\d+)&amp;fileId=(\\d+)").matcher(columns);
            assertTrue(columns, fileId.find());
            // The second call names the stored file; hasHeadline skips the first row, and each
            // field names its column.
            Result imported = recipients.importFileStore(post("/recipients/importstore", Map.of("hasHeadline", "true",
                    "name", "0", "iban", "1", "purpose", "2")), "SEPA", Integer.valueOf(fileId.group(1)), fileId.group(2), false);
            assertEquals("/recipients", imported.redirectLocation().orElseThrow());
            assertEquals("DE75512108001245126199", byName("Erika Ernst", tenant).getAccountNumber());
            assertEquals("Pacht", byName("Fritz Feld", tenant).getPurpose());

            // names from the verification of payee: one taken on its page, one from the list of all
            setVopName(byName("Erika Ernst", tenant), "Erika Ernst-Berg", admin);
            setVopName(byName("Fritz Feld", tenant), "Fritz Feldmann", admin);
            Integer erikaId = byName("Erika Ernst", tenant).getId();
            assertTrue(contentAsString(recipients.edit(get("/recipients/" + erikaId), erikaId, false))
                    .contains("/recipients/updatevopnames?recipientId=" + erikaId));
            // The per-recipient takeover renames it at once, which the byName call below checks.
            recipients.updateVopNames(post("/recipients/updatevopnames?recipientId=" + erikaId, Map.of()), erikaId);
            byName("Erika Ernst-Berg", tenant);
            // load=true lists only recipients whose verified name still differs, so the recipient
            // already renamed is absent.
            String list = contentAsString(recipients.updateVopNames(post("/recipients/updatevopnames", Map.of("load", "true")), null));
            assertTrue(list.contains("Fritz Feldmann") && !list.contains("Erika Ernst-Berg"));
            Integer fritzId = byName("Fritz Feld", tenant).getId();
            // A checkbox key selectedRecipients[id] set to on picks which listed recipients take
            // their verified names.
            recipients.updateVopNames(post("/recipients/updatevopnames", Map.of("selectedRecipients[" + fritzId + "]", "on")), null);
            byName("Fritz Feldmann", tenant);

            String index = contentAsString(recipients.index(get("/recipients"), false));
            assertTrue(index.contains("Bernd Bau GmbH") && index.contains("Fritz Feldmann") && !index.contains("Clara Chor"));

            assertEquals(Helpers.OK, recipients.create(get("/recipients/new?mandates=true"), null, true).status());
            play.routing.Router router = app.injector().instanceOf(play.routing.Router.class);
            // Each reverse-routed call must be matched by the router, and its URL is the failure
            // message.
            for (play.mvc.Call call : List.of(routes.Recipients.index(true), routes.Recipients.create("SEPA", false),
                    routes.Recipients.saveNew("SEPA", false), routes.Recipients.edit(1, false), routes.Recipients.update(1, false),
                    routes.Recipients.delete(false), routes.Recipients.deleteRecipient(false, 1), routes.Recipients.duplicate(false),
                    routes.Recipients.duplicateRecipient(false, 1), routes.Recipients.importFile(false),
                    routes.Recipients.importFileStore("SEPA", 1, "", false), routes.Recipients.updateVopNames(1),
                    routes.Recipients.csvImportController())) {
                assertTrue(call.url(), router.route(fakeRequest(call.method(), call.url()).build()).isPresent());
            }

            Payments payments = app.injector().instanceOf(Payments.class);
            // An empty search lists every SEPA recipient of the tenant, by name and IBAN; the
            // deleted one is absent.
            String found = contentAsString(payments.findRecipients(get("/find/recipients"), "", -1, "SEPA"));
            assertTrue(found.contains("Anna Alt") && found.contains("Bernd Bau GmbH") && found.contains("Erika Ernst-Berg")
                    && found.contains("DE12500105170648489890"));
            assertFalse(found.contains("Clara Chor"));
        } finally {
            Helpers.stop(app);
        }
    }

    /**
     * Stores verification data for the recipient, with its result and name, saved as the given
     * user.
     */
    private static void setVopName(PaymentRecipient recipient, String vopName, User user) throws Exception {
        SepaRecipientData data = new SepaRecipientData();
        data.setPaymentRecipient(recipient);
        data.setVopResult("CMTC");
        data.setVopName(vopName);
        data.save(user, false);
    }
}
