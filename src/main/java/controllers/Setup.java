/*
 * Brings the web application from a bare install to a running state. It reads settings from the
 * Play configuration and from a config.ini file, walks an administrator through choosing a
 * workspace directory and a JDBC database, and checks for pending database updates. Once the
 * database is current, it runs one-time migrations and the TLS, scheduler and preference setup.
 * The static fields form state that other controllers read, and setupComplete caches success in
 * SETUP_COMPLETE so this work runs once per start. The request handlers index, workspace,
 * confirmDir, databaseCreate and databaseCheck redirect between one another until the chain of
 * config, database, update check, applicationUpdate, otherSetup and branding check succeeds.
 */
package controllers;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.openidconnect.IdTokenVerifier;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.typesafe.config.Config;

import controllers.branding.Branding;
import controllers.branding.raisin.RaisinApiEndpoint;
import controllers.branding.raisin.RaisinDailyScheduler;
import controllers.branding.scim.SCIMApiEndpoint;
import controllers.cm.CmSchedulerPostProcessing;
import controllers.util.BLLoggerPlay;
import controllers.util.BlBankingWebPreferenceConstants;
import controllers.util.CleanupScheduler;
import controllers.util.DailyScheduleHandler;
import controllers.util.EbicsUtil;
import controllers.util.FetchBicListScheduler;
import controllers.util.FetchExchangeRatesScheduler;
import controllers.util.FileExportPostProcessing;
import controllers.util.LoginSessionCleanUp;
import controllers.util.MyCustomerProtocolPostScheduler;
import controllers.util.PeriodicPaymentExecutionRunnerImpl;
import controllers.util.SepaNotificationPostScheduler;
import controllers.util.UpdateCheck;
import controllers.util.UserNotificationHandler;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.KnownBanks;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.api.ProtocolListenerDS;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.bank.Keybag;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.DatabaseUpdateRunner;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.api.JdbcSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.ClusterNode;
import de.businesslogics.banking.database.vo.LoginSession;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.RSAPublicKey;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import de.businesslogics.banking.mt940.api.CmLogger;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.banking.sepa.api.MandateMigratorApi;
import de.businesslogics.banking.transfer.api.FetchScheduler;
import de.businesslogics.ebics.client.EbicsHttpEngineImpl;
import de.businesslogics.persistence.DBType;
import de.businesslogics.security.jce.BLTrustManager;
import de.businesslogics.util.HexTool;
import de.businesslogics.util.SystemUtils;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import de.businesslogics.zkasecurity.KeyStore;

import io.ebean.QueryIterator;
import io.ebean.Update;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import models.Database;
import models.SetupForm;

import play.Environment;
import play.cache.SyncCacheApi;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.MessagesApi;
import play.inject.ApplicationLifecycle;
import play.libs.ws.WSBodyReadables;
import play.libs.ws.WSClient;
import play.libs.ws.WSRequest;
import play.libs.ws.WSResponse;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.setup.complete;
import views.html.setup.confirmDir;
import views.html.setup.database;
import views.html.setup.dbUpdate;
import views.html.setup.workspace;

/**
 * Play controller kept as a single instance whose handlers run behind SetupAuthenticator; the
 * injected services are its only instance state, and everything setup produces is kept in static
 * fields.
 */
@Singleton
@Security.Authenticated(SetupAuthenticator.class)
public class Setup extends Controller {
    /**
     * Set to true by setupComplete, index or databaseCreate once setup finishes; the stop hook
     * resets it to false so a later start runs setup again.
     */
    public static boolean SETUP_COMPLETE = false;

    public static String PRODUCT_ID;
    public static String VERSION;
    public static String DISPLAY_NAME;
    /**
     * Falls back to VERSION in loadApplicationSettings when app.institute is null or empty.
     */
    public static String INSTITUTE_ID;
    public static String REMOTESUPPORT_URL;
    /**
     * Taken from bl.websocket.host or, failing that, from the JVM system property of the same
     * name; null when neither is set, and WEBSOCKET_URL_SECURE is only assigned when a host was
     * found.
     */
    public static String WEBSOCKET_URL;
    public static boolean WEBSOCKET_URL_SECURE;

    /**
     * The imprint, privacy and accessibility URLs stay null unless the bl.static_sites block sets
     * them.
     */
    public static String IMPRINT_URL = null;

    public static String PRIVACY_PAGE_URL = null;

    public static String ACCESSIBILITY_PAGE_URL = null;

    public static String NEW_VERSION;

    /**
     * Read from bl.automaticexport.path; when it is non-empty, otherSetup copies it into
     * WorkspaceFileSystem.AUT_EXPORT_BASE_PATH.
     */
    public static String AUTOMATIC_EXPORT_PATH;

    /**
     * Login policy for two-factor authentication, derived from bl.twofactor.required and
     * notRequiredForLocalUsers; a branding that forces 2FA replaces it with FOR_ALL.
     */
    public enum REQUIRE_2FA {NOT_REQUIRED, FOR_ALL, FOR_NON_LOCAL_USERS}

    public static REQUIRE_2FA REQUIRE_2FA_FOR_LOGIN = REQUIRE_2FA.NOT_REQUIRED;

    /**
     * Both admin flags keep these defaults unless bl.twofactor.allowCreationByAdmins or
     * allowDeletionByAdmins is configured.
     */
    public static boolean ALLOW_ADMINS_TO_ADD_2FA = false;

    public static boolean ALLOW_ADMINS_TO_DELETE_2FA = true;

    public static boolean ALLOW_COPY_KEYS = false;

    public static boolean DISABLE_LOGIN_AUTOCOMPLETE = false;

    public static boolean LOG_DES_DATA_AVAILABILITY = false;

    public static boolean LOG_EXPORT_FILES_QUERY = false;

    public static boolean HIDE_SWITCH_LANGUAGE_BUTTON = false;

    /**
     * Raw string from bl.htmlHeader, empty by default.
     */
    public static String HTML_HEADER = "";

    /**
     * Relative asset paths that stay in use unless the matching bl.favicon keys replace them.
     */
    public static String FAVICON_ICO = "images/favicon.ico";

    public static String FAVICON_PNG = "images/favicon.png";

    public static String APPLE_TOUCH_ICON = "images/apple-touch-icon.png";

    public static String MSTILE = "images/mstile.png";

    public static String WEBAUTHN_URL;

    /**
     * Holds bl.webauthn.rpId or, without it, the host part of WEBAUTHN_URL, so the default URL
     * gives localhost.
     */
    public static String WEBAUTHN_RPID;

    /**
     * Read only when bl.webauthn.rpId is set; when it is non-null, applicationUpdate rewrites
     * stored WebAuthn keys to this value on every setup pass.
     */
    public static String WEBAUTHN_RPID_OLD;

    /**
     * OPENID_CLIENT and OPENID_VERIFIER stay null unless the bl.openid block exists.
     */
    public static AuthorizationCodeFlow OPENID_CLIENT;

    public static String OPENID_USERID_ATTRIBUTE;

    public static IdTokenVerifier OPENID_VERIFIER;

    public static String OPENID_ACR_VALUES;

    public static String OPENID_REDIRECT_URL;

    /**
     * Read timeout in milliseconds for every OpenID HTTP request; the request initializer reads
     * this field on each request, and it is 20000 unless readTimeout is configured.
     */
    private static int OPENID_HTTP_READ_TIMEOUT = 20000;

    public static String OPENID_ADDITIONAL_USER_ATTRIBUTE;

    public static Integer OPENID_ADDITIONAL_USER_VALUE_GREATER_AS;

    public static String OPENID_LOCALE_ATTRIBUTE;

    /**
     * Empty list unless bl.superadmins provides names.
     */
    public static List<String> SUPER_ADMINS = Collections.emptyList();

    public static boolean IMPERSONATE = false;

    /**
     * Milliseconds; loadApplicationSettings always assigns it from bl.sessionTimeout, else
     * play.http.session.jwt.expiresAfter, else ten hours.
     */
    public static long SESSION_TIMEOUT = 0;

    /**
     * Seconds, replaced by bl.invalidPasswordDelay.
     */
    public static long INVALID_PASSWORD_DELAY = 5;

    public static boolean DELETE_USER_NAME = false;

    /**
     * Header that getIPAddress consults before the socket address; bl.ipAddressHeader replaces it.
     */
    private static String IP_ADDRESS_HEADER = "X-Forwarded-For";

