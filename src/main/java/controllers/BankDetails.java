package controllers;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.inject.Inject;
import models.BankDetailsForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * The details of a bank: its settings (BankDetailsForm) shown under their tabs, changed and saved;
 * the states a user can have at a bank, as shown and changed in the bank's user list, and the
 * pages of the bank details that lock the user's bank access, initialise it again and accept
 * changed bank keys; they work as those of the bank list (Banks), keeping the open tab.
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

    /** The bank's details, read-only, with the tab opened (the bank tab when none is named). */
    public Result index(Http.Request request, Integer bankId, String tab) {
        return details(request, bankId, tab, false);
    }

    /** The bank's details to change, posting to save. */
    public Result indexEditMode(Http.Request request, Integer bankId, String tab) {
        return details(request, bankId, tab, true);
    }

    private Result details(Http.Request request, Integer bankId, String tab, boolean edit) {
        User user = Banks.user(request);
        BankSettings bank = BankSettings.getByIdAndUser(bankId, user);
        if (bank == null) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        Form<BankDetailsForm> form = formFactory.form(BankDetailsForm.class).fill(BankDetailsForm.fillForm(bank, user));
        return ok(views.html.banks.bankDetails.render(bank, form, user, edit, tab, request.flash().data(), request, messagesApi.preferred(request)));
    }

    /**
     * Stores the changed details with the logged-in user's bank user at the bank; a mistake shows
     * the edit page again with its fields marked, and nothing is stored.
     */
    public Result save(Http.Request request, Integer bankId, String tab) {
        Messages messages = messagesApi.preferred(request);
        User user = Banks.user(request);
        BankSettings bank = Banks.modifiableBank(bankId, user);
        if (bank == null) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        // an empty field reaches the form as null, as fillForm gives it
        Map<String, String> data = new HashMap<>(formFactory.form().bindFromRequest(request).rawData());
        data.values().removeIf(String::isEmpty);
        Form<BankDetailsForm> form = formFactory.form(BankDetailsForm.class).bind(messages.lang(), request.attrs(), data);
        List<ValidationError> errors = form.hasErrors() ? null : form.get().validate(messages);
        for (ValidationError error : errors == null ? List.<ValidationError>of() : errors) {
            form = form.withError(error);
        }
        if (form.hasErrors()) {
            return badRequest(views.html.banks.bankDetails.render(bank, form, user, true, tab, Map.of(), request, messages));
        }
        form.get().saveForm(user, bank, BankUser.findBankUser(bank, user));
        return redirect(routes.BankDetails.index(bankId, tab)).flashing("success", messages.at("bankdetails.saved", bank.getDisplayName()));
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
