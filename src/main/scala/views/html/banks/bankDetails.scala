/*
 * Builds the bank details page in one pass of apply. apply first derives the opened tab, the
 * bank's CMBank and the user's bank access, then defines local helpers that bind each named field
 * of the form and add the disabled flag whenever the page is not in edit mode or the field is not
 * enabled for this bank and user. The page wraps everything in the main layout: an action form for
 * the bank access, a tab list driven by shownTabs, and one form posting to save that holds one
 * pane per tab. render and f forward to apply.
 */
package views.html.banks

import controllers.{BankDetails, Banks, routes}
import de.businesslogics.banking.api.CustomerProtocolSettings
import de.businesslogics.banking.api.sepa.SepaSchemeHandler
import de.businesslogics.banking.database.vo.{BankSettings, BankUser, PaymentTransferType, User}
import de.businesslogics.banking.mt940.api.CMBank
import de.businesslogics.ebics.schema.types.ProtocolVersion
import models.BankDetailsForm
import models.BankDetailsForm.Tab
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, flash, globalErrors, helper, main, submitbutton}
import views.html.forms.{bankDetailsFetchTypeField, checkbox, select, text}
import views.html.helper.FieldConstructor

/**
 * The bank details: the fields of BankDetailsForm under the tabs that hold them (bank, protocol,
 * statements, PDF statements, send parameters, payments, distributed signature, users,
 * notifications), the opened tab marked active. Read-only, with links to change them, to lock the
 * user's bank access, to initialise it again, to fetch the bank keys of a bank access not yet
 * ready and to delete the bank; in edit mode the fields the user may change, posted to save.
 */
