/*
 * Resolves a submitted folder id to a folder the user can see, and lists folder choices for a
 * select. validate must run before getFolder, which otherwise returns null. A null id resolves to
 * CmFolder.NULL_FOLDER instead of an error.
 */
package models;

import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;

import play.data.Form;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Folders - used to get the id of a folder
 */
public class CmFolderIdForm {

	public Integer folderId;
	// resolved folder object
	private CmFolder folder;

	/**
	 * List of account ids for this folder
	 */
	// Konto iDs (Komma getrennt)
	public String accountIds;
	
	public CmFolderIdForm() { /*empty for Playframework */ }
	
	public CmFolderIdForm(Integer folderId) {
		this.folderId = folderId;
	}
	
	public static Seq<Tuple2<String, String>> getFolderOptions(User user, String nullFolderName) {
		List<Tuple2<String, String>> toReturn = new ArrayList<>();
		// Passing null leaves out the entry with an empty value.
		if (nullFolderName != null) toReturn.add(new Tuple2<>("", nullFolderName));
		for(CmFolder f: CmFolder.findAll(user)) {
			String name = f.getName();
			// The tenant name is appended only for users with more than one tenant, for example
			// "Main (Tenant A)".
			if (user.getTenants().size() > 1) name += " ("+f.getTenant().getName()+")";
			toReturn.add(new Tuple2<>(f.getId().toString(), Utils.addZWNJ(name)));
		}
		return Scala.toSeq(toReturn);
	}
	
	public Form<CmFolderIdForm> validate(Form<CmFolderIdForm> form, User loggedInUser) {
		if (folderId != null) {
			folder = CmFolder.findById(folderId, loggedInUser);
			// An id that findById does not return for this user is reported as invalid.
			if (folder == null) return form.withError("folderId", "error.invalid");
		} else {
			folder = CmFolder.NULL_FOLDER;
		}
		return form;
	}
	
	public CmFolder getFolder() {
		return this.folder;
	}

}
