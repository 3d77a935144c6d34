/*
 * Renders the originator fields of a DTAZV payment, for editing or for viewing. Whether each text
 * field and the account select can be changed is decided by OriginatorForm.isFieldEnabled for that
 * field name, the user from the request and the editable flag. The private helpers turn that
 * answer into an extra argument pair for the field helpers.
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PermissionsLoader.AccountType
import de.businesslogics.banking.database.vo.User
import models.{OriginatorForm, DtazvOriginatorForm}
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.html.forms.{select, tenantSelect, text}
import views.html.helper.FieldConstructor

/**
 * Five type arguments: the form and the editable flag, then request, messages and field
 * constructor.
 */
object dtazvoriginator extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[DtazvOriginatorForm],Boolean,Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Looked up by the Security.USERNAME attribute on every call, which means once per field check
   * and once for the account list.
   */
  private def user(implicit request: Request): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  /**
   * Text fields that cannot be changed are readonly, so their values are still posted.
   */
  private def readonlyArg(fieldName: String, editable: Boolean)(implicit request: Request): (Symbol, Any) =
    // When the field is enabled, the pair '_a -> false is passed instead, so the call site hands
    // over one argument pair in either case.
    if (OriginatorForm.isFieldEnabled(fieldName, user, editable)) '_a -> false else 'readonly -> true

  private def disabledArg(fieldName: String, editable: Boolean)(implicit request: Request): (Symbol, Any) =
    // Used for the account select, since HTML ignores readonly on select elements; a disabled
    // select is not posted with the form.
    if (OriginatorForm.isFieldEnabled(fieldName, user, editable)) '_a -> false else 'disabled -> true

  /**
   * Only the name field is marked mandatory, and only while editable.
   */
  private def mandatoryField(editable: Boolean): (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")

  /**
   * The fields of a DTAZV originator: tenant, the two name lines, street and town as written into
   * DTAZV files (35 characters each), the default account (German account numbers) and the contact
   * person. editable false shows them read-only.
   */
  def apply(form: Form[DtazvOriginatorForm], editable: Boolean)(implicit request: Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // The tenant select follows the editable flag alone, not isFieldEnabled. The second name
        // line has an empty label, so it reads as a continuation of the name. The default account
        // select offers the user's German accounts.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(tenantSelect(form("tenantId"), mandatoryField = editable, disabled = !editable)()),format.raw("""

"""),_display_(text(form("name"), '_label -> label("GeneralMessages.name"), 'maxlength -> 35, mandatoryField(editable), readonlyArg("name", editable))),format.raw("""
"""),_display_(text(form("name2"), '_label -> "", 'maxlength -> 35, readonlyArg("name2", editable))),format.raw("""
"""),_display_(text(form("street"), '_label -> label("GeneralMessages.street"), 'maxlength -> 35, readonlyArg("street", editable))),format.raw("""
"""),_display_(text(form("town"), '_label -> label("GeneralMessages.town"), 'maxlength -> 35, readonlyArg("town", editable))),format.raw("""

"""),_display_(select(form("defaultAccountId"), PaymentUtils.getAccountsSeq(user, null, AccountType.GERMAN, true, false),
    '_label -> label("GeneralMessages.defaultAccount"), disabledArg("defaultAccountId", editable))),format.raw("""

"""),_display_(text(form("contact"), '_label -> label("GeneralMessages.contactPerson"), 'maxlength -> 35, readonlyArg("contact", editable))),format.raw("""
"""))
      }
    }
  }

  /**
   * render takes the same arguments flat, in the order request, messages, field constructor.
   */
  def render(form:Form[DtazvOriginatorForm],editable:Boolean,request:Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable)(request,messages,fieldConstructor)

  def f:((Form[DtazvOriginatorForm],Boolean) => (Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable) => (request,messages,fieldConstructor) => apply(form,editable)(request,messages,fieldConstructor)

  def ref: this.type = this

}
