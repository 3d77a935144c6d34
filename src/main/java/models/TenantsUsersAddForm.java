package models;

/**
 * Form for adding an existing user to a tenant, optionally as a managing user of the tenant.
 */
public class TenantsUsersAddForm {

	public Integer userId;
	public boolean isManagingUser;

}
