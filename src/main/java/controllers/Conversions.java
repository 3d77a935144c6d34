package controllers;

import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import io.ebean.Query;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import javax.inject.Inject;
import models.ConversionForm;
import models.SimpleTextForm;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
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
@Security.Authenticated(AuthenticatorFor.CM.class)
public class Conversions extends Controller {

    /** Option value of exporting the statement files as fetched, without a conversion. */
    private static final String ORIGINAL_FORMAT = "";

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Conversions(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    private static User userOf(Http.Request request) {
        return User.getUser(request.attrs().get(Security.USERNAME));
    }

    /** The conversions of the user's tenants (of the chosen tenant), sorted by name, type or tenant and paged as he chose. */
    public Result index(Http.Request request) {
        User user = userOf(request);
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_CONVERTER);
        Tenant tenant = sorting.getTenant();
        String column = switch (sorting.getSortingColumn()) {
            case 1 -> "type";
            case 2 -> "tenant.name";
            default -> "name";
        };
        Query<Conversion> query = DB.find(Conversion.class).where().in("tenant", tenant == null ? user.getVisibleTenants() : List.of(tenant))
                .orderBy(column + (sorting.isSortingAscending() ? " asc" : " desc") + ", id").query();
        sorting.computeForQuery(query);
        return ok(views.html.cm.conversions.render(query.findList(), sorting, tenant, request, messagesApi.preferred(request)));
    }

    public Result index_sort(Http.Request request, int sort, boolean ascending) {
        new SortingHandler(userOf(request), Sorting.Table.CM_CONVERTER).updateSort(sort, ascending);
        return redirect(routes.Conversions.index());
    }

    public Result index_pageSize(Http.Request request, int pageNumber, int pageSize) {
        new SortingHandler(userOf(request), Sorting.Table.CM_CONVERTER).updatePage(pageNumber, pageSize);
        return redirect(routes.Conversions.index());
    }

    public Result index_Tenant(Http.Request request, int tenantId) {
        SortingHandler.setTenant(userOf(request), tenantId);
        return redirect(routes.Conversions.index());
    }

    /** The form of a new conversion with the defaults for the user's language. */
    public Result newConversion(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        Form<ConversionForm> form = formFactory.form(ConversionForm.class).fill(ConversionForm.getDefault(messages.lang().locale()));
        return ok(views.html.cm.conversion.render(null, form, true, request, messages));
    }

    /** The user's conversion of one of his tenants, or null. */
    private static Conversion conversionOf(User user, Integer id) {
        return DB.find(Conversion.class).where().idEq(id).in("tenant", user.getVisibleTenants()).findOne();
    }

    /** The conversion's page, read only. */
    public Result edit(Http.Request request, Integer id) {
        return page(request, id, false);
    }

    /** The conversion's page in edit mode. */
    public Result editEditMode(Http.Request request, Integer id) {
        return page(request, id, true);
    }

    private Result page(Http.Request request, Integer id, boolean inEditMode) {
        Messages messages = messagesApi.preferred(request);
        Conversion conversion = conversionOf(userOf(request), id);
        if (conversion == null) {
            return redirect(routes.Conversions.index()).flashing("error", messages.at("notFound.title"));
        }
        Form<ConversionForm> form = formFactory.form(ConversionForm.class).fill(ConversionForm.fill(conversion));
        return ok(views.html.cm.conversion.render(id, form, inEditMode, request, messages));
    }

    /**
     * Stores a new conversion (id null) or the changes of one through {@link ConversionForm#validateAndSave}; a mistake
     * brings the form back with its messages. The page posts the field list as one choice per column, in order, which the
     * form takes as one list; a stored conversion keeps its tenant.
     */
    public Result postForm(Http.Request request, Integer id) {
        User user = userOf(request);
        Messages messages = messagesApi.preferred(request);
        Conversion conversion = id == null ? new Conversion() : conversionOf(user, id);
        if (conversion == null) {
            return redirect(routes.Conversions.index()).flashing("error", messages.at("notFound.title"));
        }
        Map<String, String[]> data = new HashMap<>(request.body().asFormUrlEncoded());
        String[] columns = data.get("fields");
        data.put("fields", new String[] {columns == null ? "" : String.join(",", columns)});
        if (id != null) {
            data.put("tenantId", new String[] {conversion.getTenant().getId().toString()});
        }
        Form<ConversionForm> form = formFactory.form(ConversionForm.class).bindFromRequestData(messages.lang(), request.attrs(), data);
        if (!form.hasErrors()) {
            form = form.get().validateAndSave(form, conversion, user, messages.lang().locale());
        }
        if (form.hasErrors()) {
            return badRequest(views.html.cm.conversion.render(id, form, true, request, messages));
        }
        return redirect(routes.Conversions.edit(conversion.getId())).flashing("success", messages.at("conversions.saved"));
    }

    /** The user's conversions (of his tenants or of none) among the ids. */
    private static List<Conversion> conversionsOf(User user, List<Integer> idList) {
        List<Conversion> result = new ArrayList<>();
        for (Conversion conversion : idList.isEmpty() ? List.<Conversion>of() : DB.find(Conversion.class).where().in("id", idList).findList()) {
            if (conversion.getTenant() == null || user.getVisibleTenants().contains(conversion.getTenant())) {
                result.add(conversion);
            }
        }
        return result;
    }

    /** The question before deleting the selected conversions (their ids posted as text, one list or each chosen), with the automatic exports using each. */
    public Result askDelete(Http.Request request) {
        return ask(request, Recipients.selectedIds(request));
    }

    /** The question before deleting one conversion. */
    public Result askDeleteConversion(Http.Request request, Integer id) {
        return ask(request, List.of(id));
    }

    private Result ask(Http.Request request, List<Integer> ids) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<Conversion> conversions = conversionsOf(user, ids);
        if (conversions.isEmpty()) {
            return redirect(routes.Conversions.index()).flashing("error", messages.at("notFound.title"));
        }
        Map<Conversion, Integer> info = new LinkedHashMap<>();
        for (Conversion conversion : conversions) {
            info.put(conversion, DB.find(AutomaticExport.class).where().eq("conversion", conversion).findCount());
        }
        String idList = conversions.stream().map(c -> c.getId().toString()).collect(Collectors.joining(","));
        return ok(views.html.cm.conversionDelete.render(idList, conversions.size(), info, request, messages));
    }

    /** Deletes the posted conversions; automatic exports that used one copy the statement files as fetched from then on. */
    public Result delete(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<Conversion> conversions = conversionsOf(user, GeneralUtils.getSelectionIds(formFactory.form(SimpleTextForm.class).bindFromRequest(request).get().text));
        for (Conversion conversion : conversions) {
            io.ebean.DB.update(AutomaticExport.class).setNull("conversion").where().eq("conversion", conversion).update();
            DB.delete(conversion);
        }
        if (conversions.isEmpty()) {
            return redirect(routes.Conversions.index()).flashing("error", messages.at("notFound.title"));
        }
        return redirect(routes.Conversions.index()).flashing("success", messages.at("conversions.deleted", conversions.size()));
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
