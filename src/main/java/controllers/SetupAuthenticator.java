package controllers;

import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import play.Environment;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.setupUnauthenticated;

/**
 * Guards the setup pages (workspace, database, database update): they are open, without a login,
 * only while the setup is not complete, and only to the first browser that opens them, which gets
 * a token in its session. Another browser gets the page naming the address the setup was started
 * from. Once the setup is complete, they lead to the start page, where the normal login applies.
 */
@Singleton
public class SetupAuthenticator extends Security.Authenticator {

    /** Name given to the request while the setup runs; no user exists yet. */
    private static final String SETUP_USER = "setup";

    /** The session key of the setup's browser token. */
    private static final String SETUP_TOKEN = "setup";

    private final Environment environment;
    private final MessagesApi messagesApi;

    /** The token and the address of the browser that opened the setup first; null before that. */
    private String ownerToken;
    private String ownerAddress;

    @Inject
    public SetupAuthenticator(final Environment environment, final MessagesApi messagesApi) {
        this.environment = environment;
        this.messagesApi = messagesApi;
    }

    @Override
    public synchronized Optional<String> getUsername(final Http.Request request) {
        if (Setup.setupComplete(environment) || ownerToken == null
                || !ownerToken.equals(request.session().get(SETUP_TOKEN).orElse(null))) {
            return Optional.empty();
        }
        return Optional.of(SETUP_USER);
    }

    @Override
    public synchronized Result onUnauthorized(final Http.Request request) {
        if (Setup.setupComplete(environment)) {
            return redirect(routes.Application.index());
        }
        if (ownerToken == null) {
            ownerToken = UUID.randomUUID().toString();
            ownerAddress = request.remoteAddress();
            return redirect(routes.Setup.index()).addingToSession(request, SETUP_TOKEN, ownerToken);
        }
        return forbidden(setupUnauthenticated.render(ownerAddress, request, messagesApi.preferred(request)));
    }
}
