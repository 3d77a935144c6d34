package models;

/**
 * Form for deleting the selected items. selectionIds holds their ids as a comma-separated list.
 */
public class DeleteForm {

	public String selectionIds;

}
