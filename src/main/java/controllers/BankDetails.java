package controllers;

import javax.inject.Inject;
import play.data.FormFactory;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * The details of a bank: the states a user can have at a bank, as shown and changed in the bank's
 * user list, and the pages of the bank details that lock the user's bank access, initialise it
 * again and accept changed bank keys; they work as those of the bank list (Banks), keeping the
 * open tab.
 */
@Security.Authenticated(AuthenticatorFor.BanksAndAccounts.class)
public class BankDetails extends Controller {

    /** The state of a user at a bank. */
    public enum USER_ACTIVATION_OPTION {
        /** The user has an active bank access. */
        ACTIVATED,
        /** The user has a bank access that is switched off. */
        DEACTIVATED,
        /** The user has no bank access. */
        REMOVED
    }

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public BankDetails(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    public Result lockBankGet(Http.Request request, Integer bankId, String tab) {
        return Banks.lockPage(request, bankId, true, tab, formFactory, messagesApi);
    }

    public Result lockBankPost(Http.Request request, Integer bankId, String tab) {
        return Banks.lock(request, bankId, true, tab, formFactory, messagesApi);
    }

    public Result reIniGet(Http.Request request, Integer bankId, String tab) {
        return Banks.reIniPage(request, bankId, true, tab, formFactory, messagesApi);
    }

    public Result reIniPost(Http.Request request, Integer bankId, String tab) {
        return Banks.reIni(request, bankId, true, tab, formFactory, messagesApi);
    }

    public Result updateBankKeys(Http.Request request, Integer bankId, String tab) {
        return Banks.acceptBankKeys(request, String.valueOf(bankId), true, tab, formFactory, messagesApi);
    }
}
