package controllers.branding;

import controllers.Setup;

/**
 * Branding of a financial services bank that offers the application to its business customers:
 * tenants are created together with the bank's access, which points at the bank's fixed EBICS
 * server. Tenant admins neither create nor delete banks. Unlike {@link SantanderBranding}, the
 * bank's staff have no bank admin roles.
 */
public class VwfsBranding extends SantanderBranding {

    /**
     * Static and not final: setEbicsServerUrl and setEbicsServerHostId replace them for every
     * instance, and fillBankData reads the values current at call time.
     */
    private static String EBICS_SERVER_URL = "https://ebics.motorfinancebank.example/ebics/ebicsweb";
    private static String HOST_ID = "MOTORFIN";

    public VwfsBranding() {
        Setup.DISPLAY_NAME = "Motor Finance Bank Online";
    }

    @Override
    public boolean useBankAdminRoles() {
        return false;
    }

    @Override
    public boolean showCustomerColumnInFetchSchedulesTables() {
        return false;
    }

    @Override
    protected String getBankName() {
        return "Motor Finance Bank";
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
    public void setEbicsServerUrl(String url) {
        EBICS_SERVER_URL = url;
    }

    @Override
    public void setEbicsServerHostId(String hostId) {
        HOST_ID = hostId;
    }
}
