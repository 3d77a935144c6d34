package controllers;

import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.fakeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.util.Map;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import play.Application;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Http;
import play.mvc.Result;
import play.test.Helpers;

/**
 * Test support: the application started as the program wires it, in a folder of its own, and the
 * first-run setup done through its pages (workspace, then an H2 database in the workspace).
 */
final class Installation {

    private Installation() {
    }

    static File newRoot() throws Exception {
        return Files.createTempDirectory("banking-test").toFile();
    }

    static Application start(File root) {
        Application app = new GuiceApplicationBuilder().in(root).build();
        Helpers.start(app);
        return app;
    }

    static Result post(Application app, String path, Map<String, String> form) {
        Http.RequestBuilder request = fakeRequest(POST, path).bodyForm(form);
        return Helpers.route(app, play.api.test.CSRFTokenHelper.addCSRFToken(path.startsWith("/setup") ? request.session(setupSession(app)) : request));
    }

    /** The session of the browser doing the setup: its first request to the setup claims it. */
    static Map<String, String> setupSession(Application app) {
        return SETUP_SESSIONS.computeIfAbsent(app, a -> Helpers.route(a, fakeRequest(GET, "/setup")).session().data());
    }

    private static final Map<Application, Map<String, String>> SETUP_SESSIONS = new java.util.WeakHashMap<>();

    static File setUp(Application app, File root) {
        File workspace = new File(root, "workspace");
        post(app, "/setup/1", Map.of("workspaceDir", workspace.getAbsolutePath()));
        post(app, "/setup/3", Map.of("url", "jdbc:h2:file:" + workspace.getAbsolutePath() + "/bl",
                "username", "bl", "password", "_bl_"));
        return workspace;
    }

    /** A request as the Authenticated action hands it on after a passed login and licence check. */
    static Http.RequestBuilder asUser(Http.RequestBuilder request, String userName) {
        return play.api.test.CSRFTokenHelper.addCSRFToken(request.attr(play.mvc.Security.USERNAME, userName));
    }

    static Http.Request get(String path, String user) {
        return asUser(fakeRequest(GET, path), user).build();
    }

    static Http.Request post(String path, Map<String, String> form, String user) {
        return asUser(fakeRequest(POST, path).bodyForm(form), user).build();
    }

    static Tenant tenant(String name) {
        Tenant tenant = new Tenant();
        tenant.setName(name);
        tenant.save();
        return tenant;
    }

    static User user(String name, Tenant tenant) {
        User user = new User();
        user.setName(name);
        user.setTenants(new ArrayList<>(List.of(tenant)));
        user.save();
        return user;
    }

    static BankSettings bank(String displayName, Tenant tenant) {
        BankSettings bank = new BankSettings();
        bank.setDisplayName(displayName);
        bank.setTenant(tenant);
        bank.save();
        return bank;
    }

    static byte[] bytes(Application app, Result result) {
        return Helpers.contentAsBytes(result, app.asScala().materializer()).toArray();
    }

    /** The text of all pages of a PDF, each page ended by a line break. */
    static String pdfText(byte[] pdf) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        StringBuilder text = new StringBuilder();
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            text.append(extractor.getTextFromPage(i)).append('\n');
        }
        return text.toString();
    }

    static String pdfText(Application app, Result result) throws Exception {
        return pdfText(bytes(app, result));
    }
}
