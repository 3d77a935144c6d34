package controllers;

import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.CmDeleter;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.KnownBanks;
import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.*;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import io.ebean.Transaction;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.inject.Inject;
import models.NewBankForm;
import models.PasswordForm;
import models.ReIniForm;
import models.WebAuthnData;
import models.banks.BankDeleteHandler;
import models.banks.UpdateBankKeysForm;
import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * The banks of the application: who may change a bank's settings, the banks whose access data are
 * known in advance, the icons shown for banks, the EBICS versions a bank can speak, and the
 * updates of the customer and subscriber data (HTD, HKD) the banks keep for their bank accesses.
 * Its actions: the bank list, creating a bank (from the licence or through the new-bank page),
 * deleting banks, locking and initialising the user's bank access again, and accepting changed
 * bank keys; the same pages of the bank details (BankDetails) run through them.
 */
@Security.Authenticated(AuthenticatorFor.BanksAndAccounts.class)
public class Banks extends Controller {

    /** Folder of the bank icons among the public assets. */
    private static final String ICON_FOLDER = "images/banks/";
    /** Icon of banks without an icon of their own. */
    private static final String DEFAULT_ICON = "bank.png";
    /** EBICS versions that banks still offer; older ones are only shown for existing banks. */
    private static final List<ProtocolVersion> SUPPORTED_VERSIONS = List.of(ProtocolVersion.H004, ProtocolVersion.H005);
    /** EBICS release of each protocol version, for the labels. */
    private static final Map<ProtocolVersion, String> EBICS_RELEASES = Map.of(
            ProtocolVersion.H002, "2.3", ProtocolVersion.H003, "2.4", ProtocolVersion.H004, "2.5", ProtocolVersion.H005, "3.0");
    /** Runs the updates of bank data in the background, two at a time. */
    private static final ExecutorService UPDATES = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "bank-data-update");
        t.setDaemon(true);
        return t;
    });

    /** An EBICS download of a worker that stores what it brings. */
    @FunctionalInterface
    private interface Download {
        boolean run(EbicsWorker worker) throws Exception;
    }

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Banks(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    static User user(Http.Request request) {
        return User.getUser(request.attrs().get(Security.USERNAME));
    }

    /** The bank if the user may change it, else null. */
    static BankSettings modifiableBank(Integer bankId, User user) {
        BankSettings bank = BankSettings.getByIdAndUser(bankId, user);
        return canUserModifyBank(user, bank) ? bank : null;
    }

    /** The list of the banks of the user's visible tenants. */
    public Result index(Http.Request request) {
        User user = user(request);
        List<BankSettings> banks = BankSettings.findBanksForTenants(user.getVisibleTenants());
        return ok(views.html.banks.banks.render(banks, user, request.flash().data(), request, messagesApi.preferred(request)));
    }

    /**
     * The new-bank page filled from the user's licence; if the licence gives no bank data, the
     * page opens empty with the reason.
     */
    public Result createBankFromLicense(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        NewBankForm bank = newBankForm(user);
        Map<String, String> flash = new HashMap<>(request.flash().data());
        try {
            bank.fillFromLicenseInfo(user);
        } catch (IOException e) {
            BLLoggerPlay.warning("No bank data in the licence of user " + user.getName() + ": " + e.getMessage());
            flash.put("error", messages.at("bank.create.fromlicense.failed", e.getMessage()));
        }
        return ok(views.html.banks.newBank.render(formFactory.form(NewBankForm.class).fill(bank), user, flash, request, messages));
    }

    /** The new-bank page, filled from a known bank if one is named. */
    public Result newBank(Http.Request request, String knownBank) {
        User user = user(request);
        NewBankForm bank = newBankForm(user);
        if (knownBank != null) {
            bank.fillFromKnownBank(knownBank);
        }
        return ok(views.html.banks.newBank.render(formFactory.form(NewBankForm.class).fill(bank), user, request.flash().data(), request, messagesApi.preferred(request)));
    }

    /** A new bank's form: the user's first tenant, the user as its bank user, INI right after. */
    private static NewBankForm newBankForm(User user) {
        NewBankForm bank = new NewBankForm();
        List<Tenant> tenants = user.getManageableTenants();
        bank.tenantId = tenants.isEmpty() ? null : tenants.getFirst().getId();
        bank.users.put(user.getId(), true);
        bank.startIni = !user.isLocalUser();
        return bank;
    }

    /**
     * Creates the bank of the new-bank page with its bank users; the EBICS version request's error
     * alone does not stop it if the user chose to ignore it. With startIni the user goes on to the
     * INI of the new bank access.
     */
    public Result create(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        Form<NewBankForm> form = formFactory.form(NewBankForm.class).bindFromRequest(request);
        if (form.value().isPresent()) {
            form = form.value().get().validate(form, user, messages);
        }
        boolean ignoreHev = form.value().map(f -> f.ignoreHevError).orElse(false);
        if (ignoreHev ? form.errors().size() > form.errors(NewBankForm.HEV_ERROR_KEY).size() : form.hasErrors()) {
            return badRequest(views.html.banks.newBank.render(form, user, new HashMap<>(), request, messages));
        }
        BankSettings bank = form.value().get().storeBank(user);
        Result next = redirect(routes.Banks.index());
        BankUser own = BankUser.findBankUser(bank, user);
        if (form.value().get().startIni && own != null && !user.isLocalUser()) {
            next = redirect(routes.UserSetup.newUserIni());
        }
        return next.flashing("success", messages.at("bank.create.done", bank.getDisplayName()));
    }

    /** The question before deleting the banks, with what each of them still holds. */
    public Result deleteQuestion(Http.Request request, String bankIds) {
        return deleteQuestionPage(request, bankIds, false, messagesApi);
    }

    static Result deleteQuestionPage(Http.Request request, String bankIds, boolean inDetails, MessagesApi messagesApi) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        List<BankSettings> banks = banks(bankIds, user);
        if (banks.isEmpty()) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        Map<BankSettings, List<String>> info = new HashMap<>();
        for (BankSettings bank : banks) {
            info.put(bank, BankDeleteHandler.prepareDeleteQuestion(List.of(bank), messages.lang().locale()));
        }
        return ok(views.html.banks.deleteBankQuestion.render(banks, info, inDetails, request.flash().data(), request, messages));
    }

    /** The banks of the comma-separated ids that the user may change. */
    private static List<BankSettings> banks(String bankIds, User user) {
        List<BankSettings> banks = new ArrayList<>();
        for (String id : bankIds == null ? new String[0] : bankIds.split(",")) {
            BankSettings bank = id.isBlank() || !id.trim().matches("\\d+") ? null : modifiableBank(Integer.valueOf(id.trim()), user);
            if (bank != null && !banks.contains(bank)) {
                banks.add(bank);
            }
        }
        return banks;
    }

    /** Deletes the banks of the question page with all their data. */
    public Result delete(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        DynamicForm form = formFactory.form().bindFromRequest(request);
        List<String> names = new ArrayList<>();
        for (BankSettings bank : banks(form.get("text"), user)) {
            deleteBank(bank, user);
            names.add(bank.getDisplayName());
        }
        if (names.isEmpty()) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        return redirect(routes.Banks.index()).flashing("success", messages.at("bank.delete.done", String.join(", ", names)));
    }

    /** Deletes the bank and what belongs to it: accounts with their statements and open payments, bank users, orders and settings. */
    public static void deleteBank(BankSettings bank, User user) {
        for (Account account : Account.findAccountsForBank(bank)) {
            CmDeleter.deleteAccount(account, user, true, ProgressMonitorDummy.getInstance());
        }
        try (Transaction t = DB.beginTransaction()) {
            List<BankUser> bankUsers = BankUser.findAllBankUsersForBank(bank);
            if (!bankUsers.isEmpty()) {
                for (Class<?> type : List.of(BankUserHtdInfo.class, AccountPermission.class, UserPermission.class,
                        ApOverwrite.class, DsOpenOrder.class, Fetch.class, Scheduler.class)) {
                    DB.find(type).where().in("bankUser", bankUsers).delete();
                }
            }
            for (Class<?> type : List.of(Scheduler.class, Send.class, DsOrderDetails.class, Notification.class, DirectoryScanner.class,
                    HacEntry.class, PtkEntry.class, OrderType.class, CmBank.class, DsBank.class, RSAPublicKey.class, BankUser.class)) {
                DB.find(type).where().eq("bank", bank).delete();
            }
            DB.delete(bank);
            t.commit();
        }
    }

    /** The page that asks for the password before locking the user's bank access. */
    public Result lockBankGet(Http.Request request, Integer bankId) {
        return lockPage(request, bankId, false, null, formFactory, messagesApi);
    }

    static Result lockPage(Http.Request request, Integer bankId, boolean inDetails, String tab, FormFactory formFactory, MessagesApi messagesApi) {
        User user = user(request);
        BankUser bankUser = BankUser.findBankUser(modifiableBank(bankId, user), user);
        if (bankUser == null) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        return ok(views.html.banks.lockBank.render(bankUser, formFactory.form(PasswordForm.class), WebAuthnData.buildForSigning(user),
                inDetails, tab, request, messagesApi.preferred(request)));
    }

    /** Locks the user's bank access at the bank (SPR) after the password; it needs a new INI then. */
    public Result lockBankPost(Http.Request request, Integer bankId) {
        return lock(request, bankId, false, null, formFactory, messagesApi);
    }

    static Result lock(Http.Request request, Integer bankId, boolean inDetails, String tab, FormFactory formFactory, MessagesApi messagesApi) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        BankUser bankUser = BankUser.findBankUser(modifiableBank(bankId, user), user);
        if (bankUser == null) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        Form<PasswordForm> form = formFactory.form(PasswordForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
        }
        if (form.hasErrors()) {
            return badRequest(views.html.banks.lockBank.render(bankUser, form, WebAuthnData.buildForSigning(user), inDetails, tab, request, messages));
        }
        try {
            if (bankUser.getState() == BankUser.UserState.READY) {
                EbicsUtil.getEbicsWorker(bankUser).lockUserWithExistingSignature();
            }
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to lock bank user " + bankUser.getId(), e);
            return redirect(routes.Banks.index()).flashing("error", messages.at("bank.lockbank.failed", views.Utils.getLocalizedMessage(e, messages)));
        }
        bankUser.setState(BankUser.UserState.LOCKED);
        bankUser.save();
        return redirect(routes.Banks.index()).flashing("success", messages.at("bank.lockbank.done", bankUser.getBank().getDisplayName()));
    }

    /** The page of a new INI of the user's bank access. */
    public Result reIniGet(Http.Request request, Integer bankId) {
        return reIniPage(request, bankId, false, null, formFactory, messagesApi);
    }

    static Result reIniPage(Http.Request request, Integer bankId, boolean inDetails, String tab, FormFactory formFactory, MessagesApi messagesApi) {
        User user = user(request);
        BankUser bankUser = BankUser.findBankUser(modifiableBank(bankId, user), user);
        if (bankUser == null) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        ReIniForm ini = new ReIniForm();
        ini.userId = bankUser.getDefaultUser();
        return ok(views.html.banks.reIni.render(bankUser.getBank(), formFactory.form(ReIniForm.class).fill(ini), WebAuthnData.build(user),
                inDetails, tab, request, messagesApi.preferred(request)));
    }

    /** Initialises the user's bank access again with new keys (INI, HIA, INI letter, HPB). */
    public Result reIniPost(Http.Request request, Integer bankId) {
        return reIni(request, bankId, false, null, formFactory, messagesApi);
    }

    static Result reIni(Http.Request request, Integer bankId, boolean inDetails, String tab, FormFactory formFactory, MessagesApi messagesApi) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        BankUser bankUser = BankUser.findBankUser(modifiableBank(bankId, user), user);
        if (bankUser == null) {
            return redirect(routes.Banks.index()).flashing("error", "bank.error.noSuchBank");
        }
        Form<ReIniForm> form = formFactory.form(ReIniForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().checkPassword(form, user, PasswordForm.PasswordType.EBICS_PASSWORD, messages.lang().locale());
        }
        if (form.hasErrors()) {
            return badRequest(views.html.banks.reIni.render(bankUser.getBank(), form, WebAuthnData.build(user), inDetails, tab, request, messages));
        }
        ReIniForm ini = form.get();
        bankUser.setDefaultUser(ini.userId.trim());
        bankUser.setSignatureVersion(ini.signatureVersion.getValue());
        bankUser.setWithCerts(bankUser.getBank().isFrenchBank()
                || de.businesslogics.banking.api.BankUtils.isProtocolH005OrNewer(bankUser.getBank().getProtocolVersion()));
        return UserSetup.initialize(List.of(bankUser), ini.decryptWithFallback("password"), ini.sigKeyLength, ini.authKeyLength,
                ini.encKeyLength, inDetails, tab, formFactory, request, messages);
    }

    /**
     * Accepts the bank keys whose hashes differed from the expected ones: they become the expected
     * hashes, and the user's bank accesses at these banks fetch the keys again (HPB) and get ready.
     */
    public Result updateBankKeys(Http.Request request, String bankIds) {
        return acceptBankKeys(request, bankIds, false, null, formFactory, messagesApi);
    }

    static Result acceptBankKeys(Http.Request request, String bankIds, boolean inDetails, String tab, FormFactory formFactory, MessagesApi messagesApi) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        UpdateBankKeysForm keys = formFactory.form(UpdateBankKeysForm.class).bindFromRequest(request).get();
        List<BankUser> bankUsers = new ArrayList<>();
        AdminLogger logger = new AdminLogger(BLLoggerAdmin.getLogger());
        for (BankSettings bank : banks(bankIds, user)) {
            Optional.ofNullable(keys.eFound.get(bank.getBankId())).ifPresent(bank::setExpectedDigestE002);
            Optional.ofNullable(keys.xFound.get(bank.getBankId())).ifPresent(bank::setExpectedDigestX002);
            bank.save();
            logger.logBankDigestModified(user, "E002", bank, bank.getExpectedDigestE002());
            logger.logBankDigestModified(user, "X002", bank, bank.getExpectedDigestX002());
            BankUser bankUser = BankUser.findBankUser(bank, user);
            if (bankUser != null && bankUser.getState() == BankUser.UserState.CREATED && bankUser.getDefaultUser() != null) {
                bankUsers.add(bankUser);
            }
        }
        return UserSetup.fetchBankKeys(bankUsers, inDetails, tab, formFactory, request, messages);
    }

    /**
     * A user may change a bank if the user may work with banks and accounts and the bank belongs
     * to one of the user's visible tenants (for admins, any tenant).
     */
    public static boolean canUserModifyBank(User user, BankSettings bank) {
        if (user == null || bank == null || !PreferenceUtil.doAllowBanksAndAccounts(user)) {
            return false;
        }
        return user.getVisibleTenants().contains(bank.getTenant());
    }

    /** The banks whose EBICS access data are known, for creating a bank from them. */
    public static List<KnownBanks.KnownBank> getKnownBanks() {
        return KnownBanks.getKnownBanks();
    }

    /** The icon of banks without an icon of their own. */
    public static String defaultIcon() {
        return DEFAULT_ICON;
    }

    /**
     * The icon to show for a stored icon name: the default icon if there is none. A name that is
     * no plain file name (with a path in it) is not taken either.
     */
    public static String getIcon(String icon) {
        if (icon == null || icon.isBlank() || icon.contains("/") || icon.contains("\\")) {
            return defaultIcon();
        }
        return icon.trim();
    }

    /** The icon to show for the bank, or null without a bank. */
    public static String getBankIcon(BankSettings bank) {
        return bank == null ? null : getIcon(bank.getIcon());
    }

    /** Sets the icon chosen for the bank; the default icon is not stored, so the bank follows it. */
    public static void setBankIcon(BankSettings bank, String icon) {
        String chosen = getIcon(icon);
        bank.setIcon(chosen.equals(defaultIcon()) ? null : chosen);
    }

    /** The icons a bank may be given: the default icon, then those of the known banks. */
    public static List<String> icons() {
        List<String> icons = new ArrayList<>();
        icons.add(defaultIcon());
        for (KnownBanks.KnownBank bank : getKnownBanks()) {
            String icon = getIcon(bank.icon());
            if (!icons.contains(icon)) {
                icons.add(icon);
            }
        }
        return icons;
    }

    /** The address of the icon's image, for the src of an img element. */
    public static String getB64BankIcon(String icon) {
        return routes.Assets.versioned(new controllers.Assets.Asset(ICON_FOLDER + getIcon(icon))).url();
    }

    /**
     * The EBICS protocol versions, oldest first: the version (e.g. "H005") mapped to its label,
     * e.g. "EBICS 3.0 (H005)".
     *
     * @param onlySupported only the versions banks still offer
     */
    public static Map<String, String> protocolVersionsMap(boolean onlySupported) {
        Map<String, String> result = new LinkedHashMap<>();
        for (ProtocolVersion version : ProtocolVersion.values()) {
            if (onlySupported && !SUPPORTED_VERSIONS.contains(version)) {
                continue;
            }
            result.put(version.getValue(), "EBICS " + EBICS_RELEASES.get(version) + " (" + version.getValue() + ")");
        }
        return result;
    }

    /**
     * Updates the customer and subscriber data (HTD) of all bank accesses of the user that are
     * ready, in the background, if the user wants them refreshed at login.
     */
    public static void updateHTD(User user) {
        if (user == null || !new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.REFRESH_HTD)) {
            return;
        }
        for (BankUser bankUser : BankUser.findActiveBanksConnection(user)) {
            updateHTD(bankUser, null);
        }
    }

    /**
     * Downloads the customer and subscriber data (HTD) of the bank access in the background and
     * stores it (permissions, accounts, the subscriber's name).
     *
     * @param onError gets the failure, if any; null if failures are only logged
     * @return true when done if stored data changed, false if nothing changed or the update failed
     */
    public static Future<Boolean> updateHTD(BankUser bankUser, Consumer<Exception> onError) {
        return UPDATES.submit(() -> update(bankUser, "HTD", EbicsWorker::downloadHTD, onError));
    }

    /**
     * Downloads the customer data with all subscribers of the customer (HKD) of the bank access in
     * the background and stores it.
     *
     * @param onError gets the failure, if any; null if failures are only logged
     * @return true when done if stored data changed, false if nothing changed or the update failed
     */
    public static Future<Boolean> updateHKD(BankUser bankUser, Consumer<Exception> onError) {
        return UPDATES.submit(() -> update(bankUser, "HKD", EbicsWorker::downloadHKD, onError));
    }

    private static boolean update(BankUser bankUser, String orderType, Download download, Consumer<Exception> onError) {
        try {
            return download.run(EbicsUtil.getEbicsWorker(bankUser));
        } catch (Exception e) {
            BLLoggerPlay.warning("Failed to update the " + orderType + " data of bank user " + (bankUser == null ? null : bankUser.getId()) + ".", e);
            if (onError != null) {
                onError.accept(e);
            }
            return false;
        }
    }
}
