/*
 * Imports the assignment of accounts to groups from a delimited text file, in three steps.
 * readFile resolves the tenant, parses the file either as a plain file or through encrypted
 * storage, and returns a rectangular table. setDefaultImportConfigParameters proposes a mapping
 * from columns to fields. storeGroups reads the chosen column indexes or fixed values from the
 * submitted form, creates missing groups, and attaches the matching accounts inside one
 * transaction. storeGroups uses the tenant that readFile resolved, so readFile must first succeed
 * on the same instance. Problems are reported through the error list and flash map rather than
 * thrown.
 */
package models;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;
import controllers.util.TenantUtils;

import de.businesslogics.banking.api.CsvColumnSeparator;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.TableFileReader;
import de.businesslogics.util.SystemUtils;

import io.ebean.Expr;
import io.ebean.ExpressionList;
import io.ebean.Transaction;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import play.data.Form;
import play.data.validation.ValidationError;
import play.i18n.Messages;

import views.Utils;

/**
 * Form for importing account groups from a file.
 */
public class ImportGroupsForm {

    public String encoding;
    public String separator;
    public boolean hasHeadline;
    public int tenantId;

    /**
     * Assigned only in readFile, after the tenant check passes. storeGroups depends on it.
     */
    private Tenant tenant;

    /**
     * Two mandatory text columns, group name then IBAN, keyed by the same ids that the column
     * mapping uses.
     */
    public static List<CsvImport.Field> getFormatColumns() {
        CsvImport.Field groupNameField = CsvImport.Field.getTextField("GeneralMessages.accountGroup", Id.GROUP_NAME, true);
        CsvImport.Field ibanField = CsvImport.Field.getTextField("GeneralMessages.iban", Id.IBAN, true);
        return Arrays.asList(groupNameField, ibanField);
    }

    /**
     * Defaults are a semicolon separator, the JVM default charset, no headline row, and the
     * default tenant.
     */
    public void setDefaultParameters() {
        this.separator = CsvColumnSeparator.SEMICOLON.name();
        this.encoding = Charset.defaultCharset().name();
        this.hasHeadline = false;
        this.tenantId = Tenant.getDefaultTenant().getId();
    }

    /**
     * Each form field is converted to a string under its own name; for example, tenantId 3 becomes
     * "3".
     */
    public Map<String, Object> buildDataMap() {
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("tenantId", String.valueOf(this.tenantId));
        dataMap.put("separator", this.separator);
        dataMap.put("encoding", this.encoding);
        dataMap.put("hasHeadline", String.valueOf(this.hasHeadline));
        return dataMap;
    }

