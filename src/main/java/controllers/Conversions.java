package controllers;

import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.User;
import io.ebean.Expr;
import java.util.ArrayList;
import java.util.List;
import models.cm.CmUtils;
import play.i18n.Messages;
import play.libs.Scala;
import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

/**
 * Conversions of statements into CSV or Excel files: the formats a user may choose for an export,
 * i.e. the conversions of his tenants (and those of no tenant), and optionally the statement files
 * as fetched (empty value) and PDF ({@link CmUtils#PDF_EXPORT}).
 */
public class Conversions {

    /** Option value of exporting the statement files as fetched, without a conversion. */
    private static final String ORIGINAL_FORMAT = "";

    private Conversions() {
    }

    /**
     * The export formats as select options (value, label): the files as fetched and PDF if asked
     * for, then the conversions the user may use (id, name), sorted by name; a conversion's name
     * is followed by its tenant when the user sees several tenants.
     *
     * @param includeOriginalFormat offer exporting the files as fetched first, with an empty value
     * @param includePdf offer exporting as PDF
     */
    public static Seq<Tuple2<String, String>> conversionOptions(Messages messages, User user, boolean includeOriginalFormat, boolean includePdf) {
        List<Tuple2<String, String>> result = new ArrayList<>();
        for (Tuple3<String, String, String> option : options(user, includeOriginalFormat, includePdf)) {
            result.add(new Tuple2<>(option._1(), option._2()));
        }
        return Scala.toSeq(result);
    }

    /**
     * Like {@link #conversionOptions}, each option with the id of the conversion's tenant (empty
     * for the original format, PDF and conversions of no tenant), so a page can offer only the
     * conversions of the chosen tenant.
     */
    public static Seq<Tuple3<String, String, String>> conversionOptionsWithTenant(Messages messages, User user, boolean includeOriginalFormat, boolean includePdf) {
        return Scala.toSeq(options(user, includeOriginalFormat, includePdf));
    }

    private static List<Tuple3<String, String, String>> options(User user, boolean includeOriginalFormat, boolean includePdf) {
        List<Tuple3<String, String, String>> result = new ArrayList<>();
        if (includeOriginalFormat) {
            result.add(new Tuple3<>(ORIGINAL_FORMAT, "conversions.originalFormat", ""));
        }
        if (includePdf) {
            result.add(new Tuple3<>(CmUtils.PDF_EXPORT, "PDF", ""));
        }
        if (user == null) {
            return result;
        }
        boolean withTenant = user.getVisibleTenants().size() > 1;
        List<Conversion> conversions = user.getVisibleTenants().isEmpty()
                ? DB.find(Conversion.class).where().isNull("tenant").orderBy("name").findList()
                : DB.find(Conversion.class).where().or(Expr.isNull("tenant"), Expr.in("tenant", user.getVisibleTenants())).orderBy("name").findList();
        for (Conversion conversion : conversions) {
            String name = conversion.getName() == null ? "" : conversion.getName();
            String tenantId = "";
            if (conversion.getTenant() != null) {
                tenantId = String.valueOf(conversion.getTenant().getId());
                if (withTenant) {
                    name += " (" + conversion.getTenant().getName() + ")";
                }
            }
            result.add(new Tuple3<>(String.valueOf(conversion.getId()), name, tenantId));
        }
        return result;
    }
}
