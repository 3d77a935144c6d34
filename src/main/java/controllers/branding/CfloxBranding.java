/*
 * Sets up one bank-specific branding of the portal. The constructor writes process-wide state:
 * static display fields in Setup, the print image and its size in HIALetter, a flag in
 * PaymentUtils and a JVM system property. A branding constructed afterwards overwrites whatever it
 * also assigns. The other overrides return fixed stylesheet paths, templates and switches. The
 * EBICS URL and host id are static fields that the two setters overwrite and that fillBankData,
 * getUrl and getHostId read, so every instance sees the latest value set through any of them.
 */
package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.bcs.appetizer.HIALetter;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.io.Streams;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import models.payments.PaymentUtils;

import play.i18n.Messages;
import play.twirl.api.Html;

import views.html.branding.cfloxlogo;
import views.html.branding.cfloxmasthead;

public class CfloxBranding extends Branding {

    // default values
    private static String EBICS_SERVER_URL = "https://ebics.rabobank.nl/mv-ebics/ebics";
    /**
     * Static and non-final: setEbicsServerHostId replaces it for the whole class, so this literal
     * holds only until the first call.
     */
    private static String HOSTID = "EBICSRDC";

    private static final String BANKNAME = "Rabobank";
    private static final String BANKICON = "rabobank.ico";
    /**
     * Used only as the value of a JVM-wide system property set in the constructor.
     */
    private static final String CONTACT_TARGET = "https://portal.example/";

    public CfloxBranding() {

        Setup.DISPLAY_NAME = "Sample Banking Portal";
        Setup.APPLE_TOUCH_ICON = "images/cflox-apple-touch-icon-180px.png";

        Setup.FAVICON_PNG = "images/cflox-favicon-32px.png";
        Setup.FAVICON_ICO = "images/cflox-favicon-48px.ico";

        Setup.MSTILE = "images/cflox-mstile-144px.png";
        // Any failure while loading the header image, including one from Streams.readAllAndClose,
        // is rethrown unchecked, so this branding cannot be constructed without its letter image.
        try {
            InputStream is = CfloxBranding.class.getClassLoader().getResourceAsStream("public/images/cflox_print_header.png");
            HIALetter.IMAGE = Streams.readAllAndClose(is);
            // DKMBankBranding sets a letter image but no size, so these static values stay in
            // place if that branding is constructed after this one.
            HIALetter.IMAGE_FIXED_HEIGHT = 35;
            HIALetter.IMAGE_FIXED_WIDTH = 250;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Works alongside excludedPaymentTypes, which also excludes five Austrian payment types.
        PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES = false;
        // System.setProperty changes the property for the whole JVM, not just this instance, and
        // replaces any earlier value.
        System.setProperty("de.businesslogics.iniletter.url", CONTACT_TARGET);
    }

    @Override
    public List<String> getBootstrapCSS() {
        // Collections.singletonList is immutable, so callers cannot append further stylesheets to
        // it.
        return Collections.singletonList("cflox/bootstrap.css");
    }

    @Override
    public List<String> getBrandingCSS() {
        return Collections.singletonList("cflox/cflox.css");
    }

    @Override
    public Optional<Html> getLogoHtmlForNavbar() {
        // Optional.of means this branding always supplies a logo, and the template is rendered
        // anew on each call.
        return Optional.of(cfloxlogo.render());
    }

    @Override
    public Optional<Html> getMasthead(Messages messages) {
        return Optional.of(cfloxmasthead.render(messages));
    }

    @Override
    public String getNavbarQuickButtonsClass() {
        return "cflox-navbar-add-button";
    }

    @Override
    public boolean doTenantsWithBank() {
        return true;
    }

    @Override
    public void fillBankData(BankSettings bank) {
        bank.setDisplayName(BANKNAME);
        bank.setIcon(BANKICON);
        // Reads the static field directly, so an earlier setEbicsServerUrl call changes what new
        // bank settings receive.
        bank.setUrl(EBICS_SERVER_URL);
        bank.setHostId(HOSTID);
        // The protocol version is fixed to H005 whatever URL or host id was set.
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
        bank.setCountryCode(getCountryCode());
    }

    @Override
    public void setEbicsServerUrl(String url) {
        // Nothing is checked, so a null URL is stored and later passed to BankSettings by
        // fillBankData.
        EBICS_SERVER_URL = url;
    }

    @Override
    public void setEbicsServerHostId(String hostId) {
        HOSTID = hostId;
    }

    @Override
    public String getUrl() {
        return EBICS_SERVER_URL;
    }

    @Override
    public String getHostId() {
        return HOSTID;
    }

    @Override
    public String getCreateBankAdminLabel() {
        return "cflox.newbankadmin";
    }

    @Override
    public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
        // If the base class returns nothing, a fresh ArrayList is used; otherwise the base list
        // itself is appended to. Duplicates are kept, so a type already in the base list appears
        // twice. Example: an empty base result gives a list of nine entries.
        List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());
        result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
        result.add(PaymentTransferType.PmtType.SEPA_COR1_DIRECT_DEBIT);
        result.add(PaymentTransferType.PmtType.SEPA_CORE_DIRECT_DEBIT);
        result.add(PaymentTransferType.PmtType.SEPA_B2B_DIRECT_DEBIT);
        result.add(PaymentTransferType.PmtType.SEPA_FOREIGN_CHEQUE);

        // Wrapped with Optional.of, so this method never returns an empty Optional.
        return Optional.of(result);
    }

    @Override
    public boolean showAWV() {
        return false;
    }

    @Override
    public boolean hideUpdateAvailableBanner() {
        return true;
    }

    @Override
    public boolean alwaysPrintLogo() {
        return true;
    }

    @Override
    public boolean hideSendDirectories() {
        return true;
    }

    @Override
    public boolean showUserTableForOneBankAtStartpage() {
        return true;
    }

    @Override
    public boolean hideHashesForBankInTenant() {
        return true;
    }

    @Override
    public boolean showCustomerColumnInFetchSchedulesTables() {
        return true;
    }

    /**
     * Tenant admins may neither create banks here nor delete them in the next switch, because both
     * return false.
     */
    @Override
    public boolean allowTenantAdminCreationOfBanks() {
        return false;
    }

    @Override
    public boolean allowTenantAdminDeletionOfBanks() {
        return false;
    }

}
