/*
 * Serves the pages for payment recipients and SEPA direct debit mandates; the boolean mandates
 * picks which of the two sets every action works on. A payment type is resolved through
 * paymentTypeOf and pageTypes and picks its form class in formClass; each form validates itself
 * and stores into a PaymentRecipient. New, edited, duplicated and imported recipients all pass
 * through RecipientForm.store, and every lookup by id goes through find, which restricts to the
 * user's tenants. The CSV import keeps the parsed upload in a workspace file between the column
 * assignment and the final store. Verification-of-payee names are read from the stored SEPA data
 * through SepaRecipientData.
 */
package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.CsvImport;
import controllers.util.GeneralUtils;
import controllers.util.TenantUtils;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.payments.api.PreferenceUtil;
import de.businesslogics.banking.sepa.api.SepaMandateData;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import io.ebean.DB;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.inject.Inject;
import models.ChequeRecipientForm;
import models.CsvImportInfo;
import models.DtazvRecipientForm;
import models.PaymentCsvImportForm;
import models.RecipientForm;
import models.SepaForeignRecipientForm;
import models.SepaMandateForm;
import models.SepaRecipientForm;
import models.TenantSelectForm;
import models.payments.LoadVopRecipientNamesForm;
import models.payments.PaymentConversionHandler;
import org.apache.pekko.stream.javadsl.Flow;
import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Files;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import play.mvc.WebSocket;
import views.html.payments.loadVopRecipientNames;
import views.html.payments.recipient;
import views.html.payments.recipients;
import views.html.payments.recipientsimport;
import views.html.payments.recipientsimportcolumns;

/**
 * Payment recipients and SEPA direct debit mandates (mandates true): the list, the page of a new
 * and of a stored recipient, deleting and duplicating, the CSV import and taking over the names
 * that the verification of payee returned. Also the verification-of-payee state of a changed SEPA
 * recipient, and the data of a recipient's earlier version that is shown next to a change awaiting
 * release by a second user.
 */
@Security.Authenticated(AuthenticatorFor.Payment.class)
public class Recipients extends Controller {

    /**
     * Binds and fills the recipient, tenant and import forms.
     */
    private final FormFactory formFactory;
    /**
     * Gives the request's preferred messages for pages and flash texts.
     */
    private final MessagesApi messagesApi;

