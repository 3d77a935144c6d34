/*
 * Drives the Originators controller, taken from the injector of a freshly installed Play
 * application, and checks each result against what PaymentOriginator lookups find in the database.
 * One test builds up state step by step: originators of the types SEPA, DTAZV and MT101 are
 * created, shown, changed, refused, copied and deleted. The sorting, paging and tenant filtering
 * then act on what the earlier steps left, so the steps must stay in this order. Requests come
 * from the get and post helpers of FetchScheduleTest. The listed helper reads the names back from
 * the rendered list page.
 */
package controllers;

import static controllers.FetchScheduleTest.get;
import static controllers.FetchScheduleTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import play.Application;
import play.mvc.Result;
import play.test.Helpers;

/** Originators are created, shown, changed and listed through their pages, and payments find them. */
public class OriginatorsTest {

    @Test
    public void originatorsAreCreatedChangedListedAndFound() throws Exception {
        // Each test gets a new installation root, so counts of originators and log entries start
        // from an empty database.
        File root = Installation.newRoot();
        Application app = Installation.start(root);
        try {
            Installation.setUp(app, root);
            User admin = LoginsTest.createAdmin(app, "admin", "Geheim-2026!x");
            // The admin's first visible tenant is the setup's tenant; every lookup by name below
            // is scoped to it until a second tenant is made.
            Tenant tenant = admin.getVisibleTenants().getFirst();
            String tenantId = tenant.getId().toString();
            // Actions are called as plain methods on the injected controller, not through the
            // router; routing is checked separately further down.
            Originators originators = app.injector().instanceOf(Originators.class);

            // The type is passed both in the query and as the argument; the form must post back to
            // the create action of that same type.
            Result page = originators.create(get("/originators/new?type=DTAZV"), "DTAZV");
            assertEquals(Helpers.OK, page.status());
            assertTrue(contentAsString(page).contains("action=\"/originators/create/DTAZV\""));

            // with the one tenant of the setup the pages show no tenant select
            Map<String, String> sepa = new HashMap<>(Map.of("name", "Muster GmbH", "creditorId", "", "town", "Berlin", "country", "DE"));
            // A successful create answers 303 with a redirect to the new originator's page. Its id
            // is only known through the lookup by type, name and tenant.
            Result first = originators.saveNew(post("/originators/create/SEPA", sepa), "SEPA");
            assertEquals(Helpers.SEE_OTHER, first.status());
            PaymentOriginator muster = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, "Muster GmbH", tenant);
            assertEquals("/originators/" + muster.getId(), first.redirectLocation().orElseThrow());
            // The mutable map is reused with only the name changed, and it is kept: posted again
            // later, it holds a name already taken.
            sepa.put("name", "Beispiel AG");
            assertEquals(Helpers.SEE_OTHER, originators.saveNew(post("/originators/create/SEPA", sepa), "SEPA").status());
            // Map.of gives an immutable map, which is enough here; the DTAZV form carries street
            // and town.
            Result dtazv = originators.saveNew(post("/originators/create/DTAZV", Map.of("name", "Export KG",
                    "street", "Hafenstr. 1", "town", "Hamburg")), "DTAZV");
            assertEquals(Helpers.SEE_OTHER, dtazv.status());
            // the details of a DTAZV and an MT101 originator are stored: shown on its page and found by payments, also after a change
            Integer exportId = PaymentOriginator.findOriginatorByName(PaymentType.DTAZV, "Export KG", tenant).getId();
            // The detail page shows the stored street, so saveNew kept the DTAZV address fields.
            assertTrue(contentAsString(originators.edit(get("/originators/" + exportId), exportId)).contains("Hafenstr. 1"));
            // The update changes the street and adds a contact; the page read next must show both.
            originators.update(post("/originators/update/" + exportId, Map.of("name", "Export KG", "street", "Kaistr. 2", "town", "Hamburg",
                    "contact", "Frau Kai")), exportId);
            String exportPage = contentAsString(originators.edit(get("/originators/" + exportId), exportId));
            // The rendered page is the assertion message, so a failure prints what was shown.
            assertTrue(exportPage, exportPage.contains("Kaistr. 2") && exportPage.contains("Frau Kai"));
            originators.saveNew(post("/originators/create/MT101", Map.of("name", "Swift KG", "street", "Ring 3", "town", "Bremen",
                    "senderBic", "COBADEFFXXX")), "MT101");
            // findOriginators searches by the name start "Swift" with a -1 argument and the type
            // MT101; the result must carry the stored street, town and sender BIC.
            String swift = contentAsString(app.injector().instanceOf(Payments.class).findOriginators(get("/find/originators"), "Swift", -1, "MT101"));
            assertTrue(swift, swift.contains("Ring 3") && swift.contains("Bremen") && swift.contains("COBADEFFXXX"));
            Integer swiftId = PaymentOriginator.findOriginatorByName(PaymentType.MT101, "Swift KG", tenant).getId();
            // Deleting the MT101 originator leaves three: two SEPA and one DTAZV, the count
            // checked below.
            originators.deleteOriginator(post("/originators/" + swiftId + "/delete", Map.of()), swiftId);

            // an empty name and a name that is taken are refused, and nothing is stored
            Result empty = originators.saveNew(post("/originators/create/SEPA", Map.of("name", "")), "SEPA");
            // An empty name gives 400, and the form comes back with the field marked is-invalid.
            assertEquals(Helpers.BAD_REQUEST, empty.status());
            assertTrue(contentAsString(empty).contains("is-invalid"));
            // The map now holds the second SEPA name, which exists, so this create is refused as a
            // duplicate.
            assertEquals(Helpers.BAD_REQUEST, originators.saveNew(post("/originators/create/SEPA", sepa), "SEPA").status());
            // Still three, so neither refused request stored a row.
            assertEquals(3, PaymentOriginator.findQueryforUser(admin).findCount());

            // The id is taken from the object found before the rename; the id stays the same after
            // the name changes.
            Integer id = muster.getId();
            assertTrue(contentAsString(originators.edit(get("/originators/" + id), id)).contains("Muster GmbH"));
            // The edit-mode page holds the form that posts to the update action for this id.
            assertTrue(contentAsString(originators.editMode(get("/originators/" + id + "/edit"), id))
                    .contains("action=\"/originators/update/" + id + "\""));
            Result renamed = originators.update(post("/originators/update/" + id, Map.of("name", "Muster und Sohn GmbH",
                    "town", "Potsdam", "country", "DE")), id);
            // An update redirects back to the same originator's detail page.
            assertEquals("/originators/" + id, renamed.redirectLocation().orElseThrow());
            // The old name is gone, so the rename replaced the name rather than adding a second
            // originator.
            assertNull(PaymentOriginator.findOriginatorByName(PaymentType.SEPA, "Muster GmbH", tenant));
            assertEquals("Muster und Sohn GmbH", PaymentOriginator.findById(id, admin).getName());
            // a changed sender BIC is logged as the other fields are
            originators.update(post("/originators/update/" + id, Map.of("name", "Muster und Sohn GmbH", "town", "Potsdam", "country", "DE",
                    "senderBic", "COBADEFFXXX")), id);
            // Exactly one ORIGINATOR_MODIFIED entry must mention SENDER_BIC, written by this
            // update, the only one that sets the BIC.
            assertEquals(1, io.ebean.DB.find(de.businesslogics.banking.database.vo.Log.class).where().eq("messageName", "ORIGINATOR_MODIFIED")
                    .contains("parameters", "SENDER_BIC").findCount());

            // a copy goes to another tenant, not to the one where the name is taken; the copy is deleted again
            Integer berlinId = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, "Beispiel AG", tenant).getId();
            // A copy into its own tenant, where the name is taken, must store nothing; the count
            // of 4 after the next copy proves it (three plus one copy).
            originators.duplicateOriginator(post("/originators/" + berlinId + "/duplicate", Map.of("tenantId", tenantId)), berlinId);
            // A second tenant is saved straight through the bean; the later count of 4 shows the
            // admin's query also covers it.
            Tenant branch = new Tenant();
            branch.setName("Filiale");
            branch.save();
            Result copied = originators.duplicateOriginator(post("/originators/" + berlinId + "/duplicate",
                    Map.of("tenantId", branch.getId().toString())), berlinId);
            // The copy is found under the same name in the new tenant, and the redirect leads to
            // the copy, not the source.
            PaymentOriginator copy = PaymentOriginator.findOriginatorByName(PaymentType.SEPA, "Beispiel AG", branch);
            assertEquals("/originators/" + copy.getId(), copied.redirectLocation().orElseThrow());
            assertEquals(4, PaymentOriginator.findQueryforUser(admin).findCount());
            // Deleting the copy brings the count back to three.
            originators.deleteOriginator(post("/originators/" + copy.getId() + "/delete", Map.of()), copy.getId());
            assertNull(PaymentOriginator.findOriginatorByName(PaymentType.SEPA, "Beispiel AG", branch));
            assertEquals(3, PaymentOriginator.findQueryforUser(admin).findCount());

