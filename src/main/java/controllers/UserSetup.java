package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;
import de.businesslogics.banking.api.AbstractLicenseHandler;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.LoginSession;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.ebics.schema.response.EbicsException;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.inject.Inject;
import models.ChangePasswordForm;
import models.NewUserIniForm;
import models.PasswordForm;
import models.UserSelectImportForm;
import models.WebAuthnData;
import models.banks.UpdateBankKeysForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * The first setup of a new user: where the setup goes on once the user's first second-factor key
 * has been added, the password change a new user or the password rules require, the import of a
 * user's master data, and the first INI of the user's bank accesses.
 */
public class UserSetup extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public UserSetup(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /**
     * The next step of a new user's setup: local users have no bank access of their own and go to
     * the main page; others go on to create their bank from the licence and initialise their bank
     * access there.
     */
    public static Call firstIniRoute(User user) {
        if (user == null || user.isLocalUser()) {
            return routes.Application.index();
        }
        return routes.Banks.createBankFromLicense();
    }

    /**
     * The user of a setup page: the pages are reached before the login is complete (the
     * authenticator sends users here who still have to change their password or import their
     * data), so the user comes from the login session, whose licence must pass; a request that
     * carries the checked user name has passed already.
     */
    private User setupUser(Http.Request request) {
        Optional<String> name = request.attrs().getOptional(Security.USERNAME);
        if (name.isPresent()) {
            return User.getUser(name.get());
        }
        long id = Long.parseLong(request.session().get("id").orElse("0"));
        User user = id > 0 && Authenticator.checkLoginSession(id) ? DB.find(LoginSession.class, id).getUser() : null;
        if (user == null || LicenseHandler.getInstance().checkLicense(user) != AbstractLicenseHandler.LicenseCheckResult.OK) {
            return null;
        }
        return user;
    }

    /** The setup of a new user (or one whose password was reset): the first password change. */
    public Result newUserSetup(Http.Request request) {
        return changePasswordPage(request, true);
    }

    /** The password change that the password rules require. */
    public Result changePasswordPage(Http.Request request) {
        return changePasswordPage(request, false);
    }

    private Result changePasswordPage(Http.Request request, boolean firstChange) {
        if (setupUser(request) == null) {
            return redirect(routes.Logins.index());
        }
        return ok(views.html.login.changeFirstPassword.render(formFactory.form(ChangePasswordForm.class), firstChange, request,
                messagesApi.preferred(request)));
    }

    /**
     * Changes the password of a user who has to: the current one (the login's second factor was
     * asked at the login already), the new one twice. After a first change the new user's setup
     * goes on; otherwise the main page follows.
     */
    public Result changePassword(Http.Request request, boolean firstChange) {
        Messages messages = messagesApi.preferred(request);
        User user = setupUser(request);
        if (user == null) {
            return redirect(routes.Logins.index());
        }
        Form<ChangePasswordForm> form = formFactory.form(ChangePasswordForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, user, false, messages.lang().toLocale());
        }
        if (form.hasErrors()) {
            return badRequest(views.html.login.changeFirstPassword.render(form, firstChange, request, messages));
        }
        if (!form.get().update(user)) {
            return redirect(firstChange ? routes.UserSetup.newUserSetup() : routes.UserSetup.changePasswordPage())
                    .flashing("error", messages.at("preferences.changepassword.failed"));
        }
        return redirect(firstChange ? firstIniRoute(user) : routes.Application.index())
                .flashing("success", messages.at("preferences.changepassword.done"));
    }

    /** The page for importing the user's master data with the sync number and import password. */
    public Result selectImport(Http.Request request) {
        User user = setupUser(request);
        if (user == null) {
            return redirect(routes.Logins.index());
        }
        return ok(views.html.login.selectImport.render(formFactory.form(UserSelectImportForm.class), user, request.flash().data(),
                request, messagesApi.preferred(request)));
    }

    /** Imports the user's master data (keys and banks) from the licence server. */
    public Result selectImportForm(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User user = setupUser(request);
        if (user == null) {
            return redirect(routes.Logins.index());
        }
        Form<UserSelectImportForm> form = formFactory.form(UserSelectImportForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, user, messages);
        }
        if (form.hasErrors()) {
            return badRequest(views.html.login.selectImport.render(form, user, new HashMap<>(), request, messages));
        }
        try {
            form.get().runImport(user);
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to import the master data of user " + user.getName(), e);
            return badRequest(views.html.login.selectImport.render(form, user,
                    Map.of("error", messages.at("userSetup.import.failed", views.Utils.getLocalizedMessage(e, messages))), request, messages));
        }
        return redirect(routes.Application.index()).flashing("success", messages.at("userSetup.import.done"));
    }

    /** The bank accesses of the user that wait for their first INI: created without keys yet, or in use without INI. */
    private static List<BankUser> waitingForIni(User user) {
        List<BankUser> result = new ArrayList<>();
        for (BankUser bankUser : BankUser.findActiveBanksForUser(user)) {
            if ((bankUser.getState() == BankUser.UserState.CREATED && bankUser.getAuthKey() == null)
                    || bankUser.getState() == BankUser.UserState.USED_NO_INI) {
                result.add(bankUser);
            }
        }
        return result;
    }

    /** The first INI of the user's bank accesses that wait for it. */
    @Security.Authenticated(Authenticator.class)
    public Result newUserIni(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        List<BankUser> bankUsers = waitingForIni(user);
        if (bankUsers.isEmpty()) {
            return redirect(routes.Banks.index());
        }
        NewUserIniForm ini = new NewUserIniForm();
        for (BankUser bankUser : bankUsers) {
            ini.userId.put(bankUser.getId(), bankUser.getDefaultUser());
        }
        return ok(views.html.banks.newUserIni.render(bankUsers, formFactory.form(NewUserIniForm.class).fill(ini), WebAuthnData.build(user),
                request.flash().data(), request, messagesApi.preferred(request)));
    }

    /** Initialises the bank accesses of the INI page: keys, INI and HIA, INI letter, bank keys (HPB). */
    @Security.Authenticated(Authenticator.class)
    public Result doNewUserIni(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        List<BankUser> bankUsers = waitingForIni(user);
        Form<NewUserIniForm> form = formFactory.form(NewUserIniForm.class).bindFromRequest(request);
        for (BankUser bankUser : bankUsers) {
            String userId = form.value().map(f -> f.userId.get(bankUser.getId())).orElse(null);
            if (userId == null || userId.isBlank()) {
                form = form.withError("userId[" + bankUser.getId() + "]", "error.required");
            }
        }
        if (!form.hasErrors()) {
            form = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
        }
        if (form.hasErrors() || bankUsers.isEmpty()) {
            return badRequest(views.html.banks.newUserIni.render(bankUsers, form, WebAuthnData.build(user), null, request, messages));
        }
        NewUserIniForm ini = form.get();
        for (BankUser bankUser : bankUsers) {
            BankUser values = ini.createTemporaryBankUser(bankUser);
            bankUser.setDefaultUser(values.getDefaultUser());
            bankUser.setSignatureVersion(values.getSignatureVersion());
            bankUser.setWithCerts(values.isWithCerts());
        }
        return initialize(bankUsers, ini.decryptWithFallback("password"), ini.sigKeyLength, ini.authKeyLength, ini.encKeyLength,
                false, null, formFactory, request, messages);
    }

    /**
     * The INI of bank accesses: new keys of the given lengths (the signature key protected by the
     * password), INI and HIA sent, the INI letter made; then the bank's keys are fetched.
     */
    static Result initialize(List<BankUser> bankUsers, char[] password, int sigKeyLength, int authKeyLength, int encKeyLength,
                             boolean inDetails, String tab, FormFactory formFactory, Http.Request request, Messages messages) {
        for (BankUser bankUser : bankUsers) {
            try {
                File keyDirectory = Util.getKeyDirectory(bankUser.getUser());
                Files.createDirectories(keyDirectory.toPath());
                EbicsWorker worker = new EbicsWorker(bankUser, keyDirectory);
                bankUser.setSigKeyLength(sigKeyLength);
                bankUser.setAuthKeyLength(authKeyLength);
                bankUser.setEncrKeyLength(encKeyLength);
                worker.createUserKeys(password, sigKeyLength, authKeyLength, encKeyLength);
                worker.sendINI();
                worker.sendHIA();
                bankUser.setIniLetter(worker.createINILetter());
                bankUser.setState(BankUser.UserState.CREATED);
                bankUser.save();
            } catch (Exception e) {
                BLLoggerPlay.error("Failed to initialise bank user " + bankUser.getId(), e);
                return redirect(routes.Banks.index()).flashing("error",
                        messages.at("ini.error", bankUser.getBank().getDisplayName(), views.Utils.getLocalizedMessage(e, messages)));
            }
        }
        return fetchBankKeys(bankUsers, inDetails, tab, formFactory, request, messages);
    }

    /**
     * Fetches the bank's keys (HPB) for the bank accesses; those whose keys have the expected hashes
     * (or whose bank expects none yet, which then keeps these) get ready. If a bank's keys differ
     * from the expected ones, the page asks to accept them.
     */
    static Result fetchBankKeys(List<BankUser> bankUsers, boolean inDetails, String tab, FormFactory formFactory,
                                Http.Request request, Messages messages) {
        UpdateBankKeysForm changed = new UpdateBankKeysForm();
        List<BankSettings> changedBanks = new ArrayList<>();
        List<String> ready = new ArrayList<>();
        for (BankUser bankUser : bankUsers) {
            BankSettings bank = bankUser.getBank();
            List<EbicsWorker.BankKey> keys;
            try {
                keys = new EbicsWorker(bankUser, Util.getKeyDirectory(bankUser.getUser())).downloadHPB();
            } catch (Exception e) {
                BLLoggerPlay.warning("Failed to fetch the bank keys of bank user " + bankUser.getId() + ": " + e.getMessage());
                return redirect(routes.Banks.index()).flashing("error", messages.at("ini.hpb.failed", bank.getDisplayName(),
                        e instanceof EbicsException ? e.getMessage() : views.Utils.getLocalizedMessage(e, messages)));
            }
            boolean matches = true;
            for (EbicsWorker.BankKey key : keys) {
                boolean encryption = "E002".equals(key.version());
                String expected = encryption ? bank.getExpectedDigestE002() : bank.getExpectedDigestX002();
                if (expected == null || expected.isBlank()) {
                    if (encryption) {
                        bank.setExpectedDigestE002(key.hash());
                    } else {
                        bank.setExpectedDigestX002(key.hash());
                    }
                } else if (!expected.equalsIgnoreCase(key.hash())) {
                    matches = false;
                }
                (encryption ? changed.eVersion : changed.xVersion).put(bank.getBankId(), key.version());
                (encryption ? changed.eFound : changed.xFound).put(bank.getBankId(), key.hash());
                (encryption ? changed.eExpected : changed.xExpected).put(bank.getBankId(), expected);
            }
            bank.save();
            if (matches) {
                bankUser.setState(BankUser.UserState.READY);
                bankUser.save();
                ready.add(bank.getDisplayName());
            } else {
                changedBanks.add(bank);
            }
        }
        if (!changedBanks.isEmpty()) {
            String ids = String.join(",", changedBanks.stream().map(b -> b.getBankId().toString()).toList());
            Map<String, String> flash = new HashMap<>();
            if (!ready.isEmpty()) {
                flash.put("success", messages.at("ini.done", String.join(", ", ready)));
            }
            return ok(views.html.banks.updateBankKeys.render(changedBanks, ids, formFactory.form(UpdateBankKeysForm.class).fill(changed),
                    inDetails, flash, tab, request, messages));
        }
        return redirect(routes.Banks.index()).flashing("success", messages.at("ini.done", String.join(", ", ready)));
    }
}
