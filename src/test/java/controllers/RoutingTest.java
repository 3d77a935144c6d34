package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.fakeRequest;

import org.junit.Test;

import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Http;
import play.routing.Router;
import play.test.Helpers;

/**
 * The application starts as the program wires it (Guice, conf/routes) and its router answers the
 * paths that the reverse routers build.
 */
public class RoutingTest {

    @Test
    public void routerAnswersReverseRoutedPath() {
        Application app = new GuiceApplicationBuilder().build();
        Helpers.running(app, () -> {
            Router router = app.injector().instanceOf(Router.class);
            String url = routes.Assets.versioned(new Assets.Asset("stylesheets/main.css")).url();
            assertEquals("/assets/stylesheets/main.css", url);

            Http.RequestBuilder assets = fakeRequest(GET, url);
            assertTrue(router.route(assets.build()).isPresent());
            assertEquals(Http.Status.NOT_FOUND, Helpers.route(app, assets).status());

            assertFalse(router.route(fakeRequest(GET, "/no/such/page").build()).isPresent());
            // The start page's paging link for booking balances, which leaves the parameter out, is bound: not logged in, it goes to the login.
            assertEquals(Http.Status.SEE_OTHER, Helpers.route(app, fakeRequest(GET, routes.Application.accountsWithPage(0, 1, false).url())).status());
            // An unknown address answers the program's own page, in its frame, naming the request.
            play.mvc.Result missing = Helpers.route(app, fakeRequest(GET, "/no/such/page"));
            assertEquals(Http.Status.NOT_FOUND, missing.status());
            String page = Helpers.contentAsString(missing);
            assertTrue(page, page.contains("Not found: GET /no/such/page") && page.contains("<title>Not found"));
        });
    }
}
