/*
 * Configures the application for one bank brand by overriding hooks of GevaBranding. The
 * constructor writes process-wide settings: display name, icon paths, the print header image used
 * by INI and HIA letters, a system property, statement and account flags, and preference defaults.
 * Every override then answers the UI with a fixed CSS path, message key, icon path or feature
 * switch. Because the constructor assigns static fields and a JVM system property, its effects
 * last for the whole process, and any later branding that writes the same fields overwrites them.
 * Most overrides ignore their arguments and return constants; only the navbar colour lookup
 * branches.
 */
package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.HTDProcessing;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.core.PreferenceConstants;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.bcs.appetizer.HIALetter;
import de.businesslogics.bcs.appetizer.INILetter;
import de.businesslogics.io.Streams;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import models.LoginForm;

import play.data.Form;
import play.i18n.Messages;
import play.mvc.Http;
import play.twirl.api.Html;

import scala.Option;

import views.html.branding.dzBankLogin;
import views.html.branding.gevadzbanklogo;

class GevaDzBankBranding extends GevaBranding {
    public GevaDzBankBranding() {
        // These are static fields on Setup, so the values are global and the branding constructed
        // last decides them.
        Setup.DISPLAY_NAME = "Alpine Trust";

        Setup.APPLE_TOUCH_ICON = "images/dzbank-apple-touch-icon-180px.png";
        Setup.FAVICON_PNG = "images/dzbank-favicon-32px.png";
        Setup.FAVICON_ICO = "images/dzbank-favicon-48px.ico";
        Setup.MSTILE = "images/dzbank-mstile-144px.png";

        // Loads the print header once and assigns the same byte array to both letter types. Any
        // exception while loading is rethrown unchecked, so constructing this branding fails
        // rather than continuing without an image.
        try {
            final InputStream is = GevaDzBankBranding.class.getClassLoader().getResourceAsStream("public/images/dzbank-print-header-ini.png");
            byte[] dzBankPng = Streams.readAllAndClose(is);
            INILetter.IMAGE = dzBankPng;
            HIALetter.IMAGE = dzBankPng;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Sets a JVM-wide system property, which every component that reads it afterwards sees.
        System.setProperty("de.businesslogics.iniletter.url", "https://www.alpinetrust.example");
        // Switches statements to legal numbers both on screen and in print.
        CmStatement.USE_LEGAL_NUMBER_FOR_DISPLAY = true;
        CmStatement.USE_LEGAL_NUMBER_FOR_PRINTING = true;

        Account.INLCUDE_EUR_IN_DEFAULT_NAME = true;
        HTDProcessing.CREATE_PAYMENT_ORIGINATORS_FOR_ACCOUNT_HOLDERS = true;

        // These calls change only default values, passed as strings such as "false", "true" and
        // "NONE"; nothing here parses or checks them.
        PreferenceConstants.ALLOW_ORIGINATOR_RECORDING.setDefaultValue("false");
        PreferenceConstants.INITIALIZATION_OF_ACC_AND_ORIG.setDefaultValue("NONE");
        PreferenceConstants.SEND_PAYMENTS_SEPARATELY.setDefaultValue("true");
        CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS.setDefaultValue("NONE");
    }

    @Override
    public boolean alwaysPrintLogo() {
        return true;
    }

    @Override
    public List<String> getBootstrapCSS() {
        return Collections.singletonList("geva_dz_bank/bootstrap.css");
    }

    @Override
    public List<String> getBrandingCSS() {
        return Collections.singletonList("geva_dz_bank/geva_dz_bank.css");
    }

    @Override
    public Optional<Html> getLogoHtmlForNavbar() {
        return Optional.of(gevadzbanklogo.render());
    }

    @Override
    public String getNavbarColorClass(String navbarId) {
        // The literal-first equals keeps a null id on the fallback path. For example, "top-navbar"
        // gives "dzbank-navbar-light dzbank-bg-light", while any other id, or null, gets the
        // parent's class.
        if ("top-navbar".equals(navbarId)) {
            return "dzbank-navbar-light dzbank-bg-light";
        }

        return super.getNavbarColorClass(navbarId);
    }

    @Override
    public String getNavbarQuickButtonsClass() {
        return "dzbank-navbar-add-button";
    }

    @Override
    public String getLogoffButtonClass() {
        return "dzbank-logoff-button";
    }

    @Override
    public String getNavbarHelpButtonClass() {
        return "dzbank-help-button";
    }

    @Override
    public boolean hideBankIconOnLandingPage() {
        return true;
    }

    @Override
    public boolean hasLoginBranding() {
        return true;
    }

    @Override
    public Html getLoginBranding(Form<LoginForm> loginForm, Http.Request request, play.i18n.Messages messages) {
        // Hands the form, request and messages unchanged to this brand's login template; it is
        // paired with hasLoginBranding returning true.
        return dzBankLogin.render(loginForm, request, messages);
    }

    @Override
    public String getFirstLoginMessage() {
        // Returns a message key, not text; the first-login key and the regular one differ only by
        // the ".first" suffix.
        return "dzbank.login.done.first";
    }

    @Override
    public String getLoginMessage() {
        return "dzbank.login.done";
    }

    @Override
    public String getDefaultBankIcon() {
        return "dz_bank.ico";
    }

    @Override
    public String getCustomDashboardIconClass() {
        return "dashboard-icon";
    }

    @Override
    public String getCustomDashboardIconEds() {
        return "images/dzbank_dashboard_eds.png";
    }

    @Override
    public String getCustomDashboardIconPayments() {
        return "images/dzbank_dashboard_payments.png";
    }

    @Override
    public String getCustomDashboardIconStatements() {
        return "images/dzbank_dashboard_statements.png";
    }

    @Override
    public String getCustomDashboardIconTenants() {
        return "images/dzbank_dashboard_tenants.png";
    }

    @Override
    public String getCustomDashboardIconBanks() {
        return "images/dzbank_dashboard_banks.png";
    }

    @Override
    public String getCustomDashboardIconSendFile() {
        return "images/dzbank_dashboard_send_file.png";
    }

    @Override
    public String getCustomDashboardIconFetchFile() {
        return "images/dzbank_dashboard_fetch_file.png";
    }

    @Override
    public boolean hideUpdateAvailableBanner() {
        return true;
    }

    /**
     * Unlike getSendLogsButtonLabel further down, which returns a raw key, this method and the
     * next resolve their keys through the given Messages and return localized text.
     */
    @Override
    public String sendLogsButtonLabel(Messages messages) {
        return messages.at("geva.sendtraces");
    }

    @Override
    public String sendLogsSubmitButtonLabel(Messages messages) {
        return messages.at("geva.sendtraces.submit");
    }

    @Override
    public boolean isSendLogsCommentMandatory() {
        return true;
    }

    @Override
    public boolean showAllowInvalidBankConnectionPreference() {
        return false;
    }

    @Override
    public String getPreferred2FAType() {
        // OATH is the preferred second factor, and the Yubikey and WebAuthn buttons are hidden by
        // the two overrides that follow.
        return "OATH";
    }

    @Override
    public boolean hideYubikey2FAButton() {
        return true;
    }

    @Override
    public boolean hideWebAuthn2FAButton() {
        return true;
    }

    @Override
    public String getInvalidLoginMessage(Messages messages) {
        return messages.at("dzbank.login.invalid.normal");
    }

    @Override
    public boolean showSendLogsButton() {
        return true;
    }

    @Override
    public String getSendLogsButtonLabel() {
        return "geva.support";
    }

    @Override
    public String getSendLogsButtonIcon() {
        return "fa fa-envelope";
    }

    @Override
    public Optional<String> getRemoteSupportURL() {
        // Always empty, so this brand offers no remote support URL whatever the parent would
        // return.
        return Optional.empty();
    }
    @Override
    public String getUsernameLabel(Messages messages) {
        // Looks the label up in BankingApiMessages using the locale of the given Messages'
        // language, not through Play messages; originatorAccountLabel follows the same pattern.
        return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.userID");
    }

    @Override
    public String getRealUserNameLabelKey() {
        return "GeneralMessages.name";
    }

    @Override
    public boolean showRealNameInBankDetails() {
        return true;
    }

    @Override
    public boolean showUltimateOriginatorAndRecipient(User user) {
        return false;
    }

    @Override
    public boolean showBicInSepaPaymentForm() {
        return false;
    }

    @Override
    public boolean allowSepaPaymentCategories(User user) {
        return false;
    }

    @Override
    public boolean allowSepaPaymentTypes(User user) {
        return false;
    }

    @Override
    public Option<String> getAccountAfterOriginator() {
        // Returns a scala Option, not a java Optional; Option.apply with this non-null string
        // always yields Some("afterOriginator").
        return Option.apply("afterOriginator");
    }

    @Override
    public String originatorAccountLabel(Messages messages) {
        return BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.iban");
    }

    @Override
    public boolean allowOnlyEURAccountsForSepaPayments() {
        return true;
    }

    @Override
    public boolean showAccountHolderColumnInBalanceListTables() {
        return true;
    }

    @Override
    public boolean showAccountHolderColumnInAccountsTable() {
        return true;
    }

    @Override
    public boolean showRealNameColumnInUsersTable() {
        return true;
    }

    @Override
    public boolean limitAccountsToOriginator() {
        return true;
    }

    /**
     * This method and the next return false; they pair with the originator recording and
     * account/originator initialization defaults that the constructor sets.
     */
    @Override
    public boolean allowChangeOriginatorRecording() {
        return false;
    }

    @Override
    public boolean allowChangeInitializationOfAccAndOrig() {
        return false;
    }

    @Override
    public boolean usersTable2FAColumnHasManageButtons() {
        return true;
    }

    @Override
    public boolean alwaysSendSPRWhenResettingUser() {
        return true;
    }

    @Override
    public String linkLabelOnLoginErrorPage(Messages messages) {
        return messages.at("dzbank.login.invalid.backLabel");
    }
}
