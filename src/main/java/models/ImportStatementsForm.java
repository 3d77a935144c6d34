package models;

import controllers.cm.CmCheckReporter;
import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.CmReporter;
import de.businesslogics.banking.mt940.api.CmReporterApi;
import de.businesslogics.banking.mt940.api.StatementImporter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import play.i18n.Messages;

/**
 * Form for importing account statement files (uploaded in the same request) into cash management.
 * markAsNew tells whether the imported statements are highlighted as new for the users of their
 * bank.
 */
public class ImportStatementsForm {

	public boolean markAsNew;

	private CmCheckReporter reporter;

	/**
	 * Play needs this no-argument constructor to bind the form.
	 */
	public ImportStatementsForm() {
	}

	/**
	 * Imports the files one after the other. Files imported before a failing one stay imported.
	 *
	 * @param user     the importing user; only statements of the user's accounts are taken
	 * @param files    the uploaded files
	 * @param messages for the error text
	 * @return null on success, else the error to show
	 */
	public String importAll(User user, List<File> files, Messages messages) {
		reporter = new CmCheckReporter(CmReporter.Mode.IMPORT, BLLoggerPlay.getLogger(), EncryptData.getInstance(), user, null);
		reporter.setDoCheckNewStatements(markAsNew);
		if (files.isEmpty()) {
			return messages.at("cm.import.nofiles");
		}
		StatementImporter importer = new StatementImporter(user, reporter);
		for (File file : files) {
			try {
				importer.importFile(file);
			}
			catch (KnownFormatException | IOException e) {
				BLLoggerPlay.warning("Import of account statement file failed!", e);
				return messages.at("cm.import.failed", e.getMessage());
			}
		}
		return null;
	}

	/**
	 * The reporter of the last import, which counts the statements stored.
	 */
	public CmReporterApi getReporter() {
		return reporter;
	}
}
