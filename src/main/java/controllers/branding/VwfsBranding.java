package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import models.payments.PaymentUtils;

/**
 * Branding of a financial services bank that offers the application to its business customers:
 * tenants are created together with the bank's access, which points at the bank's fixed EBICS
 * server. Tenant admins neither create nor delete banks.
 */
public class VwfsBranding extends Branding {

    /**
     * Static and not final: setEbicsServerUrl and setEbicsServerHostId replace them for every
     * instance, and fillBankData reads the values current at call time.
     */
    private static String EBICS_SERVER_URL = "https://ebics.motorfinancebank.example/ebics/ebicsweb";
    private static String HOST_ID = "MOTORFIN";

    private static final String NAME = "Motor Finance Bank";

    public VwfsBranding() {
        Setup.DISPLAY_NAME = "Motor Finance Bank Online";

        PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES = false;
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
    public boolean allowTenantAdminCreationOfBanks() {
        return false;
    }

    @Override
    public boolean allowTenantAdminDeletionOfBanks() {
        return false;
    }

    @Override
    public boolean hideUpdateAvailableBanner() {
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

    @Override
    public void fillBankData(BankSettings bank) {
        bank.setDisplayName(NAME);
        bank.setUrl(getUrl());
        bank.setHostId(getHostId());
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
        bank.setCountryCode(getCountryCode());
    }

    @Override
    public void setEbicsServerUrl(String url) {
        EBICS_SERVER_URL = url;
    }

    @Override
    public void setEbicsServerHostId(String hostId) {
        HOST_ID = hostId;
    }

    @Override
    public Optional<List<PaymentTransferType.PmtType>> excludedPaymentTypes() {
        // Appended to the parent's exclusions, or to a new list when the parent has none.
        List<PaymentTransferType.PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());
        result.add(PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
        result.add(PaymentTransferType.PmtType.AUSTRIAN_FOREIGN);
        return Optional.of(result);
    }
}
