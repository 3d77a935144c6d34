/*
 * Configures a bank brand that also carries its own EBICS connection. The constructor sets global
 * display and icon settings, the letter print header and a system property. fillBankData writes
 * server URL, host id, protocol version H005 and country code into a BankSettings record. The
 * server URL lives in a static field that setEbicsServerUrl replaces, so getUrl, fillBankData and
 * allowOnlyCSVForSending all see the latest value in every instance. The other overrides return
 * fixed CSS paths, templates, footer lines and switches, and excludedPaymentTypes extends the
 * parent's list.
 */
package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.bcs.appetizer.HIALetter;
import de.businesslogics.bcs.appetizer.INILetter;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.io.Streams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import play.i18n.Messages;
import play.twirl.api.Html;

import views.html.branding.icicilogo;
import views.html.branding.icicimasthead;

class ICICIBranding extends Branding {

    /**
     * Static and non-final: setEbicsServerUrl overwrites it for the whole process, not just for
     * one instance.
     */
    private static String EBICS_SERVER_URL  = "https://ebics-uat.harborfinance.example:9444/ebics/EbicsServlet";

    private static final String HOST_ID = "ICICDEFF";

    public ICICIBranding() {
        // Static Setup fields and the system property below are global, so the branding
        // constructed last determines them.
        Setup.DISPLAY_NAME = "Harbor Finance Europe";

        Setup.APPLE_TOUCH_ICON = "images/icici-apple-touch-icon-180px.png";
        Setup.FAVICON_PNG = "images/icici-favicon-32px.png";
        Setup.FAVICON_ICO = "images/icici-favicon-48px.ico";
        Setup.MSTILE = "images/icici-mstile-144px.png";

        // Both letter types share one byte array; any exception while loading is rethrown
        // unchecked and constructing this branding fails.
        try {
            final InputStream is = ICICIBranding.class.getClassLoader().getResourceAsStream("public/images/icici-print-header.png");
            byte[] iciciPng = Streams.readAllAndClose(is);
            INILetter.IMAGE = iciciPng;
            HIALetter.IMAGE = iciciPng;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        System.setProperty("de.businesslogics.iniletter.url", "https://www.harborfinance.example/");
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
    public String getUrl() {
        return EBICS_SERVER_URL;
    }

    @Override
    public String getHostId() {
        return HOST_ID;
    }

    /**
     * Reads through getUrl and getHostId, so a URL set by setEbicsServerUrl is the one stored on
     * the bank.
     */
    @Override
    public void fillBankData(BankSettings bank) {
        bank.setDisplayName("Harbor Finance Europe");
        bank.setIcon("icici.ico");
        bank.setUrl(getUrl());
        bank.setHostId(getHostId());
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
        bank.setCountryCode(getCountryCode());
    }

    @Override
    public boolean hideHashesForBankInTenant() {
        return true;
    }

    @Override
    public List<String> getBootstrapCSS() {
        return Collections.singletonList("icici/bootstrap.css");
    }

    @Override
    public List<String> getBrandingCSS() {
        return Collections.singletonList("icici/icici.css");
    }

    @Override
    public boolean showCreatedByBLText() {
        return false;
    }

    @Override
    public Optional<Html> getLogoHtmlForNavbar() {
        return Optional.of(icicilogo.render());
    }

    @Override
    public Optional<Html> getMasthead(Messages messages) {
        return Optional.of(icicimasthead.render(messages));
    }

    @Override
    public boolean hideMastheadOnIndex() {
        return true;
    }

    @Override
    public boolean setLocalUserAsDefault() {
        return true;
    }

    @Override
    public boolean showCustomerColumnInFetchSchedulesTables() {
        return true;
    }

    @Override
    public String[] getPrintedStatementFooter() {
        // A new array is built on each call, so a caller may change it without affecting later
        // calls.
        return new String[] {
                "This is a system-generated statement. Hence, it does not require any signature. This is an authenticated intimation/statement.",
                "Customers are requested to immediately notify the Bank, in case of any error in the statement."
        };
    }

    @Override
    public boolean alwaysPrintLogo() {
        return true;
    }

    @Override
    public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
        // Appends five Austrian payment types to the parent's list, or to a new empty list when
        // the parent returns empty. The list is not deduplicated, so a type the parent already
        // lists appears twice.
        List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());

        result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);

        return Optional.of(result);
    }

    @Override
    public boolean allowOnlyCSVForSending(User user) {
        // CSV-only sending applies only if every bank of the user is this bank
        for (BankUser bankUser : BankUser.findBanksForUser(user)) {
            BankSettings bank = bankUser.getBank();
            // A bank matches if any one of three tests holds: its display name contains the brand
            // name, its host id equals HOST_ID, or its URL equals the current server URL. With no
            // banks the loop never runs and the result is true; with two banks where the second
            // fails all three tests, the result is false.
            boolean isICICI = bank.getDisplayName().contains("Harbor Finance") ||
                    getHostId().equals(bank.getHostId()) ||
                    getUrl().equals(bank.getUrl());
            if (!isICICI) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setEbicsServerUrl(String url) {
        EBICS_SERVER_URL = url;
    }

    @Override
    public String getDefaultBankIcon() {
        return "icici.ico";
    }
}
