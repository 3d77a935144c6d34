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
 * Branding of a bank that runs the application for its business customers: each tenant is a
 * customer created together with the bank's access, and the bank's staff work in it with the
 * bank admin roles (bank admin, hotline user, customer manager). Banks are set up by the bank,
 * not by tenant admins.
 */
public class SantanderBranding extends Branding {

    /**
     * Static and not final: setEbicsServerUrl and setEbicsServerHostId replace them for every
     * instance, and fillBankData reads the values current at call time.
     */
    private static String EBICS_SERVER_URL = "https://ebics.summitbank.example/ebics/ebicsweb";
    private static String HOST_ID = "SUMMITEB";

    private static final String NAME = "Summit Bank";

    public SantanderBranding() {
        Setup.DISPLAY_NAME = "Summit Bank Business Banking";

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
    public boolean useBankAdminRoles() {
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
    public boolean showCustomerColumnInFetchSchedulesTables() {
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

    /** The name a new bank access of this branding is given. */
    protected String getBankName() {
        return NAME;
    }

    @Override
    public void fillBankData(BankSettings bank) {
        bank.setDisplayName(getBankName());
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
