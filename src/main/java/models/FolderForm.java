package models;

import play.data.validation.Constraints;

/**
 * Form for a send directory: a directory of the file system that is watched for files to send to
 * a bank with an order or file type. Files whose names match regex (all files without one) are
 * sent; sent files are moved to archiveDirectory if one is given.
 */
public class FolderForm {

	@Constraints.Required
	public Integer bankId;
	@Constraints.Required
	public String directory;
	public String regex;
	public String archiveDirectory;
	public String orderOrFileType;

}
