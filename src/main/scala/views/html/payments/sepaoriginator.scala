/*
 * Renders the field block of a SEPA originator as an HTML fragment with no form or page around it,
 * so the caller provides the enclosing form and the field constructor. Whether each field may be
 * changed is decided per field by OriginatorForm.isFieldEnabled, given the current user and the
 * editable flag. readonlyArg and disabledArg turn each answer into one attribute pair. Text fields
 * get readonly and selects get disabled, since readonly has no effect on a select. The tenant
 * select is the exception: it follows editable alone.
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.api.PermissionsLoader.AccountType
import de.businesslogics.banking.database.vo.User
import models.{OriginatorForm, SepaOriginatorForm}
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.html.forms.{bankCodeField, select, tenantSelect, text}
import views.html.helper.FieldConstructor

/**
 * Five type arguments: the form and the editable flag, then request, messages and field
 * constructor.
 */
object sepaoriginator extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[SepaOriginatorForm],Boolean,Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Looks the user up again on every call from the request's username attribute, so the request
   * must carry that attribute. Each field that asks for its state triggers one more lookup.
   */
  private def user(implicit request: Request): User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

  /**
   * Text fields that cannot be changed are readonly, so their values are still posted.
   */
  private def readonlyArg(fieldName: String, editable: Boolean)(implicit request: Request): (Symbol, Any) =
    // The '_a -> false pair is a placeholder, so a call site can always pass exactly one argument
    // whatever the answer.
    if (OriginatorForm.isFieldEnabled(fieldName, user, editable)) '_a -> false else 'readonly -> true

  /**
   * Used for the selects. Disabled controls are left out of the form submission, so a locked
   * defaultAccountId or country is not posted, unlike the readonly text fields.
   */
  private def disabledArg(fieldName: String, editable: Boolean)(implicit request: Request): (Symbol, Any) =
    if (OriginatorForm.isFieldEnabled(fieldName, user, editable)) '_a -> false else 'disabled -> true

  /**
   * Used only for the name field. The tenantSelect call's mandatoryField is that helper's own
   * named parameter, not this method.
   */
  private def mandatoryField(editable: Boolean): (Symbol, Any) = '_class -> (if (editable) "mandatory" else "")

  /**
   * The fields of a SEPA originator: tenant, name, default account, creditor ID, tax number, the
   * BIC of the sender and the structured address. editable false shows them read-only.
   */
  def apply(form: Form[SepaOriginatorForm], editable: Boolean)(implicit request: Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // editable goes to tenantSelect directly and to OriginatorForm.isFieldEnabled for every other
    // field, which makes the per-field decision.
    _display_ {
      {
        // Labels come from BankingApiMessages for the locale of messages rather than from the Play
        // message files; keys look like GeneralMessages.name.
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // Length limits: 70 for name and most address lines; 35 for creditor ID, tax number,
        // building name, town, town location, district and subdivision; 16 for building number,
        // post box and postcode; 11 for the BIC. The account and country options come from
        // PaymentUtils, the countries for the messages locale.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(tenantSelect(form("tenantId"), mandatoryField = editable, disabled = !editable)()),format.raw("""

"""),_display_(text(form("name"), '_label -> label("GeneralMessages.name"), 'maxlength -> 70, mandatoryField(editable), readonlyArg("name", editable))),format.raw("""

"""),_display_(select(form("defaultAccountId"), PaymentUtils.getAccountsSeq(user, null, AccountType.IBAN, true, false),
    '_label -> label("GeneralMessages.defaultAccount"), disabledArg("defaultAccountId", editable))),format.raw("""

"""),_display_(text(form("creditorId"), '_label -> label("GeneralMessages.creditorId"), 'maxlength -> 35, readonlyArg("creditorId", editable))),format.raw("""

"""),_display_(text(form("taxNumber"), '_label -> label("GeneralMessages.taxNumber"), 'maxlength -> 35, readonlyArg("taxNumber", editable))),format.raw("""

"""),_display_(bankCodeField(form("senderBic"), '_label -> label("GeneralMessages.sendingInstitute"), 'maxLength -> 11, 'autocomplete -> "off", readonlyArg("senderBic", editable))),format.raw("""

"""),format.raw("""<hr>
<h5>"""),_display_(label("GeneralMessages.address")),format.raw("""</h5>

"""),_display_(text(form("dept"), '_label -> label("GeneralMessages.address.department"), 'maxlength -> 70, readonlyArg("dept", editable))),format.raw("""
"""),_display_(text(form("subdept"), '_label -> label("GeneralMessages.address.subDepartment"), 'maxlength -> 70, readonlyArg("subdept", editable))),format.raw("""
"""),_display_(text(form("street"), '_label -> label("GeneralMessages.address.street"), 'maxlength -> 70, readonlyArg("street", editable))),format.raw("""
"""),_display_(text(form("buildingnumber"), '_label -> label("GeneralMessages.address.buildingNumber"), 'maxlength -> 16, readonlyArg("buildingnumber", editable))),format.raw("""
"""),_display_(text(form("buildingname"), '_label -> label("GeneralMessages.address.buildingName"), 'maxlength -> 35, readonlyArg("buildingname", editable))),format.raw("""
"""),_display_(text(form("floor"), '_label -> label("GeneralMessages.address.floor"), 'maxlength -> 70, readonlyArg("floor", editable))),format.raw("""
"""),_display_(text(form("postBox"), '_label -> label("GeneralMessages.address.postBox"), 'maxlength -> 16, readonlyArg("postBox", editable))),format.raw("""
"""),_display_(text(form("room"), '_label -> label("GeneralMessages.address.room"), 'maxlength -> 70, readonlyArg("room", editable))),format.raw("""
"""),_display_(text(form("postcode"), '_label -> label("GeneralMessages.address.postCode"), 'maxlength -> 16, readonlyArg("postcode", editable))),format.raw("""
"""),_display_(text(form("town"), '_label -> label("GeneralMessages.address.town"), 'maxlength -> 35, readonlyArg("town", editable))),format.raw("""
"""),_display_(text(form("townLocationName"), '_label -> label("GeneralMessages.address.townLocation"), 'maxlength -> 35, readonlyArg("townLocationName", editable))),format.raw("""
"""),_display_(text(form("districtName"), '_label -> label("GeneralMessages.address.district"), 'maxlength -> 35, readonlyArg("districtName", editable))),format.raw("""
"""),_display_(text(form("subcountry"), '_label -> label("GeneralMessages.address.countrySubDivision"), 'maxlength -> 35, readonlyArg("subcountry", editable))),format.raw("""
"""),_display_(select(form("country"), PaymentUtils.getCountries(messages.lang.locale, true), '_label -> label("GeneralMessages.country"), disabledArg("country", editable))),format.raw("""
"""))
      }
    }
  }

  /**
   * apply with request, messages and field constructor as ordinary parameters.
   */
  def render(form:Form[SepaOriginatorForm],editable:Boolean,request:Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,editable)(request,messages,fieldConstructor)

  /**
   * apply as a curried function: form and editable flag, then the three implicit values.
   */
  def f:((Form[SepaOriginatorForm],Boolean) => (Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,editable) => (request,messages,fieldConstructor) => apply(form,editable)(request,messages,fieldConstructor)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
