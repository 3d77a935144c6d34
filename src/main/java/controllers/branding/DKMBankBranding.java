/*
 * Applies a second bank branding. Like the Cflox variant, its constructor writes static display
 * fields in Setup, the letter images and a PaymentUtils flag, but it sets no image size and no
 * system property. The URL, host id and display name are instance fields with no setter in this
 * class, so getUrl and getHostId return the literals. fillBankData copies name, URL, host id and
 * protocol version, and leaves icon and country code as the BankSettings object already had them.
 */
package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.bcs.appetizer.HIALetter;
import de.businesslogics.bcs.appetizer.INILetter;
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

import views.html.branding.dkmbanklogo;
import views.html.branding.dkmbankmasthead;

public class DKMBankBranding extends Branding {

    //defaults
    private String EBICS_SERVER_URL = "https://ebics.multivia-suite.de/ebicsweb/ebicsweb";
    /**
     * Not final, yet never reassigned in this class.
     */
    private String HOST_ID = "MULTIVIA";
    private String NAME = "Example Cooperative Bank";

    public DKMBankBranding() {
        Setup.DISPLAY_NAME = "Sample Bank Web";
        Setup.FAVICON_PNG = "images/favicon_dkm_32x32-1.png";
        Setup.FAVICON_ICO = "images/favicon_dkm_32x32-1.ico";
        try {
            // Failures while reading the image, including those from Streams.readAllAndClose, are
            // rethrown unchecked and abort construction.
            InputStream is = DKMBankBranding.class.getClassLoader().getResourceAsStream("public/images/DKM-print-header.png");
            byte[] DKMBankPng = Streams.readAllAndClose(is);
            // Both letter classes receive the same array object, so a change to its bytes through
            // one is seen by the other.
            INILetter.IMAGE = DKMBankPng;
            HIALetter.IMAGE = DKMBankPng;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES = false;
    }
    @Override
    public Optional<Html>  getLogoHtmlForNavbar() {
        return Optional.of(dkmbanklogo.render());
    }
    @Override
    public List<String> getBootstrapCSS() {
        return Collections.singletonList("dkm/bootstrap.css");
    }

    @Override
    public List<String> getBrandingCSS() {
        return Collections.singletonList("dkm/dkm.css");
    }
    @Override
    public Optional<Html> getMasthead(Messages messages) {
        return Optional.of(dkmbankmasthead.render(messages));
    }
    @Override
    public boolean hideUpdateAvailableBanner() {
        return true;
    }
    @Override
    public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
        // Falls back to a new list when the base returns nothing, and otherwise appends to the
        // base list. Five Austrian types are added, so an empty base gives five entries, and
        // duplicates are kept.
        List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());
        result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
        return Optional.of(result);
    }
    @Override
    public String getUrl() {
        return EBICS_SERVER_URL;
    }

    @Override
    public String getHostId() {
        return HOST_ID;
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
        bank.setDisplayName(NAME);
        // Goes through getUrl and getHostId rather than the fields, so a subclass that overrides
        // those getters changes what is stored.
        bank.setUrl(getUrl());
        bank.setHostId(getHostId());
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
    }

}
