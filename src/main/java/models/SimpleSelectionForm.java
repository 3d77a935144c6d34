package models;

/**
 * Form with a single selected id, e.g. the folder chosen in a folder selection list.
 */
public class SimpleSelectionForm {

	public Integer id;

}
