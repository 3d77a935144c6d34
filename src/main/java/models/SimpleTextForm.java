package models;

/**
 * Form with a single text value, e.g. a filter text, a template name or a list of selected ids.
 */
public class SimpleTextForm {

	public String text;

}
