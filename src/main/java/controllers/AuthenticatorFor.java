package controllers;

import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.database.vo.User;

import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;

import views.html.errorPages.unauthorized;

/**
 * Authenticators for the areas of the application that a user may be kept out of by his
 * permission preferences. Each one first does everything {@link Authenticator} does (setup, login
 * session, licence, password and second-factor checks) and then lets the user in only if his
 * permissions allow the area. A logged-in user without the permission gets the page saying so
 * (403); anybody else is handled as by {@link Authenticator}.
 */
public final class AuthenticatorFor {

    private AuthenticatorFor() {
    }

    /**
     * An authenticator that lets in only users who may use one area.
     */
    abstract static class Restricted extends Authenticator {

        Restricted(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        /**
         * Whether the logged-in user may use the area.
         */
        protected abstract boolean isAllowed(User user);

        @Override
        public Optional<String> getUsername(final Http.Request request) {
            return super.getUsername(request).filter(name -> {
                final User user = User.getUser(name);
                return (user != null) && isAllowed(user);
            });
        }

        @Override
        public Result onUnauthorized(final Http.Request request) {
            // A user who is logged in but lacks the permission must not be sent to the login page
            // again: that would bring him right back here.
            if (super.getUsername(request).isPresent()) {
                return forbidden(unauthorized.render(request, messagesApi.preferred(request)));
            }
            return super.onUnauthorized(request);
        }
    }

    /**
     * Payments: open, signed and periodic payments and payment templates need the permission to
     * record payments.
     */
    public static class Payment extends Restricted {

        @Inject
        public Payment(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return PreferenceUtil.doAllowPaymentRecording(user);
        }
    }

    /**
     * Account statements (cash management): overview, bookings, balances and balance lists need
     * the permission to view account statements.
     */
    public static class CM extends Restricted {

        @Inject
        public CM(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return PreferenceUtil.doAllowViewAccountStatements(user);
        }
    }

    /**
     * Settings pages need the permission to change settings.
     */
    public static class Settings extends Restricted {

        @Inject
        public Settings(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return PreferenceUtil.doAllowSettings(user);
        }
    }

    /**
     * Distributed electronic signature (orders waiting for signatures and their history): not for
     * the local user, and only with the permission to use it.
     */
    public static class DES extends Restricted {

        @Inject
        public DES(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return !user.isLocalUser() && PreferenceUtil.doAllowVEU(user);
        }
    }

    /**
     * Banks and accounts are part of the settings: they need both the permission to change
     * settings and the one for banks and accounts.
     */
    public static class BanksAndAccounts extends Restricted {

        @Inject
        public BanksAndAccounts(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return PreferenceUtil.doAllowSettings(user) && PreferenceUtil.doAllowBanksAndAccounts(user);
        }
    }

    /**
     * Sending files and the sent files: not for the local user, who has no bank access of his
     * own, and only with the permission to send files.
     */
    public static class SendFile extends Restricted {

        @Inject
        public SendFile(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return !user.isLocalUser() && PreferenceUtil.doAllowViewSentFiles(user);
        }
    }

    /**
     * The fetched files and fetching files by hand: only with the permission to view fetched
     * files.
     */
    public static class FetchedFiles extends Restricted {

        @Inject
        public FetchedFiles(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return PreferenceUtil.doAllowViewFetchedFiles(user);
        }
    }

    /**
     * The files waiting in the send folders: only with the permission to send folder files.
     */
    public static class FolderFiles extends Restricted {

        @Inject
        public FolderFiles(final Environment environment, final MessagesApi messagesApi) {
            super(environment, messagesApi);
        }

        @Override
        protected boolean isAllowed(final User user) {
            return PreferenceUtil.doAllowFolderFiles(user);
        }
    }
}
