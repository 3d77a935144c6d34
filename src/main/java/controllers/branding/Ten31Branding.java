/*
 * Supplies one bank's branding, overriding the base Branding defaults. The constructor writes
 * process-wide static settings, so they change as soon as an instance is built. Most UI switches
 * derive from a per-tenant minimal-UI preference, which is read only for a non-admin user with
 * exactly one tenant. The remaining methods fill fixed bank connection data, add to the parent's
 * excluded payment types and give the spreadsheet layout for tenant import.
 */
package controllers.branding;

import controllers.Setup;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.ebics.schema.types.ProtocolVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import models.payments.PaymentUtils;

public class Ten31Branding extends Branding {
	private static final String URL = "https://ebics.bank-server.example/ebicsweb/ebicsweb";
	private static final String HOSTID = "EBICSHOST";
	private static final String NAME = "EXAMPLEBANK";
	/**
	 * Expected digests that fillBankData copies into the bank record for its two bank keys.
	 */
	private static final String E002_HASH = "C4036E7D17317B8F8CDE3CD2C81EED3C4E3FBD924DA3F3C0B424E5160A27FE48";
	private static final String X002_HASH = "8874C80B8C15F3B836B22A6BA67173617DED2154BCEE333610270829E1A8298B";

	public Ten31Branding() {
		// Both assignments set static fields, so they affect every later reader, not just this
		// instance.
		Setup.DISPLAY_NAME = "EXAMPLEBANK Banking";

		PaymentUtils.SHOW_AUSTRIAN_PAYMENT_TYPES = false;
	}

	@Override
	public boolean useMinimalTenantUI() {
		// The no-argument variant answers true unconditionally, unlike the user and tenant
		// variants below.
		return true;
	}


	@Override
	public boolean useMinimalTenantUI(User user) {
		// Admins, and users with zero or several tenants, always get the full UI, and the tenant
		// preference is never consulted for them.
		if (!user.isAdmin() && user.getTenants().size() == 1)
			return useMinimalTenantUI(user.getTenants().getFirst());
		return false;
	}


	@Override
	public boolean useMinimalTenantUI(Tenant tenant) {
		// A new store is built on each call, so every user-based switch below reads the preference
		// again.
		DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(ApplicationId.BANKING, null, tenant);
		return preferenceStore.getBoolean(PreferenceConstants.MINIMAL_TENANT_UI);
	}


	@Override
	public boolean showUltimateOriginatorAndRecipient(User user) {
		return !useMinimalTenantUI(user);
	}


	@Override
	public boolean allowSepaPaymentCategories(User user) {
		return !useMinimalTenantUI(user);
	}


	@Override
	public boolean allowSepaPaymentTypes(User user) {
		return !useMinimalTenantUI(user);
	}


	@Override
	public boolean allowSepaInstructionPriority(User user) {
		return !useMinimalTenantUI(user);
	}


	@Override
	public boolean allowSepaEndToEndReference(User user) {
		return !useMinimalTenantUI(user);
	}


	@Override
	public boolean allowSepaSingleBooking(User user) {
		return !useMinimalTenantUI(user);
	}


	@Override
	public boolean hideNavBarOrders(User user) {
		return useMinimalTenantUI(user);
	}


	@Override
	public boolean hideNavBarPayments(User user) {
		return useMinimalTenantUI(user);
	}


	@Override
	public boolean hideNavBarCm(User user) {
		return useMinimalTenantUI(user);
	}


	@Override
	public int getStartpageButtonsPreference(User user) {
		// The custom default applies only in minimal mode when the user has no stored value; any
		// stored value, even zero, falls through to the parent.
		if (useMinimalTenantUI(user)) {
			boolean noValueInDatabase = Preference.getPreference(user, ApplicationId.BANKING,
					PreferenceConstants.STARTPAGE_BUTTONS.getId()) == null;
			if (noValueInDatabase) {
				// They aren't set to anything, so use our default
				int bitMaskEds = 1 << 0;
				int bitMaskCm = 1 << 2;
				int bitMaskSend = 1 << 5;
				int bitMaskFetch = 1 << 6;
				// Bits 0, 2, 5 and 6 give 1 + 4 + 32 + 64 = 101.
				return bitMaskEds | bitMaskCm | bitMaskSend | bitMaskFetch;
			}
		}

		return super.getStartpageButtonsPreference(user);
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
	public boolean showAWV() {
		return false;
	}


	@Override
	public boolean showUserTableForOneBankAtStartpage() {
		return true;
	}


	@Override
	public void fillBankData(BankSettings bank) {
		bank.setDisplayName(NAME);
		bank.setUrl(URL);
		bank.setHostId(HOSTID);
		bank.setExpectedDigestE002(E002_HASH);
		bank.setExpectedDigestX002(X002_HASH);
		// The bank is always configured for EBICS protocol version H004.
		bank.setProtocolVersion(ProtocolVersion.H004.getValue());
		bank.setCountryCode(getCountryCode());
	}


	@Override
	public String getHostId() {
		return HOSTID;
	}


	@Override
	public Optional<List<PmtType>> excludedPaymentTypes() {
		// The types are appended to whatever list the parent returns, so an empty parent result
		// yields a list of the seven types below.
		List<PmtType> result = super.excludedPaymentTypes().orElse(new ArrayList<>());
		result.add(PmtType.AUSTRIAN_POSTBAR_PAYMENT);
		result.add(PmtType.AUSTRIAN_TAX_PAYMENT);
		result.add(PmtType.AUSTRIAN_URGENT_TAX_PAYMENT);
		result.add(PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE);
		result.add(PmtType.AUSTRIAN_FOREIGN);
		result.add(PmtType.MT101_TRANSFER);
		result.add(PmtType.SEPA_FOREIGN_CHEQUE);
		return Optional.of(result);
	}

	@Override
	public TenantFromExcel getTenantFromExcel() {
		TenantFromExcel t = new TenantFromExcel();
		// Tenant name and customer ID share column 2, in rows 1 and 2, and user rows begin at row
		// 3.
		t.tenantNameColumn = 2;
		t.tenantNameRow = 1;
		t.customerIdColumn = 2;
		t.customerIdRow = 2;
		t.userStartingRow = 3;
		t.userIdColumn = 2;
		t.loginNameColumn = 1;
		return t;
	}

	@Override
	public boolean hideTenantMenu() {
		return true;
	}

}