            String list = contentAsString(originators.index(get("/originators")));
            assertTrue(list.contains("Muster und Sohn GmbH") && list.contains("Beispiel AG") && list.contains("Export KG"));

            // Each reverse-routed Call is sent through the Router as a fake request with the same
            // method and URL; a missing or mismatched route gives an empty result. The arguments
            // 1, 0 and 2 only have to fit the URL patterns.
            play.routing.Router router = app.injector().instanceOf(play.routing.Router.class);
            for (play.mvc.Call call : List.of(routes.Originators.index(), routes.Originators.create("MT101"), routes.Originators.saveNew("SEPA"),
                    routes.Originators.edit(1), routes.Originators.editMode(1), routes.Originators.update(1),
                    routes.Originators.deleteOriginator(1), routes.Originators.duplicateOriginator(1), routes.Originators.indexSort(0, false),
                    routes.Originators.indexWithPage(0, 2), routes.Originators.indexWithTenant(1), routes.Originators.delete(),
                    routes.Originators.duplicate())) {
                // The URL is the assertion message, so a failure names the route that did not
                // resolve.
                assertTrue(call.url(), router.route(fakeRequest(call.method(), call.url()).build()).isPresent());
            }

            Payments payments = app.injector().instanceOf(Payments.class);
            // The search text "Muster" with two space-separated types finds the renamed SEPA
            // originator.
            String found = contentAsString(payments.findOriginators(get("/find/originators"), "Muster", -1, "SEPA DTAZV"));
            assertTrue(found.contains("Muster und Sohn GmbH"));
            // An empty search text with type DTAZV still finds the DTAZV originator.
            assertTrue(contentAsString(payments.findOriginators(get("/find/originators"), "", -1, "DTAZV")).contains("Export KG"));

