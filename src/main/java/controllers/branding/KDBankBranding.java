/*
 * Configures a bank brand with a fixed EBICS connection. The constructor sets global display and
 * icon settings, the letter print header, a global switch that hides Austrian payment types, the
 * remote support URL and a system property. fillBankData copies the constant server URL, host id,
 * name and icon into a BankSettings record with protocol H005. The remaining overrides return CSS
 * paths, templates, message keys or resolved labels and feature switches; excludedPaymentTypes and
 * getEditRecipientTitle add brand-specific cases before deferring to the parent.
 */
package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.bcs.appetizer.HIALetter;
import de.businesslogics.bcs.appetizer.INILetter;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.io.Streams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import models.payments.PaymentUtils;

import play.i18n.Messages;
import play.twirl.api.Html;

import views.html.branding.kdbanklogo;
import views.html.branding.kdbankmasthead;

public class KDBankBranding extends Branding {
    /**
     * These connection constants are final and nothing in this class can change them at run time,
     * unlike brandings that expose a server URL setter.
     */
    private static final String URL = "https://ebics.provider.example/ebicsweb/ebicsweb";
    private static final String HOSTID = "MULTIVIA";
    private static final String NAME = "Meadow Credit";
    private static final String BANKICON = "kdbank.ico";
    private static final String CONTACT_TARGET = "https://www.meadowcredit.example/online-help";
    private static final String REMOTE_SUPPORT_TARGET = "https://remote-support.example/";

    public KDBankBranding() {
        // The application display name set here differs from NAME, which is used only for bank
        // records.
        Setup.DISPLAY_NAME = "Meadow Online";

        Setup.APPLE_TOUCH_ICON = "images/kdbank-apple-touch-icon-180px.png";
        Setup.FAVICON_PNG = "images/kdbank-favicon-32px.png";
        Setup.FAVICON_ICO = "images/kdbank-favicon-48px.ico";
        Setup.MSTILE = "images/kdbank-mstile-144px.png";

        // The same byte array serves both letter types; any exception while loading is rethrown
        // unchecked and constructing this branding fails.
        try {
            final InputStream is = KDBankBranding.class.getClassLoader().getResourceAsStream("public/images/kdbank-print-header.png");
            byte[] kdBankPng = Streams.readAllAndClose(is);
            INILetter.IMAGE = kdBankPng;
            HIALetter.IMAGE = kdBankPng;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Hides Austrian payment types through a global PaymentUtils flag, in addition to listing
        // them in excludedPaymentTypes.
        PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES = false;

        // The remote support target is set globally here and is also returned by
        // getDefaultRemoteSupportURL, so both paths give the same value.
        Setup.REMOTESUPPORT_URL = REMOTE_SUPPORT_TARGET;

        System.setProperty("de.businesslogics.iniletter.url", "https://www.meadowcredit.example/online-help");
    }

    @Override
    public boolean alwaysPrintLogo() {
        return true;
    }

    @Override
    public List<String> getBootstrapCSS() {
        return Collections.singletonList("kdbank/bootstrap.css");
    }

    @Override
    public List<String> getBrandingCSS() {
        return Collections.singletonList("kdbank/kd_bank.css");
    }

    @Override
    public Optional<Html> getLogoHtmlForNavbar() {
        return Optional.of(kdbanklogo.render());
    }

    @Override
    public String getNavbarColorClass(String navbarId) {
        // Only "top-navbar" gets "kdbank-navbar"; any other id, and null thanks to the
        // literal-first equals, falls back to the parent.
        if ("top-navbar".equals(navbarId)) {
            return "kdbank-navbar";
        }

        return super.getNavbarColorClass(navbarId);
    }

    @Override
    public String getLogoffButtonClass() {
        return "btn-secondary";
    }

    @Override
    public String getFirstLoginMessage() {
        return "kdbank.login.done.first";
    }

    @Override
    public String getLoginMessage() {
        return "kdbank.login.done";
    }

    @Override
    public boolean hideUpdateAvailableBanner() {
        return true;
    }

    @Override
    public boolean hideSendDirectories() {
        return true;
    }

    @Override
    public boolean doTenantsWithBank() {
        return true;
    }

    @Override
    public boolean showUserTableForOneBankAtStartpage() {
        return true;
    }

    @Override
    public void fillBankData(BankSettings bank) {
        // Writes the URL constant directly rather than calling getUrl, so the stored URL is always
        // that constant whatever getUrl returns.
        bank.setDisplayName(NAME);
        bank.setIcon(BANKICON);
        bank.setUrl(URL);
        bank.setHostId(HOSTID);
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
        bank.setCountryCode(getCountryCode());
    }

    @Override
    protected Optional<String> getDefaultRemoteSupportURL() {
        return Optional.of(REMOTE_SUPPORT_TARGET);
    }

    @Override
    public Optional<Html> getMasthead(Messages m) {
        return Optional.of(kdbankmasthead.render(m));
    }

    @Override
    public boolean showSendLogsMenu() {
        return false;
    }

    @Override
    public String getOnlineHelpLabel() {
        return "main.display.handbook";
    }

    @Override
    public String getRemoteSupportLabel() {
        return "kdbank.remotesupport";
    }

    @Override
    public String getHostId() {
        return HOSTID;
    }

    @Override
    public String getDefaultBankIcon() {
        return BANKICON;
    }

    @Override
    public boolean showTenantMaxUserCount() {
        return false;
    }

    @Override
    public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
        // Appends seven types to the parent's list, or to a new empty list: the five Austrian ones
        // plus MT101 transfers and SEPA foreign cheques. Entries the parent already lists are not
        // deduplicated.
        List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());

