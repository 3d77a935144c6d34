package models;

/**
 * Form for the export directory of PDF statements. pattern is the directory path, which may hold
 * placeholders that are filled in per exported statement.
 */
public class PdfStatementsExportDirForm {

	public String pattern;

}