            // the list of three originators of two tenants sorts by name both ways, pages, shows one tenant's alone,
            // deletes the chosen ones (none chosen: none) and copies the chosen one, the copy listed beside it
            originators.update(post("/originators/update/" + exportId, Map.of("name", "Export KG", "street", "Kaistr. 2", "town", "Hamburg",
                    "tenantId", branch.getId().toString())), exportId);
            // The update just above moves the DTAZV originator to the second tenant. listed calls
            // plain index afterwards, so these checks rely on the sort chosen by indexSort being
            // kept for later index calls.
            originators.indexSort(get("/originators_sort?sort=0&ascending=true"), 0, true);
            assertEquals(List.of("Beispiel AG", "Export KG", "Muster und Sohn GmbH"), listed(originators));
            originators.indexSort(get("/originators_sort?sort=0&ascending=false"), 0, false);
            assertEquals(List.of("Muster und Sohn GmbH", "Export KG", "Beispiel AG"), listed(originators));
            // Page 0 of size 2 keeps the descending sort, so it shows the first two names of the
            // descending order.
            originators.indexWithPage(get("/originators_pages?pageNumber=0&pageSize=2"), 0, 2);
            assertEquals(List.of("Muster und Sohn GmbH", "Export KG"), listed(originators));
            String paged = contentAsString(originators.index(get("/originators")));
            // With three rows and a page size of 2, the page links to page 1, its ampersand
            // HTML-escaped. It also holds the bulk delete form, the duplicate button and the link
            // that filters to the second tenant.
            assertTrue(paged, paged.contains("action=\"/originators/delete\"") && paged.contains("formaction=\"/originators/duplicate\"")
                    && paged.contains("/originators_tenant?tenant=" + branch.getId()) && paged.contains("/originators_pages?pageNumber=1&amp;pageSize=2"));
            // Widening the page to 200 shows all rows again, so paging cannot hide rows from the
            // tenant filter below.
            originators.indexWithPage(get("/originators_pages?pageNumber=0&pageSize=200"), 0, 200);
            originators.indexWithTenant(get("/originators_tenant?tenant=" + branch.getId()), branch.getId());
            assertEquals(List.of("Export KG"), listed(originators));
            // A null tenant clears the filter, and the ascending sort is set again so that the
            // list order after the bulk actions is known.
            originators.indexWithTenant(get("/originators_tenant"), null);
            originators.indexSort(get("/originators_sort?sort=0&ascending=true"), 0, true);
            // Without a "text" field the bulk delete removes nothing.
            originators.delete(post("/originators/delete", Map.of()));
            assertEquals(3, PaymentOriginator.findQueryforUser(admin).findCount());
            // "text" holds comma-separated ids; here both SEPA originators are deleted.
            originators.delete(post("/originators/delete", Map.of("text", id + "," + berlinId)));
            // Duplicating the DTAZV originator leaves two rows of the same name, the copy listed
            // beside it.
            originators.duplicate(post("/originators/duplicate", Map.of("text", exportId.toString())));
            assertEquals(List.of("Export KG", "Export KG"), listed(originators));
            // The copy lands in the setup's tenant, while the original now belongs to the second
            // tenant.
            assertNotNull(PaymentOriginator.findOriginatorByName(PaymentType.DTAZV, "Export KG", tenant));
        } finally {
            // Stopping in finally releases the application even when an assertion fails.
            Helpers.stop(app);
        }
    }

    /** The names in the originators list, in the order shown. */
    private static List<String> listed(Originators originators) {
        // Reads the default index page, so the names follow whatever sort, page and tenant choice
        // earlier calls left.
        String page = contentAsString(originators.index(get("/originators")));
        List<String> names = new java.util.ArrayList<>();
        // DOTALL lets the lazy .*? cross line breaks between a row's marker and its first detail
        // link, whose text is captured. For example, `originators_table_row_3">…<a
        // href="/originators/7">X</a>` yields X.
        java.util.regex.Matcher row = java.util.regex.Pattern.compile("originators_table_row_\\d+\">.*?<a href=\"/originators/\\d+\">([^<]*)</a>", java.util.regex.Pattern.DOTALL).matcher(page);
        while (row.find()) {
            names.add(row.group(1));
        }
        return names;
    }
}
