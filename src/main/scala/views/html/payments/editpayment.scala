/*
 * Renders the detail page of one stored payment, and the context type decides which parts appear:
 * hidden action forms and dialogs for open payments, save-as dialogs for signed payments, folder
 * dialogs, and an action menu. The render and f members forward to apply, which defines small
 * local helpers for the user, title, lock state and field constructors. It then emits one sequence
 * inside main: breadcrumbs, the error alert, the context-specific forms and modals, the action
 * menu, and finally the payment form or a fallback notice. Menu entries open modals by the same
 * ids the modals are given earlier on the page.
 */
package views.html.payments

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PreferenceUtil
import de.businesslogics.banking.database.vo.{PaymentFolder, User}
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType
import models.{DeleteFolderForm, GenerateOpenPaymentFromTemplateForm, MovePaymentToFolderForm, PaymentFolderForm, PaymentForm, PeriodicParametersForm, SimpleSelectionForm, SimpleTextForm}
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.twirl.api.{Html, TwirlFeatureImports}
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.{Menu, Utils}
import views.html.{breadcrumbs, foldermodals, globalErrors, javascript, main, modal, navbar, navbarbutton, submitbutton}
import views.html.forms.{select, text}
import views.html.helper.{CSRF, FieldConstructor, form => htmlForm}

/**
 * Eighteen template parameters: the sixteen explicit ones plus the implicit request and messages.
 */