object bankDetails extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template8[BankSettings,Form[BankDetailsForm],User,Boolean,String,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * This order sets the order of the nav links. Each label becomes the id suffix bankdetails_ plus
   * the label and the message key bankdetails.tab. plus the label. The panes are written out one
   * by one in apply, so a tab added here also needs a pane there.
   */
  private val shownTabs = Seq(Tab.BANK, Tab.PROTOCOL, Tab.STATEMENTS, Tab.BKA, Tab.SEND_PARAMETERS, Tab.PAYMENTS, Tab.DES, Tab.USERS, Tab.NOTIFICATIONS)

  /**
   * tab only chooses which pane is opened, while the save, cancel and edit links pass tab on
   * exactly as received.
   */
  def apply(bank: BankSettings, form: Form[BankDetailsForm], user: User, edit: Boolean, tab: String, flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Implicit field constructor in scope for the field templates called in this method.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // A null tab opens the BANK tab. A label that matches no entry of shownTabs leaves every link
    // and pane inactive, because the active classes are added only on equality with openTab.
    val openTab = if (tab == null) Tab.BANK.label else tab
    // Used only to pick the format options of the statement and advice fetches.
    val cmBank = CMBank.get(bank)
    // The user's own access to this bank. When it is null the access form with re-initialise,
    // lock, key update and delete is not shown.
    val bankUser = BankUser.findBankUser(bank, user)
    // A field is disabled outside edit mode, and also in edit mode when
    // BankDetailsForm.isFieldEnabled refuses it for this bank and user. For example, edit true
    // with a refused field still gives true.
    def off(name: String) = !edit || !BankDetailsForm.isFieldEnabled(name, bank, user)
    // Always sets _label and adds disabled -> true only when off holds. In read mode, args("url",
    // "URL") gives _label -> URL and disabled -> true.
    def args(name: String, label: String): Seq[(Symbol, Any)] = Seq(Symbol("_label") -> label) ++ (if (off(name)) Seq(Symbol("disabled") -> true) else Nil)
    // on, txt and choice look up the field by name in the form and take the label from the message
    // key, so the key must exist in the messages.
    def on(name: String, key: String) = checkbox(form(name), args(name, messages.at(key)): _*)
    def txt(name: String, key: String) = text(form(name), args(name, messages.at(key)): _*)
    // fetch below groups one document type into a fieldset whose id is the prefix plus _fetch,
    // with each field named by prefix plus a suffix such as Active or LastFetch. A null formats
    // list leaves out the format select, and fetchType false leaves out the fetch type field.
    def choice(name: String, key: String, options: Seq[(String, String)]) = select(form(name), options, args(name, messages.at(key)): _*)
    // a fetch of documents: active, format, order type, from when and how
    def fetch(prefix: String, key: String, formats: Seq[(String, String)], fetchType: Boolean) = {_display_(Seq[Any](format.raw("""
        <fieldset id=""""),_display_(prefix),format.raw("""_fetch"><legend>"""),_display_(messages.at(key)),format.raw("""</legend>
        """),_display_(on(prefix + "Active", "bankdetails.active")),format.raw("""
        """),_display_(if (formats != null) choice(prefix + "Format", "bankdetails.format", formats) else format.raw("")),format.raw("""
        """),_display_(if (fetchType) bankDetailsFetchTypeField(form, prefix + "FetchType", bank, user, off(prefix + "FetchType")) else format.raw("")),format.raw("""
        """),_display_(txt(prefix + "LastFetch", "bankdetails.lastFetch")),format.raw("""
        """),_display_(choice(prefix + "FetchMode", "bankdetails.fetchMode", BankDetailsForm.fetchModes(messages))),format.raw("""
        </fieldset>""")))}
    // The pane id matches the href of its nav link, which lets the data-bs-toggle links switch
    // panes in the browser without a request. Only the pane for openTab starts with the active
    // show classes.
    def pane(t: Tab)(content: HtmlFormat.Appendable) = {_display_(Seq[Any](format.raw("""
    <div class="tab-pane"""),_display_(if (t.label == openTab) " active show" else ""),format.raw("""" id="bankdetails_"""),_display_(t.label),format.raw("""">"""),_display_(content),format.raw("""
    </div>""")))}
    // Options for each user's select: one pair per USER_ACTIVATION_OPTION value, with the value's
    // name as key and the message bankdetails.user. plus that name as text.
    val states = BankDetails.USER_ACTIVATION_OPTION.values.toSeq.map(o => o.name -> messages.at("bankdetails.user." + o.name))
    // Besides the panes, the save form carries the bank id and tenant id as hidden inputs. In edit
    // mode it ends with save and cancel; otherwise it ends with an edit link only if
    // Banks.canUserModifyBank allows it. The USERS pane has one select named users[id] for each
    // user of the bank's tenant, and the NOTIFICATIONS pane has six kinds, each with a checkbox
    // and a fetch type field.
    _display_ {
      // The access form appears only outside edit mode, with a bank access and a user who may
      // modify the bank. Re-initialise, lock and delete are plain links, and its submit button,
      // posting to updateBankKeys, is rendered only while the bank access is in state CREATED.
      Seq[Any](format.raw("""
"""),_display_(main(bank.getDisplayName, null, Menu.Banks, "settings/banks/details") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("banks" -> Seq(Symbol("link") -> routes.Banks.index()), bank.getDisplayName -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(if (!edit && bankUser != null && Banks.canUserModifyBank(user, bank)) {_display_(Seq[Any](format.raw("""
    <form method="POST" action=""""),_display_(routes.BankDetails.updateBankKeys(bank.getBankId, Tab.BANK.label)),format.raw("""" id="bankdetails_access">"""),_display_(helper.CSRF.formField),format.raw("""
        <a href=""""),_display_(routes.BankDetails.reIniGet(bank.getBankId, Tab.BANK.label)),format.raw("""">"""),_display_(messages.at("ini.initialize")),format.raw("""</a>
        <a href=""""),_display_(routes.BankDetails.lockBankGet(bank.getBankId, Tab.BANK.label)),format.raw("""">"""),_display_(messages.at("bank.lock")),format.raw("""</a>
        """),_display_(if (bankUser.getState == BankUser.UserState.CREATED) {_display_(Seq[Any](format.raw("""<button type="submit" class="btn btn-link">"""),_display_(messages.at("bank.updatebankkeys")),format.raw("""</button>""")))} else format.raw("")),format.raw("""
        <a href=""""),_display_(routes.Banks.deleteQuestion(bank.getBankId.toString)),format.raw("""">"""),_display_(messages.at("general.delete")),format.raw("""</a>
    </form>""")))} else format.raw("")),format.raw("""
    <ul class="nav nav-tabs" id="bankdetails_tabs">"""),_display_(for (t <- shownTabs) yield {_display_(Seq[Any](format.raw("""
        <li class="nav-item"><a class="nav-link"""),_display_(if (t.label == openTab) " active" else ""),format.raw("""" href="#bankdetails_"""),_display_(t.label),format.raw("""" data-bs-toggle="tab">"""),_display_(messages.at("bankdetails.tab." + t.label)),format.raw("""</a></li>""")))}),format.raw("""
    </ul>
    """),_display_(helper.form(routes.BankDetails.save(bank.getBankId, tab), Symbol("id") -> "bankdetails_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(globalErrors(form.globalErrors)),format.raw("""
    <input type="hidden" name="databaseId" value=""""),_display_(bank.getBankId.toString),format.raw("""">
    <input type="hidden" name="tenant" value=""""),_display_(bank.getTenant.getId.toString),format.raw("""">
    <div class="tab-content">"""),
      _display_(pane(Tab.BANK) {_display_(Seq[Any](format.raw("""
        """),_display_(txt("name", "general.name")),format.raw("""
        """),_display_(txt("url", "bank.url")),format.raw("""
        """),_display_(txt("hostId", "bank.hostId")),format.raw("""
        """),_display_(txt("customerId", "bank.customerId")),format.raw("""
        """),_display_(txt("userId", "bank.yourUserId")),format.raw("""
        """),_display_(txt("orderNumber", "bankdetails.orderNumber")),format.raw("""
        """),_display_(txt("countryCode", "general.country")),format.raw("""
        """),_display_(if (edit) bankiconselection(true, form("icon"))(Symbol("_label") -> messages.at("bank.icon")) else format.raw("")),format.raw("""
        """),_display_(txt("encHash", "bankdetails.hash.encryption")),format.raw("""
        """),_display_(txt("authHash", "bankdetails.hash.authentication")),format.raw("""
        """),_display_(on("transportOnly", "bankdetails.transportOnly")),format.raw("""
        """),_display_(on("vopActivated", "bankdetails.vopActivated")),format.raw("""
        """),_display_(on("vopMandatory", "bankdetails.vopMandatory")),format.raw("""
        """)))}),
      _display_(pane(Tab.PROTOCOL)(fetch("protocol", "bankdetails.tab.protocol",
        BankDetailsForm.protocolFormats(CustomerProtocolSettings.byBank(bank), ProtocolVersion.getInstance(bank.getProtocolVersion)), false))),
      _display_(pane(Tab.STATEMENTS) {_display_(Seq[Any](
        fetch("statement", "bankdetails.statements", BankDetailsForm.statementFormats(cmBank), true),
        fetch("advice", "bankdetails.advices", BankDetailsForm.adviceFormats(cmBank), true),
        on("adviceCumulative", "bankdetails.adviceCumulative"), on("adviceMultipleBooking", "bankdetails.adviceMultipleBooking"),
        fetch("creditAdvicesForSepaInstantCreditTransfers", "bankdetails.creditAdvices", BankDetailsForm.dtiFormats(), true),
        on("vbCalculationWithCreditAdvices", "bankdetails.vbCalculationWithCreditAdvices"),
        fetch("batchedTransactionFiles", "bankdetails.batchedTransactionFiles", BankDetailsForm.dtiFormats(), true)))}),
      _display_(pane(Tab.BKA) {_display_(Seq[Any](fetch("bka", "bankdetails.bka", null, true), fetch("bki", "bankdetails.bki", null, true)))}),
      _display_(pane(Tab.SEND_PARAMETERS) {_display_(for ((label, pmtType) <- BankDetailsForm.getPmtTypes(user, bank, messages.lang.locale, false).asScala) yield {
        // Field name prefix for one payment type, so a type T gives names such as
        // sendParameters[T].orderType and sendParameters[T].scheme. All of these fields are
        // enabled or disabled together through the name sendParameters.
        val field = "sendParameters[" + pmtType + "]."
        // An empty pair comes first so that no scheme can be selected; the remaining pairs come
        // from the SEPA schema versions of this payment type.
        val schemes = ("" -> "") +: BankDetailsForm.sepaSchemaVersions(PaymentTransferType.PmtType.valueOf(pmtType))
        // Each payment type gets one fieldset with its label as legend, holding four text fields
        // (orderType, orderTypeVop, btf and btfVop) followed by the scheme select.
        _display_(Seq[Any](format.raw("""
        <fieldset id="sendParameters_"""),_display_(pmtType),format.raw(""""><legend>"""),_display_(label),format.raw("""</legend>"""),
          Seq("orderType", "orderTypeVop", "btf", "btfVop").map(p => text(form(field + p), args("sendParameters", messages.at("bankdetails.sendParameters." + p)): _*)),
          select(form(field + "scheme"), schemes, args("sendParameters", messages.at("bankdetails.sendParameters.scheme")): _*),format.raw("""
        </fieldset>""")))})}),
      _display_(pane(Tab.PAYMENTS) {_display_(Seq[Any](on("dtazvOneLogicalFile", "bankdetails.dtazvOneLogicalFile"), on("mt101OneLogicalFile", "bankdetails.mt101OneLogicalFile"),
        on("mt101SwiftHeader", "bankdetails.mt101SwiftHeader"), txt("maxExecutionDate", "bankdetails.maxExecutionDate"),
        txt("leadTimeForDebits", "bankdetails.leadTimeForDebits"), txt("urgentPaymentNumberPerFile", "bankdetails.urgentPaymentNumberPerFile")))}),
      _display_(pane(Tab.DES) {_display_(Seq[Any](on("desActive", "bankdetails.des"), on("desHvz", "bankdetails.desHvz")))}),
      _display_(pane(Tab.USERS) {_display_(for (u <- User.getAllForTenants(java.util.List.of(bank.getTenant), true).asScala) yield
        select(form("users[" + u.getId + "]"), states, args("users", u.getName): _*))}),
      _display_(pane(Tab.NOTIFICATIONS) {_display_(Seq[Any](fetch("notifications", "bankdetails.tab.notifications", null, false),
        for (kind <- Seq("SepaTransfer", "SepaInstantTransfer", "SepaDebit", "SepaCallback", "SepaForeign", "Vop")) yield Seq[Any](
          on("notifications" + kind + "Active", "bankdetails.notifications" + kind),
          bankDetailsFetchTypeField(form, "notifications" + kind + "FetchType", bank, user, off("notifications" + kind + "FetchType")))))}),format.raw("""
    </div>
    """),_display_(if (edit) {_display_(Seq[Any](format.raw("""
    """),_display_(submitbutton("bankdetails_submit", messages.at("general.save"))),format.raw("""
    <a href=""""),_display_(routes.BankDetails.index(bank.getBankId, tab)),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(messages.at("general.abort")),format.raw("""</a>""")))}
    else if (Banks.canUserModifyBank(user, bank)) {_display_(Seq[Any](format.raw("""
    <a href=""""),_display_(routes.BankDetails.indexEditMode(bank.getBankId, tab)),format.raw("""" class="btn btn-primary" role="button" id="bankdetails_edit">"""),_display_(messages.at("general.edit")),format.raw("""</a>""")))} else format.raw("")),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Takes all eight parameters in one list, as Template8 declares, and only forwards them to
   * apply.
   */
  def render(bank:BankSettings,form:Form[BankDetailsForm],user:User,edit:Boolean,tab:String,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bank,form,user,edit,tab,flashMap)(request,messages)

  /**
   * Gives the same result curried, with the six page values first and request and messages second.
   */
  def f:((BankSettings,Form[BankDetailsForm],User,Boolean,String,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bank,form,user,edit,tab,flashMap) => (request,messages) => apply(bank,form,user,edit,tab,flashMap)(request,messages)

  /**
   * Returns this object, so the template can be handed on as a value.
   */
  def ref: this.type = this

}
