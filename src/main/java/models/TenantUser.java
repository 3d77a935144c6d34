package models;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a tenant's user list: the user, its bank user at the tenant's bank (when tenants
 * have a single bank) or its banks of the tenant (otherwise), and whether the user manages the
 * tenant.
 */
public class TenantUser {

	public User user;
	public BankUser bankUser;
	public List<BankSettings> banks = new ArrayList<>();
	public boolean isManagingUser;

}