    /**
     * Absolute workspace path. It is null until config.ini names a workspace or the workspace form
     * stores one, and while it is null databaseCheck sends the user to the workspace page.
     */
    public static File WORKSPACE_DIRECTORY = null;

    /**
     * Resolved by setupComplete and later read and rewritten by setupProxy and updateWorkspaceDir,
     * so setupComplete must have run before either of them.
     */
    private static File CONFIG_INI = null;

    /**
     * Used both as the config.ini property key and as the directory name offered as the default
     * workspace.
     */
    private static final String WORKSPACE = "workspace";

    /**
     * Optional config.ini key whose value is copied into the system property
     * de.businesslogics.banking.Node.
     */
    private static final String NODE_URL = "node_url";

    /**
     * Last failure recorded by setupComplete; when databaseCheck has no page to show, index logs
     * it and answers with a generic 500 page.
     */
    private static Exception SETUP_EXCEPTION = null;

    /**
     * Created by databaseSetup; whether its list of pending updates is empty decides if setup
     * continues or the update page is shown.
     */
    public static DatabaseUpdateRunner DB_UPDATE_RUNNER;

    /**
     * Returns true at once after a successful run; otherwise it clears SETUP_EXCEPTION and reruns
     * the whole chain. It is synchronized so two callers cannot run that chain at the same time.
     * It returns false when config.ini is missing, with an exception recorded, or when the
     * workspace key is missing, with none recorded, so index then offers the workspace form. It
     * also returns false on pending database updates, on any exception and when the branding
     * reports incomplete.
     */
    public static synchronized boolean setupComplete(Environment environment) {
        if (SETUP_COMPLETE) {
            return true;
        }
        SETUP_EXCEPTION = null;

        // The file name comes from the system property config.ini, default config.ini, and the
        // Play environment resolves it against the application root.
        CONFIG_INI = environment.getFile(System.getProperty("config.ini", "config.ini"));
        if (CONFIG_INI.exists()) {
            Properties properties = new Properties();
            InputStream inputStream = null;
            try {
                inputStream = Files.newInputStream(CONFIG_INI.toPath());
                properties.load(inputStream);
            } catch (IOException io) {
                BLLoggerPlay.error("Error reading config.ini: ", io);
                // A read error is recorded, but processing goes on with whatever was loaded;
                // without a workspace key the method then just returns false.
                SETUP_EXCEPTION = io;
            } finally {
                SystemUtils.close(inputStream);
            }
            String wd = properties.getProperty(WORKSPACE, null);
            if (wd != null) {
                WORKSPACE_DIRECTORY = new File(wd).getAbsoluteFile();

                // The proxy is installed before the database and the rest of setup, so every later
                // connection from this JVM already goes through the new default selector. This
                // call sits outside the try below, so a non-numeric proxyPort ends setupComplete
                // with a NumberFormatException.
                setupProxy(properties);

                String nodeURL = properties.getProperty(NODE_URL, null);
                if (nodeURL != null) {
                    System.setProperty("de.businesslogics.banking.Node", nodeURL);
                }
                try {
                    databaseSetup();
                    // Only an up-to-date schema lets the migrations and schedulers run; pending
                    // updates leave SETUP_COMPLETE false and the setup pages show the update
                    // screen.
                    if (isDatabaseUpTodate()) {
                        applicationUpdate();
                        otherSetup();
                        // The branding has the final say and may still report setup as incomplete;
                        // index then leads to its own setup page.
                        SETUP_COMPLETE = Branding.getBranding().isSetupComplete(environment);
                    }
                } catch (Exception e) {
                    SETUP_EXCEPTION = e;
                }
            }
        } else {
            SETUP_EXCEPTION = new Exception("Could not find config.ini!");
        }

        return SETUP_COMPLETE;
    }

