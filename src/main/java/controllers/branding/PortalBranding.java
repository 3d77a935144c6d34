/*
 * Supplies a branding whose bank connection values (server URL, host id and name) are instance
 * fields that setters replace at run time, and copies them into a bank record with protocol
 * version H005.
 */
package controllers.branding;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.ebics.schema.types.ProtocolVersion;

class PortalBranding extends Branding {
    private String EBICS_SERVER_URL  = "TODO";
    private String HOST_ID  = "TODO";
    private String NAME = "TODO";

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

    @Override
    public void fillBankData(BankSettings bank) {
        // URL and host id are read through the getters, so values set by the setters are the ones
        // stored; no icon or country code is written.
        bank.setDisplayName(NAME);
        bank.setUrl(getUrl());
        bank.setHostId(getHostId());
        bank.setProtocolVersion(ProtocolVersion.H005.getValue());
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
    public void setEbicsServerName(String name) {
        NAME = name;
    }
}