object editpayment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template18[Form[_ <: PaymentForm],PaymentContextType,Integer,PmtType,Class[_ <: PaymentForm],String,PaymentFolder,Form[SimpleSelectionForm],Form[MovePaymentToFolderForm],Form[DeleteFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[SimpleTextForm],Form[PeriodicParametersForm],Form[GenerateOpenPaymentFromTemplateForm],java.lang.Boolean,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A call to an action that the Scala reverse routers do not offer: the edit page and the update
   * of an open payment, and the update of a periodic payment, with the paths conf/routes gives
   * them (the payment id as query parameter).
   */
  private def paymentsCall(method: String, path: String): Call = {
    // The router's configured prefix, so these hand-built paths follow the same mount point as the
    // reverse-routed calls used elsewhere on the page.
    val prefix = _root_.router.RoutesPrefix.prefix
    // Adds a slash only when the prefix lacks one. With prefix "/" and path
    // "openpayments/update?databaseId=7" the URL is "/openpayments/update?databaseId=7"; with
    // prefix "/bank" it is "/bank/openpayments/update?databaseId=7".
    Call(method, prefix + (if (prefix.endsWith("/")) "" else "/") + path)
  }

  /**
   * The edit page is a GET with the id as paymentId, and it is linked from the Edit button of the
   * open-payment menu. String concatenation turns a null id into the text "null".
   */
  private def openPaymentEditCall(paymentId: Integer): Call = paymentsCall("GET", "openpayments/paymentEdit?paymentId=" + paymentId)

  /**
   * The open-payment update takes the id under the query name databaseId, unlike the other two
   * calls, which use paymentId.
   */
  private def openPaymentUpdateCall(paymentId: Integer): Call = paymentsCall("POST", "openpayments/update?databaseId=" + paymentId)

  /**
   * The periodic update posts with the id as paymentId, so the form on a periodic payment's page
   * targets this URL.
   */
  private def periodicPaymentUpdateCall(paymentId: Integer): Call = paymentsCall("POST", "periodicpayments/update?paymentId=" + paymentId)

  /** Where the form posts: the update action of the payment's list. Signed and sent payments are only shown. */
  private def formAction(paymentContextType: PaymentContextType, paymentId: Integer): Call = paymentContextType match {
    // Open payments post back to their own update action through the hand-built call, because no
    // reverse route is used for it.
    case PaymentContextType.OPEN_PAYMENT => openPaymentUpdateCall(paymentId)
    // Periodic payments post to the periodic update call built above.
    case PaymentContextType.PERIODIC_PAYMENT => periodicPaymentUpdateCall(paymentId)
    // Templates post to the reverse-routed template update with the same id.
    case PaymentContextType.PAYMENT_TEMPLATE => routes.PaymentTemplates.update(paymentId)
    // Sent payments target the signed-payment page with an empty second argument, so the form
    // action points at a display page rather than an update.
    case PaymentContextType.SENT_PAYMENT => routes.SignedPayments.payment(paymentId, "")
    // Every other context, signed payments included, goes to the one-argument signed-payment page.
    // formAction is only reached when a form exists.
    case _ => routes.SignedPayments.payment(paymentId)
  }

  /**
   * Picks the menu entry main highlights for this page.
   */
  private def menu(paymentContextType: PaymentContextType): Menu = paymentContextType match {
    // Signed payments highlight the signed-payments entry.
    case PaymentContextType.SIGNED_PAYMENT => Menu.SignedPayments
    // Sent payments highlight the sent entry.
    case PaymentContextType.SENT_PAYMENT => Menu.Sent
    // Periodic payments highlight the periodic entry.
    case PaymentContextType.PERIODIC_PAYMENT => Menu.PeriodicPayments
    // Templates highlight the template entry.
    case PaymentContextType.PAYMENT_TEMPLATE => Menu.PaymentTemplates
    // Open payments, and any context not listed here, highlight the open-payments entry.
    case _ => Menu.OpenPayments
  }

  /** Label and link of the list the payment belongs to, the first breadcrumb. */
  private def origin(paymentContextType: PaymentContextType, form: Form[_ <: PaymentForm])(implicit messages: play.i18n.Messages): (String, Call) = paymentContextType match {
    // Only the signed case resolves its label here, through BankingApiMessages with the locale of
    // the implicit messages. Its link is the signed-payment list.
    case PaymentContextType.SIGNED_PAYMENT => (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signedPayments"), routes.SignedPayments.index())
    // Passes a message key as the label; the link is the sent list.
    case PaymentContextType.SENT_PAYMENT => ("sent.title", routes.Sent.index())
    // The label is again a message key as it stands, with the periodic list as link.
    case PaymentContextType.PERIODIC_PAYMENT => ("GeneralMessages.periodicPayments", routes.PeriodicPayments.index())
    // The label is the key "paymenttemplates", and the link is the template list.
    case PaymentContextType.PAYMENT_TEMPLATE => ("paymenttemplates", routes.PaymentTemplates.index())
    // The label comes from the branding, so open payments show whatever name the branding gives
    // that list.
    case _ => (Utils.getBranding.getOpenPaymentsLabel, routes.OpenPayments.index())
  }

  /**
   * The page of a stored payment: an open, signed or sent payment, a periodic payment or a payment
   * template. It shows the payment form (editable in edit mode, see PaymentForm.isEditable) and
   * the actions of the payment's list for this one payment.
   *
   * @param form The payment form; null when the payment has a type no form exists for.
   * @param formClass The class of the payment form (null with a null form).
   * @param lockingUser The name of the user who has locked the open payment, or null.
   * @param folder The folder of the payment, or null.
   * @param folderSelectForm The folder choice of "save as open payment" (signed payments).
   * @param moveToFolderForm The move dialog (signed payments); null leaves the dialog out.
   * @param paymentTemplateForm The name of the template "save as template" creates.
   * @param periodicParametersForm The schedule "save as periodic payment" asks for.
   * @param generateForm The dialog to make open payments from the template (templates).
   */
  def apply(form: Form[_ <: PaymentForm], paymentContextType: PaymentContextType, paymentId: Integer, pmtType: PmtType, formClass: Class[_ <: PaymentForm], lockingUser: String, folder: PaymentFolder, folderSelectForm: Form[SimpleSelectionForm], moveToFolderForm: Form[MovePaymentToFolderForm], deleteFolderForm: Form[DeleteFolderForm], newFolderForm: Form[PaymentFolderForm], changeFolderNameForm: Form[PaymentFolderForm], paymentTemplateForm: Form[SimpleTextForm], periodicParametersForm: Form[PeriodicParametersForm], generateForm: Form[GenerateOpenPaymentFromTemplateForm], inEditMode: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Wraps the whole block into one Appendable; every helper below is local to this call and
    // reads the parameters of apply.
    _display_ {
      {
        // The payment form is laid out as a page; the dialogs use the modal field constructor.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // The dialog variant of the field constructor. It is passed explicitly to select, text,
        // periodicparameters and foldermodals, so fields inside modals override the implicit page
        // layout above.
        def modalField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // Looks up the user by the username the request carries under Security.USERNAME. Because
        // this is a def, the lookup runs again at each use: the lock checks, the locking
        // preference, the folder list and both menus.
        def user: User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

        // Resolves a key through BankingApiMessages in the locale of the implicit messages, as
        // opposed to Messages(...), which goes through the Play messages.
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // isOpen and isSigned test for one context each, so at most one of them is true and the
        // open and signed blocks below never render together.
        def isOpen: Boolean = paymentContextType == PaymentContextType.OPEN_PAYMENT

        // True only for signed payments. It selects the signed title and the signed-only
        // save-as-open dialog.
        def isSigned: Boolean = paymentContextType == PaymentContextType.SIGNED_PAYMENT

        // Another user holds the lock of the open payment: it cannot be edited until released.
        def lockedByOther: Boolean = lockingUser != null && !lockingUser.equals(user.getName)

        // A per-user preference. When false, the lock and unlock forms are not rendered and both
        // menu entries are hidden.
        def allowLockingPayments: Boolean = PreferenceUtil.doAllowLockingPayments(user)

        // Null unless a payment type is known and the branding asks for the order type in titles.
        // In that case it is the type's handler key, and both title builders receive it.
        def orderType: String = if (pmtType != null && Utils.getBranding.showOrderTypeInTitle) pmtType.getHandlerKey else null

        // Used both as the page title given to main and as the last, unlinked breadcrumb.
        def title: String =
          // Signed payments build their title from the payment id as well as the type; all other
          // contexts build it from the type alone.
          if (isSigned) PaymentUtils.getSignedTitle(paymentId, messages, pmtType, orderType)
          else PaymentUtils.getTitlePayment(pmtType, false, orderType, messages)

        // The hidden id of the action forms that act on this one payment through the list actions.
        def paymentIdField: Html = Html("<input type=\"hidden\" name=\"text\" value=\"" + paymentId + "\">")

        // The emitted order is breadcrumbs, the error alert, the open-payment forms, the signed
        // dialogs, the dialogs shared by open and signed payments, the action menu, then the
        // payment form or fallback. Each branch that yields null adds no markup. The hidden action
        // forms post the payment id as field "text" via paymentIdField, reusing the list actions
        // for this single payment. The two print forms carry the same id, but only one renders,
        // because isOpen and isSigned exclude each other.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(title, Messages(if (inEditMode) "editpayment.lead.edit" else "editpayment.lead"), menu(paymentContextType), PaymentUtils.getEditHelpUrl(paymentContextType, pmtType)) {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(origin(paymentContextType, form)._1 -> List('link -> origin(paymentContextType, form)._2), title -> null)),format.raw("""

    """),_display_(if (form != null && form.hasErrors) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""

    """),_display_(if (isOpen) {_display_(Seq[Any](format.raw("""
        """),_display_(javascript("payments/editpayment.js", "editpayment_js")("params" -> PaymentUtils.getEditPaymentJsParameters(request, paymentId, inEditMode))),format.raw("""

        """),_display_(if (lockedByOther) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="alert alert-warning" role="alert" id="payment_locked">"""),_display_(Messages("editpayment.error.locked", lockingUser)),format.raw("""</div>
        """)))} else {null}),format.raw("""

        """),_display_(htmlForm(routes.OpenPayments.prepareSign(), 'id -> "editpayment_sign_form") {_display_(Seq[Any](_display_(CSRF.formField), paymentIdField))}),format.raw("""
        """),_display_(htmlForm(routes.OpenPayments.savePayments(), 'id -> "editpayment_save_form") {_display_(Seq[Any](_display_(CSRF.formField), paymentIdField))}),format.raw("""
        """),_display_(htmlForm(routes.OpenPayments.duplicate(), 'id -> "editpayment_duplicate_form") {_display_(Seq[Any](_display_(CSRF.formField), paymentIdField))}),format.raw("""
        """),_display_(htmlForm(routes.Payments.printPayment(paymentId, paymentContextType.name()), 'id -> "editpayment_print_form")(CSRF.formField)),format.raw("""
        """),_display_(if (allowLockingPayments) {_display_(Seq[Any](format.raw("""
            """),_display_(htmlForm(routes.OpenPayments.lockPayments(), 'id -> "editpayment_lock_form") {_display_(Seq[Any](_display_(CSRF.formField), paymentIdField))}),format.raw("""
            """),_display_(htmlForm(routes.OpenPayments.unlockPayments(), 'id -> "editpayment_unlock_form") {_display_(Seq[Any](_display_(CSRF.formField), paymentIdField))}),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(htmlForm(routes.OpenPayments.deletePayments(), 'id -> "delete_prepare_question_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),paymentIdField,format.raw("""
            """),_display_(modal("payment.reallydelete.title", 'id -> "delete_prepare_question_modal") {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p id="delete_prepare_question_text">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.confirmDeletePayments", 1)),format.raw("""</p>
            """)))} {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("delete_payment_submit", label("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(if (isSigned) {_display_(Seq[Any](format.raw("""
        """),_display_(htmlForm(routes.Payments.printPayment(paymentId, paymentContextType.name()), 'id -> "editpayment_print_form")(CSRF.formField)),format.raw("""

        """),_display_(htmlForm(routes.Payments.saveAsOpenPayments(paymentContextType.name()), 'id -> "editpayment_saveasopen_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),paymentIdField,format.raw("""
            """),_display_(modal(label("GeneralMessages.selectFolder"), 'id -> "saveasopenpayment-modal") {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.chooseFolderForPayments", 1)),format.raw("""</p>
                """),_display_(select(folderSelectForm("id"), PaymentUtils.getFolders(user, messages, true, true), '_label -> label("GeneralMessages.folder"))(modalField, messages.asScala)),format.raw("""
            """)))} {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("save_as_open_payment_submit", Messages("payment.saveasopenpayment", 1), 'icon -> "fa-edit")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(if (isOpen || isSigned) {_display_(Seq[Any](format.raw("""
        """),_display_(htmlForm(routes.Payments.saveAsPaymentTemplate(paymentId, paymentContextType.name()), 'id -> "payment_template_name_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            """),_display_(modal("payment.saveaspaymenttemplate", 'id -> "payment_template_name_modal") {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p>"""),_display_(label("GeneralMessages.saveAsPaymentTemplate.message")),format.raw("""</p>
                """),_display_(globalErrors(paymentTemplateForm.globalErrors)),format.raw("""
                """),_display_(text(paymentTemplateForm("text"), 'required -> true, '_label -> label("GeneralMessages.name"))(modalField, messages.asScala)),format.raw("""
            """)))} {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("save_as_template_submit", Messages("general.save"), 'icon -> "fa-file")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
            """)))}),format.raw("""
        """)))}),format.raw("""

        """),_display_(htmlForm(routes.Payments.saveAsPeriodicPayment(paymentId, (if (isOpen) PaymentContextType.OPEN_TO_PERIODIC_PAYMENT else PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT).name()), 'id -> "periodic_parameters_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            """),_display_(modal("payment.saveasperiodicpayment", 'id -> "periodic_parameters_modal") {_display_(Seq[Any](format.raw("""
                """),_display_(globalErrors(periodicParametersForm.globalErrors)),format.raw("""
                """),_display_(periodicparameters(periodicParametersForm, true, true, false)(request, messages, modalField)),format.raw("""
            """)))} {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("save_as_periodic_submit", Messages("general.save"), 'icon -> "fa-repeat")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
            """)))}),format.raw("""
        """)))}),format.raw("""

        """),_display_(foldermodals(paymentContextType, folder, String.valueOf(paymentId), moveToFolderForm, deleteFolderForm, newFolderForm, changeFolderNameForm)(request, messages, modalField)),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(paymentContextType match {
        // Periodic payments get their whole action menu from editperiodicpaymentfunctions, which
        // receives the user and the edit mode.
        case PaymentContextType.PERIODIC_PAYMENT => editperiodicpaymentfunctions(paymentId, user, inEditMode)
        // Templates delegate in the same way and also receive generateForm for the
        // generate-open-payments dialog.
        case PaymentContextType.PAYMENT_TEMPLATE => editpaymenttemplatesfunctions(paymentId, user, generateForm, inEditMode)
        // In edit mode, the open-payment menu disables sign, save, duplicate, periodic, template
        // and print, so none of them can fire on unsaved changes.
        case PaymentContextType.OPEN_PAYMENT =>
          // Edit shows only outside edit mode and when no other user holds the lock. Sign appears
          // only for users that are not local. Delete opens the delete modal and is disabled under
          // another user's lock. Lock is hidden whenever anyone holds the lock. Unlock is hidden
          // unless the viewing user holds it: with lockingUser equal to the viewer's name,
          // lockedByOther is false, so lock is hidden and unlock shows.
          navbar('id -> "editpayment_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
            """),_display_(if (!inEditMode && !lockedByOther) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(label("GeneralMessages.edit"), "fa fa-paste", 'id -> "edit_button", 'class -> "btn btn-primary", 'link -> openPaymentEditCall(paymentId))),format.raw("""
            """)))} else {null}),format.raw("""
            """),_display_(if (!user.isLocalUser) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(label("GeneralMessages.sign"), "fa fa-check", 'id -> "editpayment_sign_button", 'class -> (if (inEditMode) "btn-success disabled" else "btn-success"))),format.raw("""
            """)))} else {null}),format.raw("""
            """),_display_(navbarbutton(label("GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_button", 'modal -> "delete_prepare_question_modal", 'class -> (if (lockedByOther) "btn-danger btn-secondary disabled" else "btn-danger btn-secondary"))),format.raw("""
            """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
                Seq('_label -> "general.save", 'icon -> "fa fa-download", 'id -> "save_button", 'class -> (if (inEditMode) "dropdown-item disabled" else "dropdown-item")),
                Seq('_label -> "general.duplicate", 'icon -> "fa fa-clone", 'id -> "duplicate_button", 'class -> (if (inEditMode) "dropdown-item disabled" else "dropdown-item")),
                Seq('_label -> label("GeneralMessages.lock"), 'icon -> "fa fa-lock", 'id -> "lock_button", 'hidden -> (!allowLockingPayments || lockingUser != null)),
                Seq('_label -> label("GeneralMessages.unlock"), 'icon -> "fa fa-unlock", 'id -> "unlock_button", 'hidden -> (!allowLockingPayments || lockingUser == null || lockedByOther)),
                Seq('divider -> true),
                Seq('_label -> "payment.saveasperiodicpayment", 'icon -> "fa fa-repeat", 'modal -> "periodic_parameters_modal", 'class -> (if (inEditMode) "dropdown-item disabled" else "dropdown-item")),
                Seq('_label -> "payment.saveaspaymenttemplate", 'icon -> "fa fa-file", 'modal -> "payment_template_name_modal", 'class -> (if (inEditMode) "dropdown-item disabled" else "dropdown-item")),
                Seq('divider -> true),
                Seq('_label -> label("GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "print_button", 'class -> (if (inEditMode) "dropdown-item disabled" else "dropdown-item"))
            ))),format.raw("""
          """)))}()
        // Signed payments are only shown, so their menu ignores edit mode and lock state and
        // offers copies, folder moves, the protocol and printing.
        case PaymentContextType.SIGNED_PAYMENT =>
          // Each modal entry opens a dialog rendered earlier on this page. The folder-move entry
          // is hidden when moveToFolderForm is null or the user has no folders. The protocol entry
          // is a plain link to the signed-payment protocol.
          navbar('id -> "editpayment_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("general.more", "fa fa-ellipsis", 'dropdownItems -> Array(
                Seq('_label -> Messages("payment.saveasopenpayment", 1), 'icon -> "fa fa-edit", 'modal -> "saveasopenpayment-modal"),
                Seq('_label -> "payment.saveasperiodicpayment", 'icon -> "fa fa-repeat", 'modal -> "periodic_parameters_modal"),
                Seq('_label -> "payment.saveaspaymenttemplate", 'icon -> "fa fa-file", 'modal -> "payment_template_name_modal"),
                Seq('_label -> "payment.movepaymentstofolder", 'icon -> "fa fa-folder", 'modal -> "change_folder_modal", 'hidden -> (moveToFolderForm == null || !PaymentFolder.hasFolders(user))),
                Seq('divider -> true),
                Seq('_label -> label("GeneralMessages.displayProtocol"), 'icon -> "fa fa-file-text", 'link -> routes.SignedPayments.protocol(paymentId)),
                Seq('_label -> label("GeneralMessages.print"), 'icon -> "fa fa-print", 'id -> "print_button")
            ))),format.raw("""
          """)))}()
        // Sent payments and any other context get no action menu at all.
        case _ => null
    }),format.raw("""

    """),_display_(if (form != null) {_display_(Seq[Any](format.raw("""
        """),_display_(htmlForm(formAction(paymentContextType, paymentId), 'id -> "editpayment_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            """),_display_(paymentform(form, paymentContextType, false, lockingUser != null, inEditMode)),format.raw("""
        """)))}),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-warning" role="alert">"""),_display_(Messages("editpayment.unknowntype")),format.raw("""</div>
        <a class="btn btn-secondary" role="button" href=""""),_display_(origin(paymentContextType, form)._2),format.raw("""">"""),_display_(label("GeneralMessages.back")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Same output as apply, but with the request and messages passed as ordinary arguments; this is
   * the entry the eighteen-argument template interface calls.
   */
  def render(form:Form[_ <: PaymentForm],paymentContextType:PaymentContextType,paymentId:Integer,pmtType:PmtType,formClass:Class[_ <: PaymentForm],lockingUser:String,folder:PaymentFolder,folderSelectForm:Form[SimpleSelectionForm],moveToFolderForm:Form[MovePaymentToFolderForm],deleteFolderForm:Form[DeleteFolderForm],newFolderForm:Form[PaymentFolderForm],changeFolderNameForm:Form[PaymentFolderForm],paymentTemplateForm:Form[SimpleTextForm],periodicParametersForm:Form[PeriodicParametersForm],generateForm:Form[GenerateOpenPaymentFromTemplateForm],inEditMode:java.lang.Boolean,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType,paymentId,pmtType,formClass,lockingUser,folder,folderSelectForm,moveToFolderForm,deleteFolderForm,newFolderForm,changeFolderNameForm,paymentTemplateForm,periodicParametersForm,generateForm,inEditMode)(request,messages)

  /**
   * A curried function value of apply: the sixteen page arguments first, then the request and
   * messages, for callers that pass the template around as a function.
   */
  def f:((Form[_ <: PaymentForm],PaymentContextType,Integer,PmtType,Class[_ <: PaymentForm],String,PaymentFolder,Form[SimpleSelectionForm],Form[MovePaymentToFolderForm],Form[DeleteFolderForm],Form[PaymentFolderForm],Form[PaymentFolderForm],Form[SimpleTextForm],Form[PeriodicParametersForm],Form[GenerateOpenPaymentFromTemplateForm],java.lang.Boolean) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType,paymentId,pmtType,formClass,lockingUser,folder,folderSelectForm,moveToFolderForm,deleteFolderForm,newFolderForm,changeFolderNameForm,paymentTemplateForm,periodicParametersForm,generateForm,inEditMode) => (request,messages) => apply(form,paymentContextType,paymentId,pmtType,formClass,lockingUser,folder,folderSelectForm,moveToFolderForm,deleteFolderForm,newFolderForm,changeFolderNameForm,paymentTemplateForm,periodicParametersForm,generateForm,inEditMode)(request,messages)

  /**
   * Returns this object itself, as a typed reference to the template.
   */
  def ref: this.type = this

}
