package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.SortingHandler;

import de.businesslogics.banking.database.vo.PaymentOriginator;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;

import io.ebean.DB;
import io.ebean.Query;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import models.DtazvOriginatorForm;
import models.MT101OriginatorForm;
import models.OriginatorForm;
import models.SepaOriginatorForm;
import models.TenantSelectForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.payments.editoriginator;
import views.html.payments.neworiginator;
import views.html.payments.originators;

/**
 * Originators of payments: the list with its sorting, paging and tenant choice, deleting and
 * duplicating the originators chosen in it, the new-originator page and the originator page with
 * its delete and duplicate dialogs, and the help page of the originator pages.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public class Originators extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Originators(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /**
     * The page of the online help for creating and editing an originator of the payment type.
     */
    public static String editHelpUrl(PaymentType paymentType) {
        if (paymentType == null) {
            return "payments/originators";
        }
        return switch (paymentType) {
            case SEPA, MANDATE -> "payments/sepa-originator";
            case SEPA_FOREIGN, CHEQUE -> "payments/xml-originator";
            case DTAZV -> "payments/foreign-originator";
            case MT101 -> "payments/mt101-originator";
            case AUSTRIAN_TAX_OFFICE, AUSTRIAN_POSTBAR -> "payments/originators";
        };
    }

    /** The form class of the originators of a payment type: SEPA, DTAZV and MT101 have one. */
    private static Class<? extends OriginatorForm> formClass(PaymentType paymentType) {
        return switch (paymentType) {
            case SEPA -> SepaOriginatorForm.class;
            case DTAZV -> DtazvOriginatorForm.class;
            case MT101 -> MT101OriginatorForm.class;
            default -> null;
        };
    }

    /** The form of a stored originator. */
    private static OriginatorForm formOf(PaymentOriginator originator) {
        return switch (originator.getPaymentType()) {
            case SEPA -> new SepaOriginatorForm(originator);
            case DTAZV -> new DtazvOriginatorForm(originator);
            case MT101 -> new MT101OriginatorForm(originator);
            default -> null;
        };
    }

    private static PaymentType paymentTypeOf(String type) {
        if (type == null) {
            return PaymentType.SEPA;
        }
        try {
            return PaymentType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The originators of the user's tenants (of the chosen tenant only, if one is chosen), sorted
     * by the column chosen in the list (SortingHandler's columns of PMT_ORIGINATOR: 0 name, 1 payment
     * type, 2 tenant, 3 default account; then by name) and cut to the chosen page.
     */
    public Result index(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.PMT_ORIGINATOR);
        Tenant tenant = sorting.getTenant();
        Query<PaymentOriginator> query = PaymentOriginator.findQueryforUser(user);
        if (tenant != null) {
            query.where().eq("tenant", tenant);
        }
        String column = switch (sorting.getSortingColumn()) {
            case 1 -> "paymentType";
            case 2 -> "tenant.name";
            case 3 -> "defaultAccount.name";
            default -> "name";
        };
        if (sorting.isSortingAscending()) {
            query.orderBy().asc(column).orderBy().asc("name");
        } else {
            query.orderBy().desc(column).orderBy().desc("name");
        }
        sorting.computeForQuery(query);
        return ok(originators.render(query.findList(), sorting, tenant, formFactory.form(TenantSelectForm.class), new HashMap<>(),
                request, messagesApi.preferred(request)));
    }

    /** Sorts the list by the column, ascending or descending. */
    public Result indexSort(Http.Request request, Integer sort, boolean ascending) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.PMT_ORIGINATOR).updateSort(sort, ascending);
        return redirect(routes.Originators.index());
    }

    /** Shows the page of the list with the number, of the size. */
    public Result indexWithPage(Http.Request request, Integer pageNumber, Integer pageSize) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.PMT_ORIGINATOR).updatePage(pageNumber, pageSize);
        return redirect(routes.Originators.index());
    }

    /** Shows the originators of the tenant only, or of all the user's tenants without one. */
    public Result indexWithTenant(Http.Request request, Integer tenant) {
        SortingHandler.setTenant(User.getUser(request.attrs().get(Security.USERNAME)), tenant);
        return redirect(routes.Originators.index());
    }

    /** The page for a new originator of the type (SEPA if none is given). */
    public Result create(Http.Request request, String type) {
        Messages messages = messagesApi.preferred(request);
        PaymentType paymentType = paymentTypeOf(type);
        if (paymentType == null || formClass(paymentType) == null) {
            return redirect(routes.Originators.index()).flashing("error", messages.at("error.invalid"));
        }
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        OriginatorForm data = switch (paymentType) {
            case DTAZV -> new DtazvOriginatorForm();
            case MT101 -> new MT101OriginatorForm();
            default -> new SepaOriginatorForm();
        };
        data.loadDefaultFormSettings(user);
        Form<? extends OriginatorForm> form = formFactory.form(data.getClass()).fill(cast(data));
        return ok(neworiginator.render(form, paymentType, new HashMap<>(), request, messages));
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    /** Stores a new originator of the type from the new-originator page. */
    public Result saveNew(Http.Request request, String type) {
        Messages messages = messagesApi.preferred(request);
        PaymentType paymentType = paymentTypeOf(type);
        if (paymentType == null || formClass(paymentType) == null) {
            return redirect(routes.Originators.index()).flashing("error", messages.at("error.invalid"));
        }
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Form<? extends OriginatorForm> form = formFactory.form(formClass(paymentType)).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, user, messages, null);
        }
        Map<String, String> flashMap = new HashMap<>();
        if (form.hasErrors()) {
            return badRequest(neworiginator.render(form, paymentType, flashMap, request, messages));
        }
        PaymentOriginator originator = new PaymentOriginator();
        originator.setPaymentType(paymentType);
        try {
            form.get().store(originator, user);
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to store a new originator", e);
            flashMap.put("error", e.getMessage());
            return internalServerError(neworiginator.render(form, paymentType, flashMap, request, messages));
        }
        return redirect(routes.Originators.edit(originator.getId()));
    }

    /** The originator's page, read only. */
    public Result edit(Http.Request request, Integer id) {
        return show(request, id, false);
    }

    /** The originator's page for changing it. */
    public Result editMode(Http.Request request, Integer id) {
        return show(request, id, true);
    }

    private Result show(Http.Request request, Integer id, boolean editMode) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentOriginator originator = PaymentOriginator.findById(id, user);
        if (originator == null || formClass(originator.getPaymentType()) == null) {
            return redirect(routes.Originators.index()).flashing("error", messages.at("accounts.nopermission"));
        }
        OriginatorForm data = formOf(originator);
        Form<? extends OriginatorForm> form = formFactory.form(data.getClass()).fill(cast(data));
        return ok(editoriginator.render(form, id, originator.getPaymentType(), formFactory.form(TenantSelectForm.class),
                editMode, new HashMap<>(), request, messages));
    }

    /** Stores the changes of an originator from its page in edit mode. */
    public Result update(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentOriginator originator = PaymentOriginator.findById(id, user);
        if (originator == null || formClass(originator.getPaymentType()) == null) {
            return redirect(routes.Originators.index()).flashing("error", messages.at("accounts.nopermission"));
        }
        PaymentType paymentType = originator.getPaymentType();
        Form<? extends OriginatorForm> form = formFactory.form(formClass(paymentType)).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, user, messages, originator);
        }
        Map<String, String> flashMap = new HashMap<>();
        if (!form.hasErrors()) {
            try {
                form.get().store(originator, user);
                return redirect(routes.Originators.edit(id));
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to store originator " + id, e);
                flashMap.put("error", e.getMessage());
            }
        }
        return badRequest(editoriginator.render(form, id, paymentType, formFactory.form(TenantSelectForm.class), true,
                flashMap, request, messages));
    }

    /** Deletes the originator if the user sees it; the deleted originator, or null. */
    private static PaymentOriginator deleteOne(Integer id, User user) {
        PaymentOriginator originator = PaymentOriginator.findById(id, user);
        if (originator != null) {
            DB.delete(originator);
        }
        return originator;
    }

    /** Deletes the originator, from the delete dialog of its page. */
    public Result deleteOriginator(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        PaymentOriginator originator = deleteOne(id, User.getUser(request.attrs().get(Security.USERNAME)));
        if (originator == null) {
            return redirect(routes.Originators.index()).flashing("error", messages.at("accounts.nopermission"));
        }
        return redirect(routes.Originators.index()).flashing("success", messages.at("originators.deleted", originator.getName()));
    }

    /** Deletes the originators chosen in the list. */
    public Result delete(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        int count = 0;
        for (Integer id : Recipients.selectedIds(request)) {
            if (deleteOne(id, user) != null) {
                count++;
            }
        }
        return redirect(routes.Originators.index()).flashing("success", messagesApi.preferred(request).at("originators.deletedCount", count));
    }

    /** The tenant chosen in the duplicate dialog, or null. */
    private Integer chosenTenantId(Http.Request request) {
        Form<TenantSelectForm> tenantForm = formFactory.form(TenantSelectForm.class).bindFromRequest(request);
        return tenantForm.hasErrors() ? null : tenantForm.get().tenantId;
    }

    /**
     * Makes copy a copy of the originator in the tenant: checked as a new originator (its name
     * must be free in that tenant) and stored only if the returned form holds no errors.
     */
    private Form<? extends OriginatorForm> copyTo(PaymentOriginator originator, Integer tenantId, PaymentOriginator copy, User user,
            Messages messages) throws IOException {
        OriginatorForm data = formOf(originator);
        data.tenantId = tenantId;
        Form<? extends OriginatorForm> form = formFactory.form(data.getClass()).fill(cast(data));
        form = data.validate(form, user, messages, null);
        if (!form.hasErrors()) {
            copy.setPaymentType(originator.getPaymentType());
            data.store(copy, user);
        }
        return form;
    }

    /**
     * Copies the originator to the tenant chosen in the duplicate dialog of its page; the copy is
     * checked as a new originator (its name must be free in that tenant) and its page follows.
     */
    public Result duplicateOriginator(Http.Request request, Integer id) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        PaymentOriginator originator = PaymentOriginator.findById(id, user);
        if (originator == null || formClass(originator.getPaymentType()) == null) {
            return redirect(routes.Originators.index()).flashing("error", messages.at("accounts.nopermission"));
        }
        PaymentOriginator copy = new PaymentOriginator();
        try {
            Form<? extends OriginatorForm> form = copyTo(originator, chosenTenantId(request), copy, user, messages);
            if (form.hasErrors()) {
                return redirect(routes.Originators.edit(id)).flashing("error", messages.at(form.errors().getFirst().message()));
            }
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to copy originator " + id, e);
            return redirect(routes.Originators.edit(id)).flashing("error", e.getMessage());
        }
        return redirect(routes.Originators.edit(copy.getId()));
    }

    /**
     * Copies the originators chosen in the list to the tenant chosen beside it, each checked as
     * on its page; the first that can't be copied stops the rest with its error.
     */
    public Result duplicate(Http.Request request) {
        Messages messages = messagesApi.preferred(request);
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Integer tenantId = chosenTenantId(request);
        int count = 0;
        for (Integer id : Recipients.selectedIds(request)) {
            PaymentOriginator originator = PaymentOriginator.findById(id, user);
            if (originator == null || formClass(originator.getPaymentType()) == null) {
                continue;
            }
            try {
                Form<? extends OriginatorForm> form = copyTo(originator, tenantId, new PaymentOriginator(), user, messages);
                if (form.hasErrors()) {
                    return redirect(routes.Originators.index()).flashing("error",
                            originator.getName() + ": " + messages.at(form.errors().getFirst().message()));
                }
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to copy originator " + id, e);
                return redirect(routes.Originators.index()).flashing("error", e.getMessage());
            }
            count++;
        }
        return redirect(routes.Originators.index()).flashing("success", messages.at("originators.duplicated", count));
    }
}
