/*
 * Renders the page for importing a payment file into the open payments, the periodic payments or
 * the payment templates, with the PaymentContextType choosing which. The context, tested through
 * isTemplate and isPeriodicPayment, picks the menu entry, the breadcrumb and abort target, and
 * whether a template name field or the periodic schedule is added. The user named in the request
 * decides which payment types, banks and folders are offered, and whether the save checkboxes
 * appear. render and f only forward to apply.
 */
package views.html.payments

import controllers.routes
import controllers.util.GeneralUtils
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.DatabasePreferenceStore
import de.businesslogics.banking.database.vo.{PaymentFolder, Preference, User}
import de.businesslogics.banking.payments.api.PreferenceUtil
import de.businesslogics.banking.payments.core.PreferenceConstants
import models.PaymentImportForm
import models.payments.{PaymentContextType, PaymentUtils}
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.{Menu, Utils}
import views.html.{breadcrumbs, globalErrors, javascript, main, submitbutton}
import views.html.forms.{checkbox, file, free, hidden, mandatoryDescription, select, text}
import views.html.helper
import views.html.helper.FieldConstructor

/**
 * Four type arguments: the import form and the payment context, then request and messages.
 */
object paymentimport extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[Form[PaymentImportForm],PaymentContextType,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * True only for PAYMENT_TEMPLATE. It points origin and menu at the templates and adds the
   * mandatory templateName field, limited to 80 characters.
   */
  private def isTemplate(paymentContextType: PaymentContextType): Boolean = paymentContextType == PaymentContextType.PAYMENT_TEMPLATE

  /**
   * True only for PERIODIC_PAYMENT. It adds periodicparameters(form, true, true, true): a new
   * payment in edit mode with the next execution shown.
   */
  private def isPeriodicPayment(paymentContextType: PaymentContextType): Boolean = paymentContextType == PaymentContextType.PERIODIC_PAYMENT

  /**
   * Breadcrumb label and target of the list the payments are imported into; open payments for
   * every context other than templates and periodic payments.
   */
  private def origin(paymentContextType: PaymentContextType): (String, Call) =
    // The template test comes first, then the periodic one, and every other context falls back to
    // open payments. The first element labels the parent breadcrumb. The second is both its link
    // and the abort button's href, so both lead back to the same list. For example,
    // PERIODIC_PAYMENT yields GeneralMessages.periodicPayments with PeriodicPayments.index().
    if (isTemplate(paymentContextType)) ("paymenttemplates", routes.PaymentTemplates.index())
    else if (isPeriodicPayment(paymentContextType)) ("GeneralMessages.periodicPayments", routes.PeriodicPayments.index())
    else (Utils.getBranding.getOpenPaymentsLabel, routes.OpenPayments.index())

  /**
   * Uses the same three-way split as origin, so the highlighted menu entry and the breadcrumb name
   * the same list.
   */
  private def menu(paymentContextType: PaymentContextType): Menu =
    if (isTemplate(paymentContextType)) Menu.PaymentTemplates
    else if (isPeriodicPayment(paymentContextType)) Menu.PeriodicPayments
    else Menu.OpenPayments

  /**
   * The import of a payment file (SEPA, DTAZV, MT101 ...) or of a CSV or Excel file into the open
   * payments, the periodic payments or the payment templates. The form posts the file as
   * multipart data to Payments.importPayment; a CSV file then leads to the column assignment.
   */
  def apply(form: Form[PaymentImportForm], paymentContextType: PaymentContextType)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The helpers below are defs, not vals, so each one is evaluated again every time it is
    // referenced while the page is built.
    _display_ {
      {
        // Implicit for every form helper on this page, and passed on to periodicparameters, which
        // takes a FieldConstructor implicitly. The templates overview passes true instead of
        // false.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        def username: String = request.attrs.get(play.mvc.Security.USERNAME)

        // Because this is a def, each reference calls User.getUser again. allowRecipientRecording,
        // allowOriginatorRecording, PaymentFolder.hasFolders and folderOptions each trigger one
        // lookup.
        def user: User = User.getUser(username)

        // GeneralMessages keys go through this lookup for the request locale, while keys such as
        // payment.import.* go through Messages. A key must therefore exist in the source it is
        // read from.
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // Serves as the page title for main and as the last breadcrumb, which gets null as its
        // link.
        def title: String = label("GeneralMessages.paymentImport")

        // Recipients can only be stored by users who may record recipients freely, originators only
        // by users who may record originators.
        def allowRecipientRecording: Boolean = PreferenceUtil.allowUnrestrictedRecipientRecording(user)

        // Reads the flag from the user's preferences for the PAYMENTS application. It alone
        // decides whether the saveOriginator checkbox is rendered.
        def allowOriginatorRecording: Boolean =
          new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user).getBoolean(PreferenceConstants.ALLOW_ORIGINATOR_RECORDING)

        // "-1" keeps the folder a payment names itself; the others come from getFolders.
        def folderOptions: Seq[(String, String)] =
          // Evaluated only when PaymentFolder.hasFolders(user) holds. The "-1" entry is placed
          // first, so it heads the folder select.
          Seq("-1" -> "") ++ PaymentUtils.getFolders(user, messages, true, false)

        // The script receives the CSV_FILE constant under the name csv-file. The error banner
        // appears only when form.hasErrors. The form posts multipart data with a CSRF field, and
        // the hidden fields paymentContextTypeName and orderIds are sent back with the post. A
        // conditional block whose test fails yields null, which renders nothing.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(title, Messages("payment.import.lead"), menu(paymentContextType), "payments/payment-import") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("payments/paymentimport.js", "paymentimport_js")("csv-file" -> PaymentImportForm.CSV_FILE)),format.raw("""

    """),_display_(breadcrumbs(origin(paymentContextType)._1 -> List('link -> origin(paymentContextType)._2), title -> null)),format.raw("""

    """),_display_(if (form.hasErrors) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""

    """),_display_(helper.form(routes.Payments.importPayment(), 'id -> "payment_import_form", 'enctype -> "multipart/form-data") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors())),format.raw("""
        """),_display_(hidden(form("paymentContextTypeName"))),format.raw("""
        """),_display_(hidden(form("orderIds"))),format.raw("""
        """),_display_(mandatoryDescription()),format.raw("""

        """),_display_(select(form("fileFormat"), Seq(PaymentImportForm.PAYMENT_FILE -> Messages("payment.import.paymentfile"), PaymentImportForm.CSV_FILE -> Messages("payment.import.csvfile")),
            '_label -> Messages("payment.import.fileformat"))),format.raw("""

        """),_display_(select(form("pmtTypeName"), Seq("" -> "") ++ PaymentUtils.getPaymentTypesForImport(messages, username, false),
            '_label -> label("GeneralMessages.paymentType"), '_class -> "mandatory")),format.raw("""

        """),_display_(select(form("bankId"), GeneralUtils.getBanks(username, true), '_label -> label("GeneralMessages.bank"), '_class -> "mandatory")),format.raw("""

        """),_display_(if (PaymentFolder.hasFolders(user)) {_display_(Seq[Any](format.raw("""
            """),_display_(select(form("folderId"), folderOptions, '_label -> label("GeneralMessages.folder"))),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if (isTemplate(paymentContextType)) {_display_(Seq[Any](format.raw("""
            """),_display_(text(form("templateName"), '_label -> "paymenttemplates.name", '_class -> "mandatory", 'maxlength -> 80)),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if (isPeriodicPayment(paymentContextType)) {_display_(Seq[Any](format.raw("""
            """),_display_(periodicparameters(form, true, true, true)),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(file(form("import_payment_file"), '_label -> label("GeneralMessages.file"), '_class -> "mandatory")),format.raw("""

        """),_display_(select(form("encoding"), Utils.getEncodings(false), '_label -> label("GeneralMessages.encoding"), '_id -> "encoding_group")),format.raw("""

        """),_display_(if (allowRecipientRecording) {_display_(Seq[Any](format.raw("""
            """),_display_(checkbox(form("saveRecipient"), '_label -> "", '_text -> Messages("payment.import.saverecipient"))),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if (allowOriginatorRecording) {_display_(Seq[Any](format.raw("""
            """),_display_(checkbox(form("saveOriginator"), '_label -> "", '_text -> Messages("payment.import.saveoriginator"))),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("payment_import_submit", Messages("general.import"), 'icon -> "fa-file-import")),format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(origin(paymentContextType)._2),format.raw("""">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Takes all four arguments in one list and forwards them to apply.
   */
  def render(form:Form[PaymentImportForm],paymentContextType:PaymentContextType,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType)(request,messages)

  /**
   * The same rendering as a curried function value: page arguments first, then request and
   * messages.
   */
  def f:((Form[PaymentImportForm],PaymentContextType) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType) => (request,messages) => apply(form,paymentContextType)(request,messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
