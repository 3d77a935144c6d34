package models;

import controllers.util.SortingHandler;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;

import java.util.Collections;
import java.util.Locale;

import play.data.Form;

/**
 * Form for folder
 */
public class CmFolderNameForm {

	/**
	 * Name for new folder
	 */
	public String name;
	/**
	 * The used tenant id for display this object
	 */
	public Integer tenantId;
	private Tenant tenant;
	/**
	 * The used folder id of this object
	 */
	public Integer folderId;
	// resolved folder object
	private CmFolder folder;
	
	/**
	 * For an existing folder, folderId must not be null. A negative id is treated as "not found".
	 */
	public Form<CmFolderNameForm> validateFolderChanges(Form<CmFolderNameForm> form, User loggedInUser, Locale locale, boolean isNew) {
		if (isNew) {
			folder = new CmFolder();
		} else {
			if (folderId >= 0) folder = CmFolder.findById(folderId, loggedInUser);
			else folder = null;
			if (folder == null) {
				return form.withError("folderId", "balancelists.error.noSuchGroup");
			}
		}
		
		// The error argument is the excess length, e.g. a 260-character name reports 5. The name
		// must not be null here.
		if (name.length() > 255) {
			return form.withError("name", "cm.acc.folders.error.tooLong", Collections.singletonList(name.length() - 255));
		}
		
		// Only an unsaved folder takes the tenant from the form; an existing folder keeps its own
		// tenant.
		if (folder.getId() == null) {
			String error = TenantUtils.checkTenantId(tenantId, loggedInUser);
			if (error != null) {
				return form.withError("tenantId", error);
			}
			tenant = TenantUtils.getTenantByIdAndUser(tenantId, loggedInUser);
		} else {
			tenant = folder.getTenant();
		}

		// Any other result counts as valid.
		switch (CmFolder.nameIsValid(folder, name, tenant)) {
			case EXISTS:
				return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.nameAlreadyExists"));
			case EMPTY:
				return form.withError("name", BankingApiMessages.getString(locale, "GeneralMessages.error.empty"));
		}
		return form;
	}

	/**
	 * Save new folder - returns the new name
	 * @return new folder name
	 */
	public String saveNewFolder() {
		// Requires validateFolderChanges with isNew first, so folder and tenant are set.
		folder.setTenant(tenant);
		folder.setName(name);
		DB.save(folder);
		return folder.getName();
	}

	/**
	 * Save changes on folder name - returns the new name
	 * @return new folder name
	 */
	public String changeFolderName() {
		// Requires validateFolderChanges first; the tenant is left unchanged.
		folder.setName(name);
		DB.save(folder);
		return folder.getName();
	}
	
	/**
	 * Check if folder is deleteable
	 * @param form form to check errors
	 * @param loggedInUser logged in user
	 * @return folder form with errors
	 */
	public Form<CmFolderNameForm> validateFolderDelete(Form<CmFolderNameForm> form, User loggedInUser) {
		if (folderId >= 0) {
			folder = CmFolder.findById(folderId, loggedInUser);
		}
		else {
			folder = null;
		}
		
		if (folder == null) {
			return form.withError("folderId", "balancelists.error.noSuchGroup");
		}
		// The form name is replaced with the stored folder name.
		name = folder.getName();
		return form;
	}
	
	/**
	 * Delete the folder and reset the folder sorting property if it pointed to it
	 * @param sorting sorting handler to adjust
	 */
	public void deleteFolder(SortingHandler sorting) {
		// The id is taken before the delete.
		Integer delete_folderId = folder.getId();
		CmFolder.delete(folder);
		
		// check if sorting contains this folder id -> adjust!
		sorting.getProperty("folder");
		// A missing property reads as -1, meaning no folder is selected.
		int currentFolderId = Integer.parseInt(sorting.getProperty("folder", "-1"));
		// The Integer unboxes, so this compares id values, not references.
		if (currentFolderId == delete_folderId) {
			sorting.setProperty("folder", null);
		}
	}
}
