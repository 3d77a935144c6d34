package controllers;

import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * Guards the setup pages (workspace, database, database update): they are open, without a login,
 * only while the setup is not complete. Once it is, they lead to the start page, where the normal
 * login applies.
 */
public class SetupAuthenticator extends Security.Authenticator {

    /** Name given to the request while the setup runs; no user exists yet. */
    private static final String SETUP_USER = "setup";

    private final Environment environment;

    @Inject
    public SetupAuthenticator(final Environment environment) {
        this.environment = environment;
    }

    @Override
    public Optional<String> getUsername(final Http.Request request) {
        if (Setup.setupComplete(environment)) {
            return Optional.empty();
        }
        return Optional.of(SETUP_USER);
    }

    @Override
    public Result onUnauthorized(final Http.Request request) {
        return redirect(routes.Application.index());
    }
}