    /**
     * Does nothing unless both proxyHost and proxyPort are non-empty; the port is parsed as a
     * decimal int.
     */
    private static void setupProxy(Properties properties) {
        String proxyHost = properties.getProperty("proxyHost");
        String proxyPort = properties.getProperty("proxyPort");
        if (proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {
            List<Proxy> proxies = new ArrayList<>();
            proxies.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));

            // Replaces the JVM-wide default selector, so every URI is routed through this single
            // HTTP proxy; failed connections are only logged.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return proxies;
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    BLLoggerPlay.error("Failed to connect to " + uri.toString() + " via proxy " + proxyHost + ":" + proxyPort, ioe);
                }
            });

            BLLoggerPlay.info("Using proxy: " + proxyHost + ", port: " + proxyPort);

            // Fixed password handed to KeyStore for both encrypting and decrypting
            // proxyPassword.enc; both directions must use the same array or stored values can no
            // longer be read.
            char[] encPassword = new char[] {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

            String proxyUser = properties.getProperty("proxyUser");
            String proxyPassword = properties.getProperty("proxyPassword");

            // A plaintext proxyPassword takes precedence. Only when it is missing is the
            // hex-encoded proxyPassword.enc decrypted, and a decryption failure leaves the
            // password null, so no authenticator is installed.
            if (proxyPassword == null) {
                proxyPassword = properties.getProperty("proxyPassword.enc");

                if (proxyPassword != null) {
                    try {
                        proxyPassword = new String(KeyStore.decryptData(HexTool.fromHex(proxyPassword), encPassword), StandardCharsets.UTF_8);
                    } catch (InvalidPasswordException e) {
                        BLLoggerPlay.error("Failed to load proxy password!", e);
                        proxyPassword = null;
                    }
                }
            } else {
                // A plaintext password is swapped in config.ini for its encrypted hex form, so the
                // next start takes the decrypt branch. Properties.store rewrites the whole file
                // from the loaded keys, so earlier comments and key order are lost. If storing
                // fails, the plaintext is still used for this run.
                OutputStream outputStream = null;
                try {
                    properties.setProperty("proxyPassword.enc", HexTool.toHex(KeyStore.encryptData(proxyPassword.getBytes(StandardCharsets.UTF_8), encPassword)));
                    properties.remove("proxyPassword");
                    outputStream = Files.newOutputStream(CONFIG_INI.toPath());
                    properties.store(outputStream, null);
                } catch (InvalidPasswordException | IOException e) {
                    BLLoggerPlay.error("Failed to store proxy password!", e);
                } finally {
                    SystemUtils.close(outputStream);
                }
            }

            // Credentials are installed only when both user and password are non-empty; the
            // default Authenticator then returns them for every credential request the JVM makes.
            if (proxyUser != null && !proxyUser.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty()) {
                // Copied into a final local because proxyPassword is reassigned above and could
                // not be captured by the anonymous class.
                String myProxyPassword = proxyPassword;
                java.net.Authenticator.setDefault(new java.net.Authenticator() {
                    private final PasswordAuthentication passwordAuthentication = new PasswordAuthentication(proxyUser, myProxyPassword.toCharArray());

                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return passwordAuthentication;
                    }
                });
            }
        }
    }

    private final FormFactory formFactory;

    private final Environment environment;

    private final MessagesApi messagesApi;

    @Inject
    public Setup(FormFactory formFactory, play.Application application, Environment environment, ApplicationLifecycle lifecycle,
                 MessagesApi messagesApi, SyncCacheApi cacheApi, WSClient wsClient) {
        this.formFactory = formFactory;
        this.environment = environment;
        this.messagesApi = messagesApi;
        // Hands the injected cache to the static BLSyncCache.SYNC_CACHE field so it can be reached
        // without injection.
        BLSyncCache.SYNC_CACHE = cacheApi;

        // On shutdown the database connection closes and SETUP_COMPLETE resets, so an application
        // restarted in the same JVM runs full setup again instead of relying on the old flag.
        lifecycle.addStopHook(() -> {
            DatabaseConnection.shutdown();
            SETUP_COMPLETE = false;
            return CompletableFuture.completedFuture(null);
        });

        // Settings must load before setupComplete, because the setup chain reads values this call
        // fills, such as AUTOMATIC_EXPORT_PATH, WEBAUTHN_RPID_OLD and the Raisin flag.
        loadApplicationSettings(application);

        writeStartLog();

        // Cluster file sync and the CmLogger are wired only when setup has already succeeded at
        // construction; as a singleton, this constructor does not run again after setup is
        // finished through the pages.
        if (setupComplete(environment)) {
            // For a workspace file that is needed locally, asks each cluster node in turn for
            // /cluster/file/<id>, sending the node's secret header. The first 200 response is
            // streamed to the file's local path and ends the loop; other statuses and errors move
            // on to the next node. get() blocks the calling thread until each response arrives.
            WorkspaceFileSystem.setFileSync((workspaceFile, file) -> {
                for (ClusterNode node : workspaceFile.getClusterNodes()) {
                    String url = node.getBaseURL();
                    WSRequest request = wsClient.url(url + "/cluster/file/" + workspaceFile.getId());
                    request.addHeader("secret", node.getSecret());
                    try {
                        WSResponse response = request.execute("GET").toCompletableFuture().get();
                        if (response.getStatus() == 200) {
                            File out = WorkspaceFileSystem.toFile(workspaceFile);
                            File dir = out.getParentFile();
                            // If the parent directory cannot be created, the body is dropped but
                            // the break below still ends the loop, so no other node is asked.
                            if (!dir.isDirectory() && !dir.mkdirs()) {
                                BLLoggerPlay.error("Failed to create directory" + out.getParentFile().getAbsolutePath());
                            } else {
                                InputStream in = response.getBody(WSBodyReadables.instance.inputStream());
                                SystemUtils.copyStream(in, out, true);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        BLLoggerPlay.error("Error getting file from another server.", e);
                    }
                }
            });

            // If setup is already done create CmLogger here
            try {
                CmLogger.createCmLogger(BLLoggerPlay.getLogger(), null);
                if (CmLogger.getCmLogger() != null) {
                    CmLogger.getCmLogger().setLogValueBalanceCalculation(true);
                }
            } catch (Exception e) {
                BLLoggerPlay.error("Error creating CmLogger", e);
            }
        }
    }

    /**
     * Entry page of setup. With a known workspace, it makes sure the directory exists and lets
     * databaseCheck show a database page if one is needed. A null result there means the database
     * is reachable and current; then a recorded setup error gives a 500, otherwise the branding's
     * setup or the completion page follows, with a fresh session. Without a workspace, it shows
     * the workspace form prefilled with the default path.
     */
    public Result index(Http.Request request) {
        SetupForm f = new SetupForm();
        if (WORKSPACE_DIRECTORY != null) {
            if (!WORKSPACE_DIRECTORY.exists() && !WORKSPACE_DIRECTORY.mkdirs()) {
                return internalServerError("Failed to create workspace directory!");
            }
            f.workspaceDir = WORKSPACE_DIRECTORY.getAbsolutePath();
            Result result = databaseCheck(request);
            if (result != null) {
                return result;
            } else if (SETUP_EXCEPTION != null) {
                BLLoggerPlay.error("Error during Setup", SETUP_EXCEPTION);
                return internalServerError("Error during Setup, see Log for details.");
            } else {
                Call c = Branding.getBranding().doBrandingSetup(request);
                if (c != null) {
                    return redirect(c);
                } else {
                    SETUP_COMPLETE = true;
                    return ok(complete.render(request, messagesApi.preferred(request))).withNewSession();
                }
            }
        }
        // The default suggestion is the workspace directory under the application root, e.g.
        // <root>/workspace.
        f.workspaceDir = getWorkspaceSuggestion().getAbsolutePath();

        return ok(workspace.render(formFactory.form(SetupForm.class).fill(f), request, messagesApi.preferred(request)));
    }

    private File getWorkspaceSuggestion() {
        return environment.getFile(WORKSPACE);
    }

    /**
     * Binds only workspaceDir. The default suggestion is created at once; mkdirs also returns
     * false when the directory already exists, and that case goes straight on to storing it. Any
     * other path that is not yet a directory first goes to the confirmation page.
     */
    public Result workspace(Http.Request request) {
        Form<SetupForm> form = formFactory.form(SetupForm.class).bindFromRequest(request, "workspaceDir");
        if (form.hasErrors()) {
            return ok(workspace.render(form, request, messagesApi.preferred(request)));
        }

        File dir = new File(form.get().workspaceDir);
        if (getWorkspaceSuggestion().equals(dir)) {
            if (!dir.mkdirs()) {
                BLLoggerPlay.warning("Failed to create workspace directory " + dir.getAbsolutePath() + "!");
                return updateWorkspaceDir(request, form);
            }
        }

        if (!dir.isDirectory()) {
            return ok(confirmDir.render(form, request, messagesApi.preferred(request)));
        }

        return updateWorkspaceDir(request, form);
    }

    /**
     * Merges the chosen workspace into the existing config.ini keys instead of replacing the file,
     * so proxy and node settings survive. It then sets WORKSPACE_DIRECTORY and continues with
     * databaseCheck, and it redirects to the application only when no database page is needed. An
     * IO error comes back as a form error on workspaceDir.
     */
    private Result updateWorkspaceDir(Http.Request request, Form<SetupForm> form) {
        Properties p = new Properties();
        try {
            if (CONFIG_INI.exists()) {
                try (InputStream in = Files.newInputStream(CONFIG_INI.toPath())) {
                    p.load(in);
                }
            }
            try (FileWriter w = new FileWriter(CONFIG_INI)) {
                p.setProperty(WORKSPACE, form.get().workspaceDir);
                p.store(w, null);
            }
            WORKSPACE_DIRECTORY = new File(form.get().workspaceDir).getAbsoluteFile();
            Result result = databaseCheck(request);
            if (result != null) {
                return result;
            }
            return redirect(controllers.routes.Application.index());
        } catch (IOException e) {
            return ok(workspace.render(form.withError("workspaceDir", e.toString()), request, messagesApi.preferred(request)));
        }
    }

    /**
     * Creates the directory only when the confirm field is present in the raw request data;
     * without it, the workspace form is shown again with the entered path. A failed creation
     * reports the message key setup.workspace.create.failed.
     */
    public Result confirmDir(Http.Request request) {
        Form<SetupForm> form = formFactory.form(SetupForm.class).bindFromRequest(request, "workspaceDir", "confirm");
        if (form.hasErrors()) {
            return ok(workspace.render(form, request, messagesApi.preferred(request)));
        }

        if (form.rawData().containsKey("confirm")) {
            File dir = new File(form.get().workspaceDir);
            if (!dir.isDirectory()) {
                if (!dir.mkdirs()) {
                    return ok(workspace.render(form.withError("workspaceDir", "setup.workspace.create.failed"), request, messagesApi.preferred(request)));
                }
            }

            return updateWorkspaceDir(request, form);
        }

        return ok(workspace.render(form, request, messagesApi.preferred(request)));
    }

    /**
     * Tests the entered connection first: a JDBC connection is opened only to detect the database
     * type and is closed at once. The URL goes to JdbcSettings unexpanded, so only the test
     * connection sees the replacement, e.g. jdbc:h2:${workspace_loc}/bl becomes
     * jdbc:h2:<workspace>/bl. Any failure, including one in the migrations, is shown as an error
     * on the url field.
     */
    public Result databaseCreate(Http.Request request) {
        Form<Database> f = formFactory.form(Database.class).bindFromRequest(request);

        if (f.hasErrors()) {
            return ok(database.render(f, request, messagesApi.preferred(request)));
        } else {
            try {
                String url = f.get().url;
                if (url.contains("${workspace_loc}")) {
                    url = url.replace("${workspace_loc}", WORKSPACE_DIRECTORY.getAbsolutePath());
                }
                DBType dbType;
                try (Connection con = DriverManager.getConnection(url,
                        f.get().username, new String(f.get().decryptWithFallback("password")))) {
                    dbType = DBType.getInstance(con);
                }
                JdbcSettings s = new JdbcSettings(WORKSPACE_DIRECTORY, dbType, f.get().url, f.get().username,
                        new String(f.get().decryptWithFallback("password")));
                s.storeSettings();

                // If a connection and update runner already exist from an earlier attempt,
                // databaseSetup keeps them rather than opening one with the new settings.
                databaseSetup();

                if (!isDatabaseUpTodate()) {
                    return ok(dbUpdate.render(request, messagesApi.preferred(request)));
                } else {
                    applicationUpdate();
                    otherSetup();

                    Call brandingSetup = Branding.getBranding().doBrandingSetup(request);
                    if (brandingSetup != null) {
                        return redirect(brandingSetup);
                    } else {
                        SETUP_COMPLETE = true;

                        return ok(complete.render(request, messagesApi.preferred(request))).withNewSession();
                    }
                }
            } catch (Exception e) {
                BLLoggerPlay.error(e.toString(), e);

                f = f.withError("url", e.toString());
                return ok(database.render(f, request, messagesApi.preferred(request)));
            }
        }
    }

    /**
     * Copies the Play configuration into static fields of this and other classes; almost every key
     * is optional and leaves the field's default when missing. Branding.setBranding must run
     * before the bl.branding keys and the other Branding calls below, since they configure the
     * object it selects.
     */
    private static void loadApplicationSettings(play.Application application) {
        PRODUCT_ID = application.config().getString("app.name");
        VERSION = application.config().getString("app.version");
        DISPLAY_NAME = application.config().getString("app.displayName");
        INSTITUTE_ID = application.config().getString("app.institute");
        if (INSTITUTE_ID == null || INSTITUTE_ID.isEmpty()) {
            INSTITUTE_ID = VERSION;
        }

        if (application.config().hasPath("remotesupport.url")) {
            REMOTESUPPORT_URL = application.config().getString("remotesupport.url");
        }

        // Both branches store the timeout in minutes as the preference default: ten hours is
        // 36,000,000 ms, and 36,000,000 / 1000 / 60 gives 600.
        if (application.config().hasPath("bl.sessionTimeout")) {
            SESSION_TIMEOUT = application.config().getDuration("bl.sessionTimeout", TimeUnit.MILLISECONDS);
            PreferenceConstants.SESSION_TIMEOUT.setDefaultValue(String.valueOf(SESSION_TIMEOUT / 1000 / 60));
        } else {
            if (application.config().hasPath("play.http.session.jwt.expiresAfter")) {
                SESSION_TIMEOUT = application.config().getDuration("play.http.session.jwt.expiresAfter", TimeUnit.MILLISECONDS);
            } else {
                SESSION_TIMEOUT = 10 * 60 * 60 * 1000L; // ten hours
            }
            PreferenceConstants.SESSION_TIMEOUT.setDefaultValue(String.valueOf(SESSION_TIMEOUT / 1000 / 60));
        }

        if (application.config().hasPath("bl.invalidPasswordDelay")) {
            // HOCON reads a bare number as milliseconds, so 5 becomes 0 seconds, while a value of
            // 5 s gives 5.
            INVALID_PASSWORD_DELAY = application.config().getDuration("bl.invalidPasswordDelay", TimeUnit.SECONDS);
        }

        if (application.config().hasPath("bl.ipAddressHeader")) {
            IP_ADDRESS_HEADER = application.config().getString("bl.ipAddressHeader");
        }

        if (application.config().hasPath("bl.deleteUsername")) {
            DELETE_USER_NAME = application.config().getBoolean("bl.deleteUsername");
        }

        if (application.config().hasPath("bl.htmlHeader")) {
            HTML_HEADER = application.config().getString("bl.htmlHeader");
        }

        String branding = null;
        if (application.config().hasPath("bl.branding")) {
            branding = application.config().getString("bl.branding");
        }
        Branding.setBranding(branding);

        if (application.config().hasPath("bl.brandingEbicsServerUrl")) {
            String url = application.config().getString("bl.brandingEbicsServerUrl");
            if (url != null && !url.trim().isEmpty()) {
                Branding.getBranding().setEbicsServerUrl(url.trim());
            }
        }

        if (application.config().hasPath("bl.brandingEbicsServerHostId")) {
            String hostId = application.config().getString("bl.brandingEbicsServerHostId");
            if (hostId != null && !hostId.trim().isEmpty()) {
                Branding.getBranding().setEbicsServerHostId(hostId.trim());
            }
        }

        if (application.config().hasPath("bl.brandingEbicsServerName")) {
            String name = application.config().getString("bl.brandingEbicsServerName");
            if (name != null && !name.trim().isEmpty()) {
                Branding.getBranding().setEbicsServerName(name.trim());
            }
        }

        if (application.config().hasPath("bl.brandingLoginErrorLink")) {
            String link = application.config().getString("bl.brandingLoginErrorLink");
            if (link != null && !link.trim().isEmpty()) {
                Branding.getBranding().setLinkOnLoginErrorPage(link.trim());
            }
        }

        if (application.config().hasPath("bl.superadmins")) {
            SUPER_ADMINS = application.config().getStringList("bl.superadmins");
        }

        // Both sources are reset to null when their keys are absent, instead of keeping earlier
        // values.
        FetchExchangeRatesScheduler.SOURCE = application.config().hasPath("bl.exchangeRates.url") ? application.config().getString("bl.exchangeRates.url") : null;
        FetchBicListScheduler.SOURCE = application.config().hasPath("bl.bicList.url") ? application.config().getString("bl.bicList.url") : null;

        if (application.config().hasPath("bl.impersonate")) {
            IMPERSONATE = application.config().getBoolean("bl.impersonate");
        }

        if (application.config().hasPath("bl.sepa.creditorID")) {
            Branding.getBranding().SEPACreditorID = application.config().getString("bl.sepa.creditorID");
        }

        if (application.config().hasPath("bl.favicon.ico")) {
            FAVICON_ICO = application.config().getString("bl.favicon.ico");
        }

        if (application.config().hasPath("bl.favicon.png")) {
            FAVICON_PNG = application.config().getString("bl.favicon.png");
        }

        if (application.config().hasPath("bl.favicon.appleTouchIcon")) {
            APPLE_TOUCH_ICON = application.config().getString("bl.favicon.appleTouchIcon");
        }

        if (application.config().hasPath("bl.favicon.MSTile")) {
            MSTILE = application.config().getString("bl.favicon.MSTile");
        }

        if (application.config().hasPath("bl.webauthn.url")) {
            WEBAUTHN_URL = application.config().getString("bl.webauthn.url");
        } else {
            WEBAUTHN_URL = "http://localhost:9000";
        }

        if (application.config().hasPath("bl.webauthn.rpId")) {
            WEBAUTHN_RPID = application.config().getString("bl.webauthn.rpId");
            if (application.config().hasPath("bl.webauthn.rpIdold")) {
                WEBAUTHN_RPID_OLD = application.config().getString("bl.webauthn.rpIdold");
            }
        } else {
            try {
                // The host of the default URL gives localhost; a malformed bl.webauthn.url stops
                // startup with a RuntimeException.
                WEBAUTHN_RPID = new URI(WEBAUTHN_URL).getHost();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e); // NOSONAR
            }
        }

        if (application.config().hasPath("bl.websocket.host")) {
            WEBSOCKET_URL = application.config().getString("bl.websocket.host");
            if (application.config().hasPath("bl.websocket.secure")) {
                WEBSOCKET_URL_SECURE = application.config().getBoolean("bl.websocket.secure");
            }
        } else {
            WEBSOCKET_URL = System.getProperty("bl.websocket.host");
            if (WEBSOCKET_URL != null) {
                WEBSOCKET_URL_SECURE = Boolean.parseBoolean(System.getProperty("bl.websocket.secure"));
                BLLoggerPlay.info("Found system property bl.websocket.host for web socket URL host, " +
                        "should be configured in production.conf");
            }
        }

        if (application.config().hasPath("bl.automaticexport.path")) {
            AUTOMATIC_EXPORT_PATH = application.config().getString("bl.automaticexport.path");
        } else {
            AUTOMATIC_EXPORT_PATH = null;
        }


        // token, authorization, clientid, clientsecret and issuer are required, and a missing one
        // makes getString throw. The scope string is split on spaces, so openid profile gives two
        // scopes, and without it only openid is requested.
        if (application.config().hasPath("bl.openid")) {
            Config c = application.config().getConfig("bl.openid");

            String tokenUrl = c.getString("token");
            String authorizationUrl = c.getString("authorization");
            String clientId = c.getString("clientid");
            String clientSecret = c.getString("clientsecret");
            String issuer = c.getString("issuer");
            List<String> scopes = Collections.singletonList("openid");
            if (c.hasPath("scope")) {
                scopes = Arrays.asList(c.getString("scope").split(" "));
            }
            if (c.hasPath("logOffUrl")) {
                Logins.openIdLogOffUrl = c.getString("logOffUrl");
            }
            if (c.hasPath("acr")) {
                OPENID_ACR_VALUES = c.getString("acr");
            }
            if (c.hasPath("redirectURL")) {
                OPENID_REDIRECT_URL = c.getString("redirectURL");
            }
            if (c.hasPath("userIdAttribute")) {
                OPENID_USERID_ATTRIBUTE = c.getString("userIdAttribute");
            } else {
                OPENID_USERID_ATTRIBUTE = "name";
            }
            if (c.hasPath("readTimeout")) {
                OPENID_HTTP_READ_TIMEOUT = (int) c.getDuration("readTimeout", TimeUnit.MILLISECONDS);
            }

            // ID tokens are checked against the configured issuer and an audience made of just the
            // client id; timeSkew is applied only when configured, in whole seconds.
            IdTokenVerifier.Builder builder = new IdTokenVerifier.Builder();
            if (c.hasPath("timeSkew")) {
                int timeSkewSeconds = (int) c.getDuration("timeSkew", TimeUnit.SECONDS);
                builder.setAcceptableTimeSkewSeconds(timeSkewSeconds);
            }

            OPENID_VERIFIER = builder.setIssuer(issuer)
                    .setAudience(Collections.singletonList(clientId))
                    .build();

            String refreshUrl = c.hasPath("refreshUrl") ? c.getString("refreshUrl") : null;
            if (refreshUrl != null && !refreshUrl.isEmpty()) {
                Authenticator.openIdRefreshUrl = new GenericUrl(refreshUrl);
            }
            String revokeUrl = c.hasPath("revokeUrl") ? c.getString("revokeUrl") : null;
            if (revokeUrl != null && !revokeUrl.isEmpty()) {
                Authenticator.openIdRevokeUrl = new GenericUrl(revokeUrl);
            }

            // The token endpoint receives the client id and secret as HTTP basic authentication,
            // and access tokens are sent as Bearer headers.
            OPENID_CLIENT = new AuthorizationCodeFlow.Builder(
                    BearerToken.authorizationHeaderAccessMethod(),
                    new NetHttpTransport.Builder().build(),
                    JacksonFactory.getDefaultInstance(),
                    new GenericUrl(tokenUrl),
                    new BasicAuthentication(clientId, clientSecret),
                    clientId,
                    authorizationUrl)
                    .setScopes(scopes)
                    .setRequestInitializer(request -> {
                        request.setReadTimeout(OPENID_HTTP_READ_TIMEOUT);
                    })
                    .build();

            // The optional attribute settings are reset to null when absent.
            if (c.hasPath("additionalUserAttribute")) {
                OPENID_ADDITIONAL_USER_ATTRIBUTE = c.getString("additionalUserAttribute");
            } else {
                OPENID_ADDITIONAL_USER_ATTRIBUTE = null;
            }
            if (c.hasPath("additionalUserValueGreaterAs")) {
                OPENID_ADDITIONAL_USER_VALUE_GREATER_AS = c.getInt("additionalUserValueGreaterAs");
            } else {
                OPENID_ADDITIONAL_USER_VALUE_GREATER_AS = null;
            }
            if (c.hasPath("locale")) {
                OPENID_LOCALE_ATTRIBUTE = c.getString("locale");
            } else {
                OPENID_LOCALE_ATTRIBUTE = null;
            }
        }

        if (application.config().hasPath("bl.twofactor")) {
            Config twoFactorConfig = application.config().getConfig("bl.twofactor");

            if (twoFactorConfig.hasPath("required")) {
                boolean require2FA = twoFactorConfig.getBoolean("required");
                boolean exceptionForLocalUsers = twoFactorConfig.hasPath("notRequiredForLocalUsers")
                        && twoFactorConfig.getBoolean("notRequiredForLocalUsers");

                // required=true with notRequiredForLocalUsers=true gives FOR_NON_LOCAL_USERS,
                // required=true alone gives FOR_ALL, and required=false gives NOT_REQUIRED
                // whatever the exception flag says.
                if (require2FA && exceptionForLocalUsers) {
                    REQUIRE_2FA_FOR_LOGIN = REQUIRE_2FA.FOR_NON_LOCAL_USERS;
                } else if (require2FA) {
                    REQUIRE_2FA_FOR_LOGIN = REQUIRE_2FA.FOR_ALL;
                } else {
                    REQUIRE_2FA_FOR_LOGIN = REQUIRE_2FA.NOT_REQUIRED;
                }
            }

            if (twoFactorConfig.hasPath("allowCreationByAdmins")) {
                ALLOW_ADMINS_TO_ADD_2FA = twoFactorConfig.getBoolean("allowCreationByAdmins");
            }

            if (twoFactorConfig.hasPath("allowDeletionByAdmins")) {
                ALLOW_ADMINS_TO_DELETE_2FA = twoFactorConfig.getBoolean("allowDeletionByAdmins");
            }
        }

        // Applied after the configuration, so bl.twofactor.required=false cannot switch off a 2FA
        // requirement the branding forces.
        if (Branding.getBranding().force2FARequired()) {
            REQUIRE_2FA_FOR_LOGIN = REQUIRE_2FA.FOR_ALL;
        }

        if (application.config().hasPath("bl.pushnotification")) {
            UserNotificationHandler.setupPushNotificationFromConfig(application.config().getConfig("bl.pushnotification"));
        }

        if (application.config().hasPath("bl.disableLoginAutocomplete")) {
            DISABLE_LOGIN_AUTOCOMPLETE = application.config().getBoolean("bl.disableLoginAutocomplete");
        }

        // The block's presence alone enables Raisin; each missing key leaves that
        // RaisinApiEndpoint default in place.
        if (application.config().hasPath("bl.raisin")) {
            RaisinApiEndpoint.USE_RAISIN_BANK = true;

            Config raisinConfig = application.config().getConfig("bl.raisin");

            if (raisinConfig.hasPath("api_key")) {
                RaisinApiEndpoint.RAISIN_API_KEY = raisinConfig.getString("api_key");
            }

            if (raisinConfig.hasPath("subscription_id")) {
                RaisinApiEndpoint.SUBSCRIPTION_ID = raisinConfig.getString("subscription_id");
            }

            if (raisinConfig.hasPath("api_url")) {
                RaisinApiEndpoint.RAISIN_API_URL = raisinConfig.getString("api_url");
            }

            if (raisinConfig.hasPath("tenant_name")) {
                RaisinApiEndpoint.RAISIN_TENANT_NAME = raisinConfig.getString("tenant_name");
            }

            if (raisinConfig.hasPath("default_wait_seconds_after_throttled")) {
                RaisinApiEndpoint.API_THROTTLED_DEFAULT_WAIT_TIME_SECONDS = raisinConfig.getInt("default_wait_seconds_after_throttled");
            }

            if (raisinConfig.hasPath("max_wait_seconds_after_throttled")) {
                RaisinApiEndpoint.API_THROTTLED_MAX_WAIT_TIME_SECONDS = raisinConfig.getInt("max_wait_seconds_after_throttled");
            }

            if (raisinConfig.hasPath("max_retries_after_throttled")) {
                RaisinApiEndpoint.API_THROTTLED_MAX_RETRIES = raisinConfig.getInt("max_retries_after_throttled");
            }

            if (raisinConfig.hasPath("api_page_size")) {
                RaisinApiEndpoint.PAGED_API_REQUEST_PAGE_SIZE = raisinConfig.getInt("api_page_size");
            }
        }

        if (application.config().hasPath("bl.scim")) {
            SCIMApiEndpoint.SCIM_ACTIVATED = true;

            Config scimConfig = application.config().getConfig("bl.scim");
            if (scimConfig.hasPath("api_secret")) {
                String apiSecret = scimConfig.getString("api_secret");
                if (apiSecret != null && !apiSecret.isEmpty()) {
                    SCIMApiEndpoint.setApiSecret(apiSecret);
                }
            }
            // SCIM stays active only when the block exists, isApiSecretSet reports a secret, and
            // active is not false; a block with active=true but no secret set ends inactive.
            SCIMApiEndpoint.SCIM_ACTIVATED &= SCIMApiEndpoint.isApiSecretSet();

            if (scimConfig.hasPath("active")) {
                SCIMApiEndpoint.SCIM_ACTIVATED &= scimConfig.getBoolean("active");
            }
        }

        if (application.config().hasPath("bl.static_sites")) {
            Config staticSitesConfig = application.config().getConfig("bl.static_sites");

            if (staticSitesConfig.hasPath("imprint")) {
                IMPRINT_URL = staticSitesConfig.getString("imprint");
            }

            if (staticSitesConfig.hasPath("privacy")) {
                PRIVACY_PAGE_URL = staticSitesConfig.getString("privacy");
            }

            if (staticSitesConfig.hasPath("accessibility")) {
                ACCESSIBILITY_PAGE_URL = staticSitesConfig.getString("accessibility");
            }
        }

        if (application.config().hasPath("bl.multipleLogin")) {
            LoginSession.ALLOW_MULTIPLE_LOGIN = application.config().getBoolean("bl.multipleLogin");
        }

        if (application.config().hasPath("bl.copyKeys")) {
            ALLOW_COPY_KEYS = application.config().getBoolean("bl.copyKeys");
        }

        // Outside dev mode, a context of /app or /app/ both give the prefix /app/assets; dev mode
        // stores a fixed marker value instead.
        if (application.config().hasPath("play.http.context")) {
            if (application.isDev()) {
                CacheFilter.prefixToIgnore = "IGNORE_NOTHING";
            } else {
                String context = application.config().getString("play.http.context");
                if (context.endsWith("/")) {
                    CacheFilter.prefixToIgnore = context + "assets";
                } else {
                    CacheFilter.prefixToIgnore = context + "/assets";
                }
            }
        }

        if (application.config().hasPath("bl.logCmLoadTimes")) {
            String value = application.config().getString("bl.logCmLoadTimes");
            // Any trimmed value other than false enables these two logs, so no counts as on; the
            // Boolean.parseBoolean flags below need true in any letter case, so yes counts as off.
            Branding.getBranding().setWritePerformanceLogsForCmOverview(!"false".equals(value.trim()));
        }

        if (application.config().hasPath("bl.performanceLogsForSending")) {
            String value = application.config().getString("bl.performanceLogsForSending");
            Branding.getBranding().setWritePerformanceLogsForSending(!"false".equals(value.trim()));
        }

        if (application.config().hasPath("bl.logDesOrderDataAvailability")) {
            String value = application.config().getString("bl.logDesOrderDataAvailability");
            LOG_DES_DATA_AVAILABILITY = Boolean.parseBoolean(value.trim());
        }

        if (application.config().hasPath("bl.logExportFilesQuery")) {
            String value = application.config().getString("bl.logExportFilesQuery");
            LOG_EXPORT_FILES_QUERY = Boolean.parseBoolean(value.trim());
        }

        // Presence of the key alone enables this logging, whatever its value.
        if (application.config().hasPath("bl.logDsDetailsCreationFromHAC")) {
            ProtocolListenerDS.LOG_CREATION_OF_NEW_DES_ORDER = true;
            ProtocolListenerDS.logger = BLLoggerPlay.getLogger();
        }

        if (application.config().hasPath("bl.hideLanguageButton")) {
            String value = application.config().getString("bl.hideLanguageButton");
            HIDE_SWITCH_LANGUAGE_BUTTON = Boolean.parseBoolean(value.trim());
        }
    }

    private static void writeStartLog() {
        BLLoggerPlay.info("Started product: " + PRODUCT_ID + " " + VERSION);
        // Sets the JVM's http.agent system property from name and version, e.g. app.name X and
        // app.version 1.2 give X_1.2.
        System.setProperty("http.agent", PRODUCT_ID + "_" + VERSION);
    }

    /**
     * Runs on each setup pass once the database is current. The first block is guarded by a
     * preference flag, so it runs once per database: every non-deleted user without
     * lastPasswordChange gets the epoch value Date(0). The WebAuthn rewrite and the loading of the
     * lock threshold repeat on each pass.
     */
    private static void applicationUpdate() {
        // Special code that executes when the application restarts
        DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BL_BANKING_WEB, null);
        if (!preferenceStore.getBoolean(BlBankingWebPreferenceConstants.UPDATED_LAST_PASSWORD_CHANGE)) {
            Update<User> update = DB.createUpdate(User.class,
                    "UPDATE User SET lastPasswordChange = :lpc WHERE lastPasswordChange IS NULL AND deleted = :d");
            update.set("lpc", new Date(0L));
            update.set("d", false);
            update.execute();
            preferenceStore.setValue(BlBankingWebPreferenceConstants.UPDATED_LAST_PASSWORD_CHANGE, true);
        }

        if (WEBAUTHN_RPID_OLD != null) {
            int i = WebAuthn.updateOldRpId(WEBAUTHN_RPID_OLD);
            BLLoggerPlay.info("Updated " + i + " WebAuthn keys to the old RpId: " + WEBAUTHN_RPID_OLD);
        }

        User.LIMIT_ERROR_COUNTER = preferenceStore.getInt(PreferenceConstants.PASSWORD_USER_LOCKED);
    }

    /**
     * Builds the runtime environment in a fixed order: TLS context, API initialization, data
     * files, branding API, key migration, Raisin, schedulers, preferences, then the temp
     * directory. An exception from setupSSL propagates and skips every later step; setupComplete
     * records it in SETUP_EXCEPTION. The schedulers start only after the key migration has run.
     */
    private static void otherSetup() {
        DatabaseToken.userKeysInKeybag = false;

        setupSSL();

        // Initialize API
        Util.initialize(WORKSPACE_DIRECTORY, BLLoggerPlay.getLogger());

        // The Austrian fee types ship with the program; a file already in the workspace stays.
        File feeTypes = new File(new File(WORKSPACE_DIRECTORY, "data"), "AustrianFeeTypes.txt");
        if (!feeTypes.exists()) {
            try (InputStream in = Setup.class.getResourceAsStream("/AustrianFeeTypes.txt")) {
                Files.createDirectories(feeTypes.getParentFile().toPath());
                Files.copy(in, feeTypes.toPath());
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to create " + feeTypes.getAbsolutePath(), e);
            }
        }

        // Set the automatic file export path
        if (AUTOMATIC_EXPORT_PATH != null && !AUTOMATIC_EXPORT_PATH.isEmpty()) {
            WorkspaceFileSystem.AUT_EXPORT_BASE_PATH = AUTOMATIC_EXPORT_PATH;
        }

        Branding.getBranding().setupBlApi();
        Branding.getBranding().setupTenantCustomerIds();

        migrateUserKeysAndINILetters();

        // If the Raisin API is active, create or update the Raisin bank entry and load its accounts
        setupRaisinBank();

        setupSchedulers();

        setupPreferences();

        // java.io.tmpdir points into the workspace even when creating the directory failed; that
        // case only leaves a warning.
        File tmpDir = new File(WORKSPACE_DIRECTORY, "tmp");
        if (!tmpDir.isDirectory() && !tmpDir.mkdirs()) {
            BLLoggerPlay.warning("Failed to create temporary directory " + tmpDir.getAbsolutePath() + "!");
        }
        System.setProperty("java.io.tmpdir", tmpDir.getAbsolutePath());
    }

    /**
     * Acts only when workspace/data/certs exists. It builds a TLS context around a trust manager
     * loaded from that directory and hands it to the EBICS HTTP engine, whose askUser override
     * returns false for every chain. Without the directory, the engine's context is left
     * untouched, and a failure aborts setup as a RuntimeException.
     */
    private static void setupSSL() {
        File dataDir = new File(WORKSPACE_DIRECTORY, "data");
        File certs = new File(dataDir, "certs");
        if (certs.exists()) {
            try {
                TrustManager[] mgr = new TrustManager[] {
                        new BLTrustManager(certs) {
                            @Override
                            protected boolean askUser(X509Certificate[] chain, String authType) {
                                return false;
                            }
                        }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, mgr, new SecureRandom());
                EbicsHttpEngineImpl.setSSLContext(sslContext);
            } catch (GeneralSecurityException | IOException e) {
                throw new RuntimeException(e); // NOSONAR
            }
        }
    }

    /**
     * Post-processing classes are registered on every node. Scheduler restoration and most daily
     * jobs run only on the primary node, or when no cluster node is known, while the workspace
     * cleanup and the bank list job below run on every node.
     */
    private static void setupSchedulers() {
        FetchScheduler.addPostProcessing(CmSchedulerPostProcessing.class);
        FetchScheduler.addPostProcessing(MyCustomerProtocolPostScheduler.class);
        FetchScheduler.addPostProcessing(SepaNotificationPostScheduler.class);
        FetchScheduler.addPostProcessing(FileExportPostProcessing.class);

        if (WorkspaceFileSystem.MY_NODE == null || WorkspaceFileSystem.MY_NODE.isPrimary()) {
            List<Scheduler> list = Scheduler.findAll();
            for (Scheduler s : list) {
                try {
                    FetchScheduler.fetch(s, EbicsUtil::silentGetEbicsWorker);
                    // A failure for one scheduler is logged and the loop goes on with the next
                    // one.
                    new ClusterFetchScheduler(null).updateScheduler(s);
                } catch (Exception e) {
                    BLLoggerPlay.error("Failed to initialize fetch scheduler", e);
                }
            }

            // Add periodic payment runner to schedule periodic payments
            int hourDelta = (TimeZone.getDefault().getRawOffset() - TimeZone.getTimeZone("CET").getRawOffset()) / 3600000;

            Calendar now = Calendar.getInstance();

            DailyScheduleHandler.schedule(new PeriodicPaymentExecutionRunnerImpl(null, DailyScheduleHandler.getCatcher()), true);
            DailyScheduleHandler.schedule(new FetchBicListScheduler(DailyScheduleHandler.getCatcher()), true);
            DailyScheduleHandler.schedule(new FetchExchangeRatesScheduler(DailyScheduleHandler.getCatcher()), true, 16 - hourDelta, 5);
            DailyScheduleHandler.schedule(new CleanupScheduler(), true);
            // The update check is scheduled for the hour and minute of startup, e.g. a start at
            // 09:42 gives 9 and 42.
            DailyScheduleHandler.schedule(new UpdateCheck(DailyScheduleHandler.getCatcher()), true, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            DailyScheduleHandler.schedule(new LoginSessionCleanUp(), true);
            if (RaisinApiEndpoint.USE_RAISIN_BANK) {
                DailyScheduleHandler.schedule(new RaisinDailyScheduler(DailyScheduleHandler.getCatcher()), true);
            }

        }

        DailyScheduleHandler.schedule(new WorkspaceFileSystem.CleanUpScheduler(), true);

        // A failure while updating the Austrian banks is logged, and the orphaned RSA key cleanup
        // still runs.
        DailyScheduleHandler.schedule(() -> {
            try {
                KnownBanks.updateATBanks();
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to update AT banks", e);
            }
            RSAPublicKey.removeOrphanedEntries();
        }, true);
    }

    /**
     * Sets preference defaults on each pass, then handles the UseMandateAdministration
     * preferences: a value of false runs the mandate migrator for that user. Each such preference
     * is deleted whatever its value, so each user is processed at most once. An exception ends the
     * loop, and the remaining preferences wait for the next start.
     */
    private static void setupPreferences() {
        CmPreferenceConstants.DB_MIGRATION_DONE.setDefaultValue(String.valueOf(true));
        de.businesslogics.banking.transfer.gui.PreferenceConstants.DATABASE_MIGRATION.setDefaultValue(String.valueOf(true));
        de.businesslogics.banking.awzel.PreferenceConstants.REPORT_WITHOUT_CONVERSION.setDefaultValue("never");

        //Migrate
        try {
            List<Preference> prefs = DB.find(Preference.class).where().eq("pref_key", "UseMandateAdministration").findList();
            for (Preference p : prefs) {
                if (String.valueOf(false).equals(p.getValue())) {
                    new MandateMigratorApi(p.getUser(), Locale.getDefault(),
                            BLLoggerPlay.getLogger()).run(ProgressMonitorDummy.getInstance(), true);
                    BLLoggerPlay.info("Activated mandate administration for user " + p.getUser().getName());
                }
                p.delete();
            }
        } catch (Exception e) {
            BLLoggerPlay.error("Error occurred while activating mandate administration", e);
        }
    }

    /**
     * Moves keys and INI letters of users not yet marked as migrated into the database, unless the
     * preference userkey_migration_disabled is true. All three migrations run for each bank user,
     * each bank user that changed is saved, and the user then gets a key_dir marker so the query
     * skips them next time.
     */
    private static void migrateUserKeysAndINILetters() {
        Preference p = Preference.getPreference(Preference.ApplicationId.BL_BANKING_WEB, "userkey_migration_disabled");
        if (p != null && Boolean.parseBoolean(p.getValue())) {
            return;
        }

        BLLoggerPlay.info("Starting migration of user keys and INI letters from workspace to database ...");

        // Excludes both marker values, so only users whose key_dir still names a workspace
        // location are visited; try-with-resources closes the iterator.
        try (QueryIterator<User> userQueryIterator =
                     DB.find(User.class).where().ne("key_dir", "DATABASE").ne("key_dir", "DATABASE_MIGRATION_NEEDED").findIterate()) {
            while (userQueryIterator.hasNext()) {
                User user = userQueryIterator.next();
                try {
                    boolean transportKeysPreliminaryMigration = false;

                    for (BankUser bankUser : BankUser.findBanksForUser(user)) {
                        boolean signatureKeysMigrated = migrateSignatureKey(bankUser);
                        boolean transportKeysMigrated = migrateTransportKeys(bankUser);
                        boolean iniLetterMigrated = migrateINILetter(bankUser);

                        transportKeysPreliminaryMigration |= transportKeysMigrated;

                        if (signatureKeysMigrated || transportKeysMigrated || iniLetterMigrated) {
                            BLLoggerPlay.info("Finished database migration for user " + user.getName() + " (" + bankUser.getDefaultUser() + ")");
                            bankUser.save();
                        }
                    }

                    // Users with migrated transport keys get DATABASE_MIGRATION_NEEDED, and all
                    // others DATABASE.
                    if (transportKeysPreliminaryMigration) {
                        user.setKeyDirectory("DATABASE_MIGRATION_NEEDED");
                    } else {
                        user.setKeyDirectory("DATABASE");
                    }
                    user.save();
                } catch (Exception e) {
                    BLLoggerPlay.warning("Error occurred while migrating signature key/transport keys/INI letter of user '" +
                            user.getName() + "' (id=" + user.getId()+ "): " + e.getMessage());
                }
            }
        }

        BLLoggerPlay.info("... Finished migration of user keys and INI letters from workspace to database.");
    }

    /**
     * Returns true whenever a keybag loads, even when the key is missing and null is stored. The
     * property name joins default user and signature version, e.g. U1 with A005 gives U1_A005.
     */
    private static boolean migrateSignatureKey(BankUser bankUser) throws GeneralSecurityException, IOException {
        Keybag keybag = DatabaseToken.loadKeybag(bankUser);
        if (keybag == null) {
            return false;
        } else {
            String propKey = bankUser.getDefaultUser() + "_" + bankUser.getSignatureVersion();
            byte[] sigKey;
            if (keybag.getProperties().containsKey(propKey)) {
                sigKey = HexTool.fromHex(keybag.getProperties().getProperty(propKey));
            } else {
                sigKey = null;
                BLLoggerPlay.warning("Property '" + propKey + "' for sigKey of " + bankUser.getUser().getName() + " (" + bankUser.getDefaultUser() + ") not found in keybag!");
            }
            bankUser.setSigKey(sigKey);
            BLLoggerPlay.info("Migrating signature keys for " + bankUser.getDefaultUser() + " to database ...");
            return true;
        }
    }

    /**
     * Runs only when the encryption or authentication key is still missing. Key properties are
     * named default user plus _E001 or _X001, while the certificate properties E001_CERT and
     * X001_CERT carry no user prefix and are read only for users with certificates. It returns
     * true only when at least one value was written.
     */
    private static boolean migrateTransportKeys(BankUser bankUser) throws GeneralSecurityException, IOException {
        if (bankUser.getEncrKey() == null || bankUser.getAuthKey() == null) {
            Keybag keybag = DatabaseToken.loadKeybag(bankUser);
            if (keybag == null) {
                return false;
            } else {
                String e001PropKey = bankUser.getDefaultUser() + "_E001";
                byte[] oldEncrKey = bankUser.getEncrKey();
                byte[] encrKey;
                if (keybag.getProperties().containsKey(e001PropKey)) {
                    encrKey = HexTool.fromHex(keybag.getProperties().getProperty(e001PropKey));
                } else {
                    BLLoggerPlay.warning("Property '" + e001PropKey + "' for encrKey of " + bankUser.getUser().getName() + " (" + bankUser.getDefaultUser() + ") not found in keybag!");
                    encrKey = null;
                }
                boolean encrKeyChanged = !Arrays.equals(encrKey, oldEncrKey);

                String x001PropKey = bankUser.getDefaultUser() + "_X001";
                byte[] oldAuthKey = bankUser.getAuthKey();
                byte[] authKey;
                if (keybag.getProperties().containsKey(x001PropKey)) {
                    authKey = HexTool.fromHex(keybag.getProperties().getProperty(x001PropKey));
                } else {
                    BLLoggerPlay.warning("Property '" + x001PropKey + "' for authKey of " + bankUser.getUser().getName() + " (" + bankUser.getDefaultUser() + ") not found in keybag!");
                    authKey = null;
                }
                boolean authKeyChanged = !Arrays.equals(authKey, oldAuthKey);

                boolean encrCertChanged = false;
                byte[] encrCert = null;
                if (bankUser.isWithCerts()) {
                    String e001CertPropKey = "E001_CERT";
                    byte[] oldEncrCert = bankUser.getEncrCert();
                    if (keybag.getProperties().containsKey("E001_CERT")) {
                        encrCert = HexTool.fromHex(keybag.getProperties().getProperty("E001_CERT"));
                    }
                    encrCertChanged = !Arrays.equals(encrCert, oldEncrCert);
                }

                boolean authCertChanged = false;
                byte[] authCert = null;
                if (bankUser.isWithCerts()) {
                    String x001CertPropKey = "X001_CERT";
                    byte[] oldAuthCert = bankUser.getAuthCert();
                    if (keybag.getProperties().containsKey("X001_CERT")) {
                        authCert = HexTool.fromHex(keybag.getProperties().getProperty("X001_CERT"));
                    }
                    authCertChanged = !Arrays.equals(authCert, oldAuthCert);
                }

                boolean bankUserChanged = false;
                // Only non-null values that differ are written, so a stored key or certificate is
                // never replaced by null; e.g. a stored encryption key equal to the keybag's is
                // left alone while a missing authentication key is filled.
                if (encrKeyChanged && encrKey != null) {
                    bankUser.setEncrKey(encrKey);
                    bankUserChanged = true;
                    BLLoggerPlay.info("Migrating encryption key for " + bankUser.getDefaultUser() + " to database ...");
                }
                if (authKeyChanged && authKey != null) {
                    bankUser.setAuthKey(authKey);
                    bankUserChanged = true;
                    BLLoggerPlay.info("Migrating authentication key for " + bankUser.getDefaultUser() + " to database ...");
                }
                if (encrCertChanged && encrCert != null) {
                    bankUser.setEncrCert(encrCert);
                    bankUserChanged = true;
                    BLLoggerPlay.info("Migrating encryption certificate for " + bankUser.getDefaultUser() + " to database ...");
                }
                if (authCertChanged && authCert != null) {
                    bankUser.setAuthCert(authCert);
                    bankUserChanged = true;
                    BLLoggerPlay.info("Migrating authentication certificate for " + bankUser.getDefaultUser() + " to database ...");
                }
                return bankUserChanged;
            }
        } else {
            return false;
        }
    }

    /**
     * Acts only when the database has no INI letter yet and the letter file exists in the user's
     * key directory; a write error is logged and counts as not migrated.
     */
    private static boolean migrateINILetter(BankUser bankUser) {
        if (bankUser.getIniLetter() != null) {
            return false;
        } else {
            File iniLetter = EbicsWorker.getINILetter(Util.getKeyDirectory(bankUser.getUser()), bankUser.getBank());
            if (!iniLetter.exists()) {
                return false;
            } else {
                try {
                    bankUser.setIniLetter(iniLetter);
                    BLLoggerPlay.info("Migrating INI letter for " + bankUser.getDefaultUser() + " to database ...");
                    return true;
                } catch (IOException e) {
                    BLLoggerPlay.error("Error occurred when trying to write INI letter file to database!", e);
                    return false;
                }
            }
        }
    }

    /**
     * Does nothing unless bl.raisin was configured. Account loading runs on a new thread so setup
     * does not wait for it; if creating or updating the bank entry fails, that thread is not
     * started.
     */
    private static void setupRaisinBank() {
        if (RaisinApiEndpoint.USE_RAISIN_BANK) {
            BLLoggerPlay.info("Setting up Raisin API connection ...");

            try {
                RaisinApiEndpoint.createOrUpdateRaisinBank();

                // Load the accounts in a separate thread
                new Thread(RaisinApiEndpoint::loadAllAccountsFromAPI).start();
            } catch (Exception e) {
                RaisinApiEndpoint.logError("An error occurred while setting up Raisin API connection", e);
            }

            BLLoggerPlay.info("... finished setting up Raisin API connection.");
        }
    }

    /**
     * Without a connection, sends the user to the database form; with no pending updates, returns
     * to index; otherwise it shows the update page. It relies on DB_UPDATE_RUNNER having been
     * created alongside the connection.
     */
    public Result databaseUpdateCheck(Http.Request request) {
        if (DatabaseConnection.getInstance() == null) {
            return redirect(controllers.routes.Setup.databaseCreate());
        }

        if (DB_UPDATE_RUNNER.getUpdatesToDo().isEmpty()) {
            return redirect(controllers.routes.Setup.index());
        }

        return ok(dbUpdate.render(request, messagesApi.preferred(request)));
    }

    /**
     * Returns null only when jdbc.properties exists and the database is current, which tells index
     * and updateWorkspaceDir to go on. Otherwise it returns the page to show: the workspace form,
     * the update check, or the database form.
     */
    public Result databaseCheck(Http.Request request) {
        if (WORKSPACE_DIRECTORY == null) {
            return redirect(controllers.routes.Setup.workspace());
        }

        JdbcSettings settings = null;

        try {
            File jdbc = new File(WORKSPACE_DIRECTORY, "jdbc.properties");
            if (jdbc.exists()) {
                settings = new JdbcSettings(WORKSPACE_DIRECTORY);
                databaseSetup();
                if (!isDatabaseUpTodate()) {
                    return redirect(controllers.routes.Setup.databaseUpdateCheck());
                } else {
                    return null;
                }
            } else {
                Database db = new Database();
                // Defaults offered for a new install: an embedded H2 file named bl in the
                // workspace, with AUTO_SERVER on port 9090.
                db.url = "jdbc:h2:${workspace_loc}/bl;AUTO_SERVER=true;AUTO_SERVER_PORT=9090";
                db.username = "bl";
                db.password = "_bl_";
                Form<Database> form = formFactory.form(Database.class).fill(db);

                return ok(database.render(form, request, messagesApi.preferred(request)));
            }
        } catch (Exception dbException) {
            // settings is null only when reading jdbc.properties failed, which leads back to the
            // workspace page; later failures show the stored connection data with the error on the
            // url field.
            if (settings == null) {
                return redirect(controllers.routes.Setup.workspace());
            } else {
                Database d = new Database();
                d.url = settings.getJdbcUrl();
                d.username = settings.getDbUser();
                d.password = settings.getDbPassword();
                Form<Database> f = formFactory.form(Database.class).fill(d);
                f = f.withError("url", dbException.toString());
                return ok(database.render(f, request, messagesApi.preferred(request)));
            }
        }
    }

    /**
     * @throws IOException  if file cannot be accessed
     * @throws SQLException if database cannot be accessed
     */
    static private void databaseSetup() throws IOException, SQLException {
        // A new connection is made when either the connection or the runner is missing; otherwise
        // both are kept.
        if (DatabaseConnection.getInstance() == null || DB_UPDATE_RUNNER == null) {
            DB_UPDATE_RUNNER = DatabaseConnection.initDatabaseConnection(WORKSPACE_DIRECTORY);
            BLLoggerPlay.info("Updates to do: " + DB_UPDATE_RUNNER.getUpdatesToDo().size());
        }
    }

    /**
     * With no runner, reports not current, so callers never continue on a missing database.
     */
    private static boolean isDatabaseUpTodate() {
        if (DB_UPDATE_RUNNER != null) {
            return DB_UPDATE_RUNNER.getUpdatesToDo().isEmpty();
        }
        return false;
    }

    /**
     * Returns the configured header's value when the request has it, otherwise the socket's remote
     * address.
     */
    public static String getIPAddress(Http.Request request) {
        return request.header(IP_ADDRESS_HEADER).orElse(request.remoteAddress());
    }
}