    @Inject
    public Recipients(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /**
     * The verification-of-payee result belongs to the IBAN and name it was made for: once either
     * changes, the result is removed, so the recipient counts as not verified.
     *
     * @param recipientData the recipient data about to be saved
     * @param ibanChanged whether the IBAN was changed
     * @param nameChanged whether the name was changed
     */
    public static void updateVopStatusAfterRecipientChanged(SepaRecipientData recipientData, boolean ibanChanged, boolean nameChanged) {
        // Nothing is cleared for null data or when neither value changed. Otherwise all five
        // verification fields are reset together, so no part of an old result remains.
        if (recipientData == null || !(ibanChanged || nameChanged)) {
            return;
        }
        recipientData.setVopDate(null);
        recipientData.setVopResult(null);
        recipientData.setVopName(null);
        recipientData.setVopReason(null);
        recipientData.setVopAdditionalInfo(null);
    }

    /**
     * The data of the earlier version of a SEPA recipient.
     *
     * @param historicRecipient the earlier version, may be null
     * @return its data, or null if there is none or it can't be read
     */
    public static SepaRecipientData getHistoricFourEyesSepaRecipient(PaymentRecipient historicRecipient) {
        if (historicRecipient == null) {
            return null;
        }
        SepaRecipientData data = new SepaRecipientData();
        try {
            // setPaymentRecipient reads the stored data of the earlier version. Its IOException is
            // logged and turned into null, so callers get null both for an unreadable and for a
            // missing version.
            data.setPaymentRecipient(historicRecipient);
        } catch (IOException e) {
            BLLoggerPlay.error("Could not read the earlier version of recipient " + historicRecipient.getId(), e);
            return null;
        }
        return data;
    }

    /**
     * The data of the earlier version of a SEPA direct debit mandate.
     *
     * @param historicRecipient the earlier version, may be null
     * @return its data, or null if there is none or it can't be read
     */
    public static SepaMandateData getHistoricFourEyesSepaMandateRecipient(PaymentRecipient historicRecipient) {
        if (historicRecipient == null) {
            return null;
        }
        SepaMandateData data = new SepaMandateData();
        try {
            // Same reading as for SEPA recipients, into mandate data; a read failure gives null.
            data.setPaymentRecipient(historicRecipient);
        } catch (IOException e) {
            BLLoggerPlay.error("Could not read the earlier version of mandate " + historicRecipient.getId(), e);
            return null;
        }
        return data;
    }

    /** The payment types of the recipients listed: mandates, or every other type. */
    private static List<PaymentType> listTypes(boolean mandates) {
        if (mandates) {
            // The mandate list shows only mandates.
            return List.of(PaymentType.MANDATE);
        }
        // The enum values are copied into a mutable list so MANDATE can be removed. Every other
        // type is listed, including any that formClass gives no form for.
        List<PaymentType> types = new ArrayList<>(Arrays.asList(PaymentType.values()));
        types.remove(PaymentType.MANDATE);
        return types;
    }

    /** The payment types whose recipients have a form, and so a page: mandates, or the recipients of the others. */
    private static List<PaymentType> pageTypes(boolean mandates) {
        // Unlike listTypes, only these types can be opened, created or imported through a page.
        return mandates ? List.of(PaymentType.MANDATE)
            : List.of(PaymentType.SEPA, PaymentType.SEPA_FOREIGN, PaymentType.DTAZV, PaymentType.CHEQUE);
    }

    /**
     * Gives null for any other type; edit, update and duplicate treat that as a recipient they
     * cannot handle.
     */
    private static Class<? extends RecipientForm> formClass(PaymentType paymentType) {
        return switch (paymentType) {
            case SEPA -> SepaRecipientForm.class;
            case SEPA_FOREIGN -> SepaForeignRecipientForm.class;
            case MANDATE -> SepaMandateForm.class;
            case DTAZV -> DtazvRecipientForm.class;
            case CHEQUE -> ChequeRecipientForm.class;
            default -> null;
        };
    }

    /**
     * Where formClass gives null, this falls back to a SEPA form; edit, update and duplicate call
     * it only after formClass accepted the type.
     */
    private static RecipientForm formOf(PaymentRecipient paymentRecipient) {
        return switch (paymentRecipient.getPaymentType()) {
            case SEPA_FOREIGN -> new SepaForeignRecipientForm(paymentRecipient);
            case MANDATE -> new SepaMandateForm(paymentRecipient);
            case DTAZV -> new DtazvRecipientForm(paymentRecipient);
            case CHEQUE -> new ChequeRecipientForm(paymentRecipient);
            default -> new SepaRecipientForm(paymentRecipient);
        };
    }

    /**
     * A missing type means SEPA, or MANDATE in the mandate list. An unknown name, or a type not
     * offered for this list (e.g. "MANDATE" with mandates false), gives null, which callers answer
     * with the invalid-input redirect.
     */
    private static PaymentType paymentTypeOf(String type, boolean mandates) {
        if (type == null) {
            return mandates ? PaymentType.MANDATE : PaymentType.SEPA;
        }
        try {
            PaymentType paymentType = PaymentType.valueOf(type);
            return pageTypes(mandates).contains(paymentType) ? paymentType : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The raw Class types the form by the data's runtime class, so a SepaMandateForm instance is
     * filled as SepaMandateForm rather than as RecipientForm.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Form<? extends RecipientForm> filled(RecipientForm data) {
        return formFactory.form((Class) data.getClass()).fill(data);
    }

    private static User user(Http.Request request) {
        // Looked up by the name the authenticator put on the request.
        return User.getUser(request.attrs().get(Security.USERNAME));
    }

    private static PaymentRecipient find(Integer id, User user) {
        // A null id, an unknown id or a recipient outside the user's tenants all give null.
        return (id == null) ? null : PaymentRecipient.findByIdAndTenants(id, user.getTenants());
    }

    /** The SEPA recipients of the user whose name differs from the one the verification of payee returned. */
    private static List<LoadVopRecipientNamesForm.RecipientVopResult> vopNameCandidates(User user) {
        List<LoadVopRecipientNamesForm.RecipientVopResult> result = new ArrayList<>();
        // Reads the stored data of every SEPA recipient of the user's tenants, so the cost grows
        // with their number.
        for (PaymentRecipient pr : PaymentRecipient.findRecipientsForPaymentType(PaymentType.SEPA, user.getTenants())) {
            String vopName = vopNameOf(pr);
            // Left out are recipients with no or an empty verification name, and those whose name
            // already equals it.
            if (vopName != null && !vopName.isEmpty() && !vopName.equals(pr.getName())) {
                result.add(new LoadVopRecipientNamesForm.RecipientVopResult(pr.getId(), vopName, pr.getName()));
            }
        }
        return result;
    }

    private static String vopNameOf(PaymentRecipient pr) {
        // Only SEPA recipients carry a verification-of-payee name here; other types give null
        // without reading.
        if (pr.getPaymentType() != PaymentType.SEPA) {
            return null;
        }
        SepaRecipientData data = new SepaRecipientData();
        try {
            data.setPaymentRecipient(pr);
        } catch (IOException e) {
            // A read failure is logged and counts as no name.
            BLLoggerPlay.error("Could not read recipient " + pr.getId(), e);
            return null;
        }
        return data.getVopName();
    }

    /** The recipients (or mandates) of the user's tenants. */
    public Result index(Http.Request request, boolean mandates) {
        User user = user(request);
        // Lists the recipients of the list's types across the user's tenants, passing an empty
        // search text.
        List<PaymentRecipient> list = PaymentRecipient.findRecipientsByNameOrAccountNumberLike(listTypes(mandates), "", user.getTenants());
        // The link for taking over verification names appears only in the recipient list, and only
        // with at least one candidate; this reads all SEPA recipients on each list view.
        boolean vopNames = !mandates && !vopNameCandidates(user).isEmpty();
        return ok(recipients.render(list, pageTypes(mandates), mandates, vopNames, new HashMap<>(), request,
                messagesApi.preferred(request)));
    }

    /** The page for a new recipient of the type (SEPA, or a mandate, if none is given). */
    public Result create(Http.Request request, String type, boolean mandates) {
        Messages messages = messagesApi.preferred(request);
        PaymentType paymentType = paymentTypeOf(type, mandates);
        // A type this list does not offer sends the user back to the list with an invalid-input
        // error.
        if (paymentType == null) {
            return redirect(routes.Recipients.index(mandates)).flashing("error", messages.at("error.invalid"));
        }
        // SEPA is the default branch; MANDATE gets its start values from SepaMandateForm.createNew
        // rather than an empty form.
        RecipientForm data = switch (paymentType) {
            case SEPA_FOREIGN -> new SepaForeignRecipientForm();
            case MANDATE -> SepaMandateForm.createNew();
            case DTAZV -> new DtazvRecipientForm();
            case CHEQUE -> new ChequeRecipientForm();
            default -> new SepaRecipientForm();
        };
        // A new recipient has no id and no verification name, and the tenant form starts empty.
        return ok(recipient.render(filled(data), paymentType, null, mandates, null, formFactory.form(TenantSelectForm.class),
                new HashMap<>(), request, messages));
    }

    /** Stores a new recipient of the type from its page. */
    public Result saveNew(Http.Request request, String type, boolean mandates) {
        Messages messages = messagesApi.preferred(request);
        PaymentType paymentType = paymentTypeOf(type, mandates);
        if (paymentType == null) {
            return redirect(routes.Recipients.index(mandates)).flashing("error", messages.at("error.invalid"));
        }
        // The posted form is bound to the class of the type and stored into a fresh
        // PaymentRecipient. The null id tells store the recipient is new.
        return store(request, formFactory.form(formClass(paymentType)).bindFromRequest(request), paymentType, null,
                new PaymentRecipient(), mandates, messages);
    }

    /** The page of a stored recipient. */
    public Result edit(Http.Request request, Integer id, boolean mandates) {
        Messages messages = messagesApi.preferred(request);
        PaymentRecipient pr = find(id, user(request));
        // A missing recipient, one of another tenant or one whose type has no form is answered
        // like invalid input.
        if (pr == null || formClass(pr.getPaymentType()) == null) {
            return redirect(routes.Recipients.index(mandates)).flashing("error", messages.at("error.invalid"));
        }
        // The page of a stored SEPA recipient also gets its verification name, if any, for the
        // dialog that takes it over.
        return ok(recipient.render(filled(formOf(pr)), pr.getPaymentType(), id, mandates, vopNameOf(pr),
                formFactory.form(TenantSelectForm.class), new HashMap<>(), request, messages));
    }

    /** Stores the changes of a recipient from its page. */
    public Result update(Http.Request request, Integer id, boolean mandates) {
        Messages messages = messagesApi.preferred(request);
        PaymentRecipient pr = find(id, user(request));
        if (pr == null || formClass(pr.getPaymentType()) == null) {
            return redirect(routes.Recipients.index(mandates)).flashing("error", messages.at("error.invalid"));
        }
        // The form class comes from the stored type, not from the request, so an update never
        // changes a recipient's type.
        return store(request, formFactory.form(formClass(pr.getPaymentType())).bindFromRequest(request), pr.getPaymentType(),
                id, pr, mandates, messages);
    }

    private Result store(Http.Request request, Form<? extends RecipientForm> form, PaymentType paymentType, Integer id,
            PaymentRecipient pr, boolean mandates, Messages messages) {
        User user = user(request);
        Map<String, String> flashMap = new HashMap<>();
        if (!form.hasErrors()) {
            // validate runs only on a form that bound without errors, since get() needs it. It may
            // add errors, and it fills flashMap with texts for the next page.
            form = form.get().validate(form, messages, user, flashMap);
        }
        if (!form.hasErrors()) {
            try {
                // store writes into pr, so pr.getId() below is read after store and holds the id
                // of a new recipient as well.
                form.get().store(pr, user);
                return redirect(routes.Recipients.edit(pr.getId(), mandates)).flashing(flashMap);
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to store recipient " + id, e);
                // A storing failure keeps the user on the page, with the exception's message as
                // flash error.
                flashMap.put("error", e.getMessage());
            }
        }
        // The verification name is looked up only for an existing recipient.
        return badRequest(recipient.render(form, paymentType, id, mandates, (id == null) ? null : vopNameOf(pr),
                formFactory.form(TenantSelectForm.class), flashMap, request, messages));
    }

    /** The ids of the selected entries of a list (recipients, automatic exports, conversions): the values of the field "text", each a comma-separated list. */
    static List<Integer> selectedIds(Http.Request request) {
        // Also used for automatic exports and conversions, so the field name "text" is shared with
        // those lists.
        List<Integer> ids = new ArrayList<>();
        Map<String, String[]> body = request.body().asFormUrlEncoded();
        // A body that is not form-encoded, or one without "text", gives an empty list. For
        // example, text=3,7 and text=9 give [3, 7, 9], with duplicates kept.
        if (body != null && body.get("text") != null) {
            for (String text : body.get("text")) {
                ids.addAll(GeneralUtils.getSelectionIds(text));
            }
        }
        return ids;
    }

    /** Deletes the recipients selected in the list. */
    public Result delete(Http.Request request, boolean mandates) {
        return deleteRecipients(request, selectedIds(request), mandates);
    }

    /** Deletes one recipient. */
    public Result deleteRecipient(Http.Request request, boolean mandates, Integer id) {
        return deleteRecipients(request, List.of(id), mandates);
    }

    /**
     * Ids that are missing or belong to other tenants are skipped. The flashed count covers only
     * the recipients actually deleted.
     */
    private Result deleteRecipients(Http.Request request, List<Integer> ids, boolean mandates) {
        User user = user(request);
        int count = 0;
        for (Integer id : ids) {
            PaymentRecipient pr = find(id, user);
            if (pr != null) {
                DB.delete(pr);
                count++;
            }
        }
        return redirect(routes.Recipients.index(mandates)).flashing("success",
                messagesApi.preferred(request).at("recipients.deleted", count));
    }

    /** Copies the recipients selected in the list to the chosen tenant. */
    public Result duplicate(Http.Request request, boolean mandates) {
        return duplicateRecipients(request, selectedIds(request), mandates);
    }

    /** Copies one recipient to the chosen tenant; its copy's page follows. */
    public Result duplicateRecipient(Http.Request request, boolean mandates, Integer id) {
        return duplicateRecipients(request, List.of(id), mandates);
    }

    private Result duplicateRecipients(Http.Request request, List<Integer> ids, boolean mandates) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        Form<TenantSelectForm> tenantForm = formFactory.form(TenantSelectForm.class).bindFromRequest(request);
        // A form with errors leaves the tenant null, and the tenant check below rejects it.
        Integer tenantId = tenantForm.hasErrors() ? null : tenantForm.get().tenantId;
        // The target tenant is checked once, before any copy is made, so a rejected tenant copies
        // nothing.
        String tenantError = TenantUtils.checkTenantId(tenantId, user);
        if (tenantError != null) {
            return redirect(routes.Recipients.index(mandates)).flashing("error", messages.at(tenantError));
        }
        // Holds the last copy made, for the redirect to its page when exactly one recipient was
        // copied.
        PaymentRecipient copy = null;
        int count = 0;
        try {
            for (Integer id : ids) {
                PaymentRecipient pr = find(id, user);
                // Recipients not found, or of types without a form, are skipped and not counted.
                if (pr != null && formClass(pr.getPaymentType()) != null) {
                    RecipientForm data = formOf(pr);
                    // Each copy is filled from the original's form, without an id and with the
                    // chosen tenant, and stored into a new PaymentRecipient.
                    data.id = null;
                    data.tenantId = tenantId;
                    // the account as stored, not as the page shows it (validate() takes out the spaces)
                    if (data instanceof SepaRecipientForm sepa && sepa.iban != null) sepa.iban = sepa.iban.replaceAll(" ", "");
                    if (data instanceof DtazvRecipientForm azv && azv.accountNumber != null) azv.accountNumber = azv.accountNumber.replaceAll(" ", "");
                    copy = new PaymentRecipient();
                    data.store(copy, user);
                    count++;
                }
            }
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to copy a recipient", e);
            return redirect(routes.Recipients.index(mandates)).flashing("error", e.getMessage());
        }
        // One id that gave one copy opens the copy's page; every other case returns to the list
        // with the count.
        if (count == 1 && ids.size() == 1) {
            return redirect(routes.Recipients.edit(copy.getId(), mandates));
        }
        return redirect(routes.Recipients.index(mandates)).flashing("success", messages.at("recipients.duplicated", count));
    }

    /** The fields of the import of SEPA recipients or mandates: the columns they are read from. */
    private static List<CsvImport.Field> importFields(boolean mandates) {
        // The field ids ("displayName", "name", "iban", …) are the keys each row is bound by, and
        // importFileStore also reads "displayName" and "name" by these literals. Mandates add
        // their reference, sign date and sequence type.
        List<CsvImport.Field> fields = new ArrayList<>();
        fields.add(CsvImport.Field.getTextField("GeneralMessages.displayName", "displayName", false));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.recipient", "name", true));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.accountNumberIban", "iban", true));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.bic", "bic", false));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.purpose", "purpose", false));
        fields.add(CsvImport.Field.getTextField("GeneralMessages.country", "country", false));
        if (mandates) {
            fields.add(CsvImport.Field.getTextField("GeneralMessages.mandateReference", "mandateId", true));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.mandateSignDate", "signDate", true));
            fields.add(CsvImport.Field.getTextField("GeneralMessages.sequenceType", "sequenceType", false));
        }
        return fields;
    }

    /** The page for the file of the recipient (or mandate) import. */
    public Result importFile(Http.Request request, boolean mandates) {
        // Each list starts its import with its own default type name, SEPA or MANDATE.
        return ok(recipientsimport.render(formFactory.form(TenantSelectForm.class), mandates ? "MANDATE" : "SEPA", mandates,
                new HashMap<>(), request, messagesApi.preferred(request)));
    }

    /**
     * The import in two steps. Without a file id the uploaded file is read and kept, and the
     * column assignment follows, with the columns whose headline names a field assigned to it.
     * With the id of the kept file, every row is checked as the recipient's page checks it; only
     * when all rows are fine, they are stored.
     */
    public Result importFileStore(Http.Request request, String paymentType, Integer tenantId, String fileId, boolean mandates) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        PaymentType type = paymentTypeOf(paymentType, mandates);
        // The type must be offered for this list, and its form class must be SepaRecipientForm or
        // a subclass of it; any other type is refused.
        if (type == null || !SepaRecipientForm.class.isAssignableFrom(formClass(type))) {
            return redirect(routes.Recipients.importFile(mandates)).flashing("error", messages.at("error.invalid"));
        }
        // The first step has no file id yet: the upload is read and the column assignment page
        // follows.
        if (fileId == null || fileId.isEmpty()) {
            return importUpload(request, type, tenantId, mandates, user, messages);
        }
        WorkspaceFile file = CsvImport.getFileById(fileId);
        File f = (file == null) ? null : WorkspaceFileSystem.getFile(file);
        // Both the kept file and the tenant come back as request values in the second step, so
        // both are checked again here.
        if (f == null || !f.isFile() || TenantUtils.checkTenantId(tenantId, user) != null) {
            return redirect(routes.Recipients.importFile(mandates)).flashing("error", messages.at("payment.importfilenotfound"));
        }
        String[][] content = new PaymentCsvImportForm().loadFromForm(user, null, null, null, null, null, f);
        DynamicForm form = formFactory.form().bindFromRequest(request);
        Map<String, String> rawData = form.rawData();
        // Whether row 0 is a headline is posted back from the column page, which got it from the
        // upload step.
        boolean hasHeadline = "true".equals(rawData.get("hasHeadline"));
        List<CsvImport.Field> fields = importFields(mandates);
        Form<DynamicForm.Dynamic> checked = form;
        for (CsvImport.Field field : fields) {
            // A mandatory field needs a column index or a fixed value under "<field>_fix". For
            // example, "iban" and "iban_fix" both empty add a required error to "iban".
            if (field.isMandatory() && isEmpty(rawData.get(field.getFieldId())) && isEmpty(rawData.get(field.getFieldId() + "_fix"))) {
                checked = checked.withError(field.getFieldId(), messages.at("error.required"));
            }
        }
        List<RecipientForm> rows = new ArrayList<>();
        if (!checked.hasErrors()) {
            // Row 0 is skipped when the file has a headline. Errors number rows from 1 as in the
            // file, so with a headline the first data row is reported as row 2.
            for (int i = hasHeadline ? 1 : 0; i < content.length; i++) {
                Map<String, String> values = new HashMap<>();
                for (CsvImport.Field field : fields) {
                    values.put(field.getFieldId(), cell(rawData, content[i], field.getFieldId()));
                }
                // A row without a display name takes the recipient's name as its display name.
                if (values.get("displayName").isEmpty()) {
                    values.put("displayName", values.get("name"));
                }
                // Every row goes to the tenant checked above.
                values.put("tenantId", tenantId.toString());
                // Each row is bound and validated as the recipient's page would do it, with a
                // throwaway flash map.
                Form<? extends RecipientForm> row = formFactory.form(formClass(type)).bind(messages.lang(), request.attrs(), values);
                if (!row.hasErrors()) {
                    row = row.get().validate(row, messages, user, new HashMap<>());
                }
                for (ValidationError error : row.errors()) {
                    // The errors of every row are collected as global errors, each prefixed with
                    // its row number and field, so the whole file is reported at once.
                    checked = checked.withGlobalError((i + 1) + ": " + error.key() + ": " + messages.at(error.message(), error.arguments()));
                }
                if (!row.hasErrors()) {
                    rows.add(row.get());
                }
            }
        }
        // An error in any row stores nothing, and the column page is shown again with all
        // messages.
        if (checked.hasErrors()) {
            return badRequest(recipientsimportcolumns.render(checked, tenantId, type.name(), fileId, fields, content, mandates,
                    request, messages));
        }
        try {
            // Rows are stored one by one. A failure part way leaves the earlier rows stored and
            // the kept file in place.
            for (RecipientForm row : rows) {
                row.store(new PaymentRecipient(), user);
            }
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to store imported recipients", e);
            return redirect(routes.Recipients.index(mandates)).flashing("error", e.getMessage());
        }
        // The kept file is deleted only after every row was stored.
        WorkspaceFileSystem.delete(file);
        return redirect(routes.Recipients.index(mandates)).flashing("success", messages.at("recipients.imported", rows.size()));
    }

    private Result importUpload(Http.Request request, PaymentType type, Integer tenantId, boolean mandates, User user,
            Messages messages) {
        Http.MultipartFormData<Files.TemporaryFile> body = request.body().asMultipartFormData();
        Form<TenantSelectForm> tenantForm = formFactory.form(TenantSelectForm.class).bindFromRequest(request);
        // A tenant id in the URL takes precedence; otherwise it is taken from the posted tenant
        // form.
        if (tenantId == null && !tenantForm.hasErrors()) {
            tenantId = tenantForm.get().tenantId;
        }
        String tenantError = TenantUtils.checkTenantId(tenantId, user);
        if (tenantError != null) {
            return badRequest(recipientsimport.render(tenantForm.withError("tenantId", messages.at(tenantError)), type.name(),
                    mandates, new HashMap<>(), request, messages));
        }
        // After the check, the id is replaced by that of the tenant found for it and the user.
        tenantId = TenantUtils.getTenantByIdAndUser(tenantId, user).getId();
        Http.MultipartFormData.FilePart<Files.TemporaryFile> part = (body == null) ? null : body.getFile("import_recipient_file");
        String[][] content;
        try {
            // No uploaded part reads as empty content. A read error is logged and treated the
            // same, so both end in the file-not-found error below.
            content = (part == null) ? new String[0][] : PaymentConversionHandler.readFile(part.getRef().path().toFile(), null).getContent();
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to read the recipient import file of user " + user.getName(), e);
            content = new String[0][];
        }
        if (content.length == 0) {
            return badRequest(recipientsimport.render(tenantForm.withGlobalError(messages.at("payment.importfilenotfound")),
                    type.name(), mandates, new HashMap<>(), request, messages));
        }
        String fileId;
        try {
            // The parsed rows are written to a workspace file; the column page posts its id back
            // for the second step.
            fileId = CsvImport.writeDataToFile(content);
        } catch (IOException | java.security.GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to keep the recipient import file of user " + user.getName(), e);
            return redirect(routes.Recipients.importFile(mandates)).flashing("error", e.getMessage());
        }
        List<CsvImport.Field> fields = importFields(mandates);
        Map<String, String> dataMap = new HashMap<>();
        // The first row counts as a headline when none of its cells contains a digit. A row with
        // "12" in any cell is taken as data.
        boolean headline = Arrays.stream(content[0]).noneMatch(cell -> (cell != null) && cell.matches(".*\\d.*"));
        dataMap.put("hasHeadline", String.valueOf(headline));
        if (headline) {
            for (CsvImport.Field field : fields) {
                for (int i = 0; i < content[0].length; i++) {
                    // A headline cell equal to a field id, ignoring case and surrounding spaces,
                    // preassigns that column, and the first match wins. For example, "IBAN" in
                    // column 2 sets iban to "2".
                    if (content[0][i] != null && field.getFieldId().equalsIgnoreCase(content[0][i].trim())) {
                        dataMap.put(field.getFieldId(), String.valueOf(i));
                        break;
                    }
                }
            }
        }
        // Only the preassigned columns and the headline flag fill the form; the user completes the
        // rest.
        Form<DynamicForm.Dynamic> form = formFactory.form().bind(messages.lang(), request.attrs(), dataMap);
        return ok(recipientsimportcolumns.render(form, tenantId, type.name(), fileId, fields, content, mandates, request, messages));
    }

    private static boolean isEmpty(String s) {
        // Spaces alone count as empty.
        return s == null || s.trim().isEmpty();
    }

    /** The trimmed value of the column assigned to the field, or else its fixed value; "" for none. */
    private static String cell(Map<String, String> rawData, String[] row, String fieldId) {
        // An assigned column wins over the fixed value. A non-numeric or out-of-range column gives
        // "" and does not fall back to the fixed value.
        String column = rawData.get(fieldId);
        if (!isEmpty(column)) {
            try {
                int index = Integer.parseInt(column.trim());
                // For example, column "1" on the row {"a", " b "} gives "b", while column "5" on
                // that row gives "".
                return (row != null && index >= 0 && index < row.length && row[index] != null) ? row[index].trim() : "";
            } catch (NumberFormatException e) {
                return "";
            }
        }
        String fixed = rawData.get(fieldId + "_fix");
        return (fixed == null) ? "" : fixed.trim();
    }

    /**
     * Takes over the names that the verification of payee returned: with a recipient id for that
     * recipient (its page's dialog), without one for the recipients selected on the page that
     * lists them all (loadVopRecipientNames), which a post with "load" shows.
     */
    public Result updateVopNames(Http.Request request, Integer recipientId) {
        Messages messages = messagesApi.preferred(request);
        User user = user(request);
        // With an id, one recipient is updated and its page opens again, always in the recipient
        // list rather than the mandate list.
        if (recipientId != null) {
            PaymentRecipient pr = find(recipientId, user);
            if (pr == null || !takeVopName(pr, user)) {
                return redirect(routes.Recipients.index(false)).flashing("error", messages.at("error.invalid"));
            }
            return redirect(routes.Recipients.edit(recipientId, false));
        }
        Map<String, String[]> body = request.body().asFormUrlEncoded();
        // A post with "load" shows only the page of candidates and changes nothing.
        if (body != null && body.containsKey("load")) {
            return ok(loadVopRecipientNames.render(vopNameCandidates(user), formFactory.form(LoadVopRecipientNamesForm.class),
                    request, messages));
        }
        Form<LoadVopRecipientNamesForm> form = formFactory.form(LoadVopRecipientNamesForm.class).bindFromRequest(request);
        int count = 0;
        if (!form.hasErrors()) {
            for (Map.Entry<Integer, Boolean> entry : form.get().selectedRecipients.entrySet()) {
                // Only entries checked true are looked up, and only within the user's tenants.
                PaymentRecipient pr = Boolean.TRUE.equals(entry.getValue()) ? find(entry.getKey(), user) : null;
                if (pr != null && takeVopName(pr, user)) {
                    count++;
                }
            }
        }
        return redirect(routes.Recipients.index(false)).flashing("success", messages.at("recipients.vopNameUpdate.done", count));
    }

    /** The recipient's name becomes the name the verification of payee returned; false if there is none. */
    private static boolean takeVopName(PaymentRecipient pr, User user) {
        // Without a verification name nothing is saved, and false is returned.
        String vopName = vopNameOf(pr);
        if (vopName == null || vopName.isEmpty()) {
            return false;
        }
        SepaRecipientData data = new SepaRecipientData();
        try {
            data.setPaymentRecipient(pr);
            data.setName(vopName);
            // Saved with the user's four-eyes preference for recording recipients, so the change
            // may have to be released by a second user before it applies.
            data.save(user, PreferenceUtil.useFourEyesForRecipientRecording(user));
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to store the name of recipient " + pr.getId(), e);
            return false;
        }
        return true;
    }

    /** Web socket of the column assignment page of the import. */
    public WebSocket csvImportController() {
        // Each socket gets its own import info. Each text message is handed to it and answered
        // with an empty string.
        CsvImportInfo info = new CsvImportInfo();
        return WebSocket.Text.accept(request -> Flow.<String, String>fromFunction(in -> {
            info.handleRequest(in);
            return "";
        }).watchTermination((notUsed, stage) -> {
            // When the stream ends, normally or with an error, info.closed() runs after a delay of
            // 5 seconds.
            stage.whenCompleteAsync((result, throwable) -> info.closed(),
                                    CompletableFuture.delayedExecutor(5000, TimeUnit.MILLISECONDS));
            return "";
        }));
    }
}
