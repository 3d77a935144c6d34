package controllers;

import static java.nio.charset.StandardCharsets.US_ASCII;

import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.ExportFileFilter;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringJoiner;
import play.i18n.Messages;
import play.libs.Json;
import play.libs.Scala;
import scala.Tuple2;
import scala.collection.immutable.Seq;

/**
 * Automatic exports of statement data: the exports and accounts a user may choose from.
 */
public class AutomaticExports {

    private AutomaticExports() {
    }

    /**
     * The automatic exports of the user's visible tenants as select options (id, name), sorted by
     * name; the tenant is named when the user sees more than one. includeEmpty adds an empty
     * option "-1" first.
     */
    public static Seq<Tuple2<String, String>> getAutomaticExports(String username, boolean includeEmpty) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        User user = User.getUser(username);
        if (user != null && !user.getVisibleTenants().isEmpty()) {
            boolean nameTenant = user.getVisibleTenants().size() > 1;
            for (AutomaticExport export : DB.find(AutomaticExport.class).where().in("tenant", user.getVisibleTenants()).findList()) {
                String name = export.getName() == null ? "" : export.getName();
                if (nameTenant && export.getTenant() != null) {
                    name += " (" + export.getTenant().getName() + ")";
                }
                result.add(new Tuple2<>(export.getId().toString(), name));
            }
        }
        result.sort((o1, o2) -> o1._2.compareTo(o2._2));
        if (includeEmpty) {
            result.add(0, new Tuple2<>("-1", ""));
        }
        return Scala.toSeq(result);
    }

    /**
     * The statement accounts the user sees, limited to those with payment permissions when his
     * statement preferences ask for it.
     */
    public static List<Account> getAccounts(User user) {
        boolean checkPermission = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
                .getBoolean(CmPreferenceConstants.DISPLAY_ONLY_ACCOUNTS_WITH_PAYMENT_PERMISSIONS);
        return Account.findAccounts(user, null, null, checkPermission);
    }

    /**
     * The kinds of statement file an automatic export writes, as select options (the type's name
     * and the name of its format).
     */
    public static Seq<Tuple2<String, String>> getExportTypes(Messages messages) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        for (CmStatement.Type type : CmStatement.Type.values()) {
            result.add(new Tuple2<>(type.name(), formatName(type)));
        }
        return Scala.toSeq(result);
    }

    /** The format of a statement file as banks and users write it, e.g. camt.053 or MT940. */
    private static String formatName(CmStatement.Type type) {
        String name = type.name();
        if (name.startsWith("CAMT")) {
            return "camt." + name.substring("CAMT".length());
        }
        return name;
    }

    /**
     * Parameters of the export form's script (Base64 of JSON): the address that builds an example
     * file name (the pattern is appended as path, the export's name as parameter "exportname"),
     * and whether the user chooses among several tenants, whose folders and accounts the form then
     * filters.
     */
    public static String loadJsParameters(User user, Messages messages) {
        ObjectNode resultJson = Json.newObject();
        resultJson.put("exampleFileNameLink", routes.AutomaticExports.getExampleFileName(null, null).toString());
        resultJson.put("multipleTenants", user != null && user.getManageableTenants().size() > 1);
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(US_ASCII));
    }

    /**
     * The active parts of the export file filter as one line: the exports the list is limited to
     * (the ids in the sorting's "export_ids" property, or the filter's export), the file name and
     * the creation date, separated by commas.
     */
    public static String getFilterDescription(SortingHandler sort, ExportFileFilter filter, User user, Messages messages) {
        StringBuilder result = new StringBuilder();
        String exportIds = sort == null ? null : sort.getProperty("export_ids");
        if (exportIds != null) {
            StringJoiner names = new StringJoiner(", ");
            for (Integer id : GeneralUtils.getSelectionIds(exportIds)) {
                AutomaticExport export = AutomaticExport.findById(id, user);
                if (export != null) {
                    names.add(export.getName());
                }
            }
            result.append(messages.at("autexports.files.filter.exports", names.toString()));
        } else if (filter.getAutomaticExportId() != null) {
            AutomaticExport export = AutomaticExport.findById(filter.getAutomaticExportId(), user);
            if (export != null) {
                result.append(messages.at("autexports.files.filter.export", export.getName()));
            }
        }
        if (filter.getFileName() != null && !filter.getFileName().isEmpty()) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            if (filter.getFileNameComparator() == FilterComparator.Text.STARTS_WITH) {
                result.append(messages.at("autexports.files.filter.filename.startswith", filter.getFileName()));
            } else if (filter.getFileNameComparator() == FilterComparator.Text.ENDS_WITH) {
                result.append(messages.at("autexports.files.filter.filename.endswith", filter.getFileName()));
            } else if (filter.getFileNameComparator() == FilterComparator.Text.CONTAINS_NOT) {
                result.append(messages.at("autexports.files.filter.filename.containsnot", filter.getFileName()));
            } else {
                result.append(messages.at("autexports.files.filter.filename.contains", filter.getFileName()));
            }
        }
        if ((filter.getDateComparator() != null) && (filter.getFromDate() != null)) {
            if (!result.isEmpty()) {
                result.append(", ");
            }
            result.append(messages.at("sent.filter.date", filter.getDateComparator().ordinal(), filter.getFromDate(), filter.getToDate()));
        }
        return result.toString();
    }
}