        result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
        result.add(PaymentTransferType.PmtType.MT101_TRANSFER);
        result.add(PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE);

        return Optional.of(result);
    }

    @Override
    public boolean hasContactButton() {
        return true;
    }

    @Override
    public String getContactButtonLabel() {
        return "kdbank.contact";
    }

    @Override
    public String getContactButtonLink() {
        return CONTACT_TARGET;
    }

    @Override
    public String getCmNavbarLabel(Messages messages) {
        return messages.at("kdbank.cmHeader");
    }

    @Override
    public String getRecipientsLabel(Messages messages) {
        return messages.at("kdbank.recipientsLabel");
    }

    @Override
    public String getNewRecipientLabel(Messages messages) {
        return messages.at("kdbank.newRecipientLabel");
    }

    @Override
    public String getRecipientsFilterLabel(Messages messages) {
        return messages.at("kdbank.recipientsFilterLabel");
    }

    @Override
    public String getSepaRecipientLabel(Messages messages) {
        return messages.at("kdbank.recipients.type.sepa");
    }

    @Override
    public String getSepaMandateLabel(Messages messages) {
        return messages.at("kdbank.recipients.type.mandate");
    }

    @Override
    public String getEditRecipientTitle(PaymentType paymentType, boolean isNew, Messages messages) {
        // Only SEPA and MANDATE get brand-specific keys, chosen by isNew. For example, (MANDATE,
        // false) resolves "kdbank.editRecipient.mandate", while any other payment type falls
        // through to the parent.
        if (paymentType == PaymentType.SEPA) {
            if (isNew) {
                return messages.at("kdbank.newRecipient.sepa");
            } else {
                return messages.at("kdbank.editRecipient.sepa");
            }
        }
        if (paymentType == PaymentType.MANDATE) {
            if (isNew) {
                return messages.at("kdbank.newRecipient.mandate");
            } else {
                return messages.at("kdbank.editRecipient.mandate");
            }
        }

        return super.getEditRecipientTitle(paymentType, isNew, messages);
    }

    @Override
    public boolean showAllowInvalidBankConnectionPreference() {
        return false;
    }

    @Override
    public String getVopInfoBullet1(Locale locale) {
        // Resolves this key through BankingApiMessages for the given locale rather than through
        // Play messages.
        return BankingApiMessages.getString(locale, "Vop.info.bullet1.noMandatoryVop");
    }
}