    /**
     * @param inputFile input group file
     * @param user is importing user
     * @param msg message injector
     * @param isImportedFile true if the file is read as plain file, false if it is read through the encrypted storage
     * @param errors validation errors
     * @return a 2D csv content array
     */
    public String[][] readFile(File inputFile, User user, Messages msg, boolean isImportedFile, List<ValidationError> errors) {
        // A tenantId of 0 means none was chosen, so the user's first visible tenant is used.
        // getFirst throws if that list is empty.
        this.tenantId = this.tenantId != 0 ? this.tenantId : user.getVisibleTenants().getFirst().getId().intValue();
        String tenantError = TenantUtils.checkTenantId(this.tenantId, user);
        if (tenantError != null) {
            // add field error
            errors.add(new ValidationError("tenantId", tenantError));
            // On a tenant error the method returns null instead of a table, so callers must handle
            // null.
            return null;
        }
        this.tenant = TenantUtils.getTenantByIdAndUser(this.tenantId, user);

        // The separator must be a CsvColumnSeparator constant name such as SEMICOLON; any other
        // value makes valueOf throw.
        CsvColumnSeparator sep = CsvColumnSeparator.valueOf(this.separator);
        Charset encoding = null;
        try {
            encoding = Charset.forName(this.encoding);
        } catch (UnsupportedCharsetException e) {
            BLLoggerPlay.warning("User selected unsupported encoding!", e);
            errors.add(new ValidationError("encoding", msg.at("error.invalid")));
        }


        TableFileReader reader = new TableFileReader(sep, encoding, 0);
        InputStream inputStream = null;
        try {
            // A plain file is read directly. Otherwise the file is opened through EncryptData, and
            // the finally block closes that stream.
            if (isImportedFile) {
                reader.readFile(inputFile);
            } else {
                inputStream = EncryptData.getInstance().openInputStream(inputFile);
                reader.readCsvFile(inputStream);
            }
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to parse import file!", e);
            errors.add(new ValidationError("", msg.at("recipients.error.filefailed", Utils.getLocalizedMessage(e, msg))));
        } finally {
            SystemUtils.close(inputStream);
        }
        String[][] data = reader.getTableContent(this.hasHeadline);

        // The table is normalised. Null rows, zero-length rows and rows whose cells are all null
        // or empty are dropped. The rows that remain are padded with "" to the width of the widest
        // one. For example, ["A","DE1"], ["",""], ["B"] becomes ["A","DE1"], ["B",""].
        if (data.length > 0) {
            List<String[]> addedLines = new ArrayList<String[]>(data.length);
            int fields = 0;
            for (String[] line : data) {
                if (line == null || line.length < 1) {
                    continue;
                }

                boolean emptyRow = true;
                for (String v : line) {
                    if (v != null && !v.isEmpty()) {
                        emptyRow = false;
                        break;
                    }
                }
                if (emptyRow) {
                    continue;
                }

                fields = Math.max(fields, line.length);
                addedLines.add(line);
            }

            data = new String[addedLines.size()][];
            for (int i = 0; i < addedLines.size(); i++) {
                data[i] = new String[fields];
                String[] l = addedLines.get(i);
                // The copy fills the row's own cells, and the loop below pads the rest, so no cell
                // is left null.
                System.arraycopy(l, 0, data[i], 0, l.length);
                for (int ii = l.length; ii < fields; ii++) {
                    data[i][ii] = "";
                }
            }
        }

        // This check runs after filtering, so a file holding only blank rows counts as empty.
        if (data.length == 0) {
            // show error message
            errors.add(new ValidationError("groups_file", msg.at("recipients.error.emptyfileimport")));
        }

        return data;
    }

    /**
     * Maps each column index to a field key: the first two columns go to group name and IBAN, and
     * the rest to "columnN". For example, a table three columns wide gives groupname→"0",
     * iban→"1", column2→"2". Null content adds nothing.
     */
    public void setDefaultImportConfigParameters(Map<String, Object> data, String[][] content) {
        int maxColumns = 0;
        if (content != null) {
            for (String[] c : content) {
                if (c != null && c.length > maxColumns) {
                    maxColumns = c.length;
                }
            }
        }

        List<String> formatFields = new ArrayList<String>(Arrays.asList(Id.GROUP_NAME, Id.IBAN));
        for (int i = 0; i < maxColumns; i++) {
            // use "format field" name, if available
            if (i < formatFields.size()) {
                data.put(formatFields.get(i), String.valueOf(i));
            } else {
                data.put("column" + i, String.valueOf(i));
            }
        }
    }

