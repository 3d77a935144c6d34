package models;

import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;

import java.util.Locale;

import play.data.Form;

/**
 * Form for creating or renaming a payment folder. validateFolderChanges must run first, because
 * saveNewFolder and changeFolderName use the folder and tenant it sets.
 */
public class PaymentFolderForm {

	public String name;
	public Integer tenantId;
	private Tenant tenant; // will be filled by validate
	public Integer folderId;
	private PaymentFolder folder; // will be filled by validate

	public PaymentFolderForm() {
	}

	public PaymentFolderForm(String name, Integer tenantId) {
		this.name = name;
		this.tenantId = tenantId;
		this.folderId = null;
	}

	public PaymentFolderForm(String name, Integer tenantId, int folderId) {
		this.name = name;
		this.tenantId = tenantId;
		this.folderId = folderId;
	}

	/** Validates a PaymentFolderForm or PaymentFolderData object.
	 * <p>
	 * This method will check, if the PaymentFolderForm data belongs to the
	 * user and that the all given object attributes are valid.</p>
	 * <p>
	 * If the folder exists, the method reads the tenant of the folder.</p>
	 * 
	 * @param isNew
	 *            This method is either called when creating a new folder or
	 *            editing (updating/deleting) an existing folder. If
	 *            <code>isNew</code>, these things need to be checked:
	 *            <ul>
	 *            <li>The new name of the folder needs to be valid and not empty.
	 *            Also it must not exist before (its name combination of under
	 *            the same tenant).</li>
	 *            <li>The tenant must be valid.</li>
	 *            </ul>
	 * @return If the PaymentFolderForm is valid, the input Form<<br>PaymentFolderForm</br>> will
	 *         be returned. If not valid, the return parameter will consist error
	 *         messages as added by {@link Form#withError(String, String)}.
	 * 
	 *         <ul>
	 *         <li><code>folderId</code> indicates, that the folder can not be found.</li>
	 *         <li><code>name</code> indicates, that the new name is empty</li>
	 *         <li><code>name</code> indicates, that the new name already exists.</li>
	 *         <li><code>tenantId</code> indicates, that the tenant ID does not exist</li>
	 *         </ul> 
	 */
	public Form<PaymentFolderForm> validateFolderChanges(Form<PaymentFolderForm> form, User user, boolean isNew, Locale locale) {
		// Search folder and either return a form error or set data
		// in the data.
		if (isNew) {
			this.folder = new PaymentFolder();
		} else {
			// When editing, folderId must not be null, because the comparison unboxes it. A
			// negative ID is reported as an unknown folder.
			if (this.folderId >= 0) {
				this.folder = PaymentFolder.findById(this.folderId, user);
				if (this.folder != null) {
					// take the tenant from the folder itself.
					this.tenant = this.folder.getTenant();
					// For an existing folder, the tenant comes from the folder and replaces any
					// submitted tenantId. The tenant check below then runs on the folder's own
					// tenant.
					this.tenantId = this.tenant.getId();
				}
			} else {
				this.folder = null;
			}
			if (this.folder == null) {
				return form.withError("folderId", "payment.error.unknownfolder");
			}
		}
		// check if tenant exists (is part of the tenants of the user) and
		// read tenant instance.
		String error = TenantUtils.checkTenantId(this.tenantId, user);
		// This runs for new and existing folders alike, so the tenant must be one of the user's
		// tenants.
		if (error != null) {
			return form.withError("tenantId", error);
		}
		// check database column length
		if (this.name.length() > 255) {
			// name must not be null here. Longer names are cut to the 255-character column size
			// before the name check. For example, a 300-character name is checked and saved as its
			// first 255 characters.
			this.name = this.name.substring(0, 255);
		}
		this.tenant = TenantUtils.getTenantByIdAndUser(this.tenantId, user);
		// Only EXISTS and EMPTY add an error. Any other result falls through and returns the form
		// unchanged.
		switch (PaymentFolder.nameIsValid(this.folder, this.name, this.tenant)) {
			case OK: {

				break;
			}
			case EXISTS: {
				return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
			}
			case EMPTY: {
				return form.withError("name", "error.required");
			}
		}

		return form;

	}

	/** Saves the new folder with the name and tenant filled by the method
	 * {@link #validateFolderChanges(Form, User, boolean, Locale)}
	 * 
	 * @return The name of the folder
	 */
	public String saveNewFolder() {
		// The folder is the new instance created by validateFolderChanges with isNew set. The
		// tenant is the one it resolved.
		this.folder.setTenant(this.tenant);
		this.folder.setName(this.name);
		DB.save(this.folder);
		return this.folder.getName();
	}

	/** Saves the new name of the folder.
	 * 
	 * @return The name of the folder. */
	public String changeFolderName() {
		// Only the name changes. The folder keeps its tenant.
		this.folder.setName(this.name);
		DB.save(this.folder);
		return this.folder.getName();
	}
}