    /**
     * Reads the group names and IBANs from the import data, creates missing groups
     * and assigns them to the matching accounts.
     *
     * @param parameterForm Request parameter to get the column position of the data
     * @param messages To translate error messages
     * @param user Importing user
     * @param groups rows with group names and IBANs
     * @param errors for the request
     * @param flashData to store messages in
     * @return Count of created groups
     */
    public int storeGroups(final Form<ImportGroupsForm> parameterForm, Messages messages,
            User user, final String[][] groups, final List<ValidationError> errors,
            Map<String, String> flashData) {
        // Both mappings are checked before any database work. errors may also hold entries from
        // earlier steps, and any entry at all stops the import with 0.
        checkMandatoryField(parameterForm, messages, Id.GROUP_NAME, errors);
        checkMandatoryField(parameterForm, messages, Id.IBAN, errors);
        if (!errors.isEmpty()) {
            Utils.addToFlash(flashData, "error", errors.getFirst().message());
            return 0;
        }

        // Accounts are searched only among the banks of the tenant that readFile resolved.
        List<BankSettings> banks = BankSettings.findBanksForTenants(Collections.singletonList(tenant));
        // Names of the folders the user could already see; a row that reuses one of these counts
        // towards the "already exist" message.
        Set<String> existingFolder = CmFolder.findAll(user).stream().map(CmFolder::getName).collect(Collectors.toSet());
        Set<String> usedExistingFolderNames = new HashSet<>();
        int nCreated = 0;

        // All rows share one transaction. A non-numeric column index, or a row shorter than the
        // index, throws into the catch below; the transaction is then closed without commit.
        try (Transaction t = DB.beginTransaction()) {
            for (String[] g : groups) {
                // Spaces are stripped from the IBAN and the group name is trimmed before either is
                // used.
                String iban = getColumnValue(parameterForm, Id.IBAN, g).replaceAll(" ", "");
                String groupName = getColumnValue(parameterForm, Id.GROUP_NAME, g).trim();
                // An empty name, or one longer than 255 characters, only skips that row and
                // records an error; later rows still run.
                if (groupName.isEmpty() || groupName.length() > 255) {
                    Utils.addToFlash(flashData, "error", messages.at("cm.importGroups.invalidGroupName", groupName));
                    continue;
                }

                // create or get group
                CmFolder folder = CmFolder.findByName(groupName, tenant);
                if (folder == null) {
                    folder = new CmFolder();
                    folder.setName(groupName);
                    folder.setTenant(tenant);
                    DB.save(folder);
                    nCreated++;
                } else if (existingFolder.contains(groupName)) {
                    usedExistingFolderNames.add(groupName);
                }

                ExpressionList<Account> query = DB.find(Account.class).where().in("bank", banks).eq("iban", iban);
                // Admins match every account with this IBAN in the tenant's banks. Other users
                // match only the accounts they hold a bank-user permission for.
                if (!user.isAdmin()) {
                    query = query.add(Expr.eq("permissions.bankUser.user", user));
                }
                boolean savedAccountFound = false;
                for (Account account : query.findList()) {
                    savedAccountFound = true;
                    // Each matching account is moved to this folder, replacing any folder it had
                    // before.
                    account.setFolder(folder);
                    account.save();
                }

                // An unknown IBAN only raises a warning; the group itself is still created.
                if (!savedAccountFound) {
                    Utils.addToFlash(flashData, "warning", messages.at("cm.importGroups.ibanNotFound", iban));
                }
            }

            // The commit happens only after all rows are done, and the info message reports the
            // number of distinct reused names.
            t.commit();
            if (!usedExistingFolderNames.isEmpty()) {
                Utils.addToFlash(flashData, "info", messages.at("cm.importGroups.alreadyExist", usedExistingFolderNames.size()));
            }
            return nCreated;
        } catch (Exception e) {
            BLLoggerPlay.error("Failed to import account groups!", e);
            Utils.addToFlash(flashData, "error", messages.at("cm.importGroups.error"));
            // On failure the method reports 0 created, even when groups were saved in the loop
            // before the exception.
            return 0;
        }
    }

    /**
     * A field may be mapped either to a column index under its own key or to a fixed value under
     * key + "_fix". An index must parse as an integer, while a fixed value is only checked for
     * presence. For example, iban="" with iban_fix="DE00" passes the check.
     */
    private void checkMandatoryField(Form<ImportGroupsForm> parameterForm, Messages messages, String fieldName,
            List<ValidationError> errors) {
        String fieldValue = parameterForm.rawData().get(fieldName);
        if (fieldValue == null || fieldValue.isEmpty()) {
            fieldValue = parameterForm.rawData().get(fieldName + "_fix");
            if (fieldValue == null || fieldValue.isEmpty()) {
                errors.add(new ValidationError(fieldName, messages.at("error.required")));
            }
        } else {
            try {
                Integer.valueOf(fieldValue);
            } catch (NumberFormatException e) {
                errors.add(new ValidationError(fieldName, messages.at("error.invalid")));
            }
        }
    }

    /**
     * With an index, the cell at that position in the row is returned. Without one, the same fixed
     * value is returned for every row. A negative index also throws, and storeGroups catches it.
     */
    private static String getColumnValue(Form<ImportGroupsForm> parameterForm, String fieldName, String[] row) {
        String index = parameterForm.rawData().get(fieldName);
        if (index == null || index.isEmpty()) {
            return parameterForm.rawData().get(fieldName + "_fix");
        }
        return row[Integer.parseInt(index)];
    }

    /**
     * These keys serve both as the CsvImport field ids and as the keys in the request data.
     */
    private static final class Id {

        public static final String GROUP_NAME = "groupname";
        public static final String IBAN = "iban";
    }

}
