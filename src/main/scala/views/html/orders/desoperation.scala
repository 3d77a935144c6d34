/*
 * Renders the open orders of the signature overview as a table, and can add a form that signs or
 * cancels them. Each order row links to that order's payment details. The link carries the same
 * ids string and operation, so the details page stays inside the operation that is under way. A
 * password form appears only when both an operation and a form are given. It posts the unchanged
 * ids string and the signature password to the action chosen by the operation. Without them, the
 * page ends with a back link to the overview. render and f return the same output as apply, called
 * in Twirl's other shapes.
 */
package views.html.orders

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.DsOpenOrder
import models.PasswordForm
import models.PasswordForm.PasswordFieldType
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.html.{amount, breadcrumbs, dateTimeSeconds, main}
import views.html.forms.password
import views.html.helper.{CSRF, form}

/**
 * Open orders of the signature overview: a table of the orders, each linked to its payments. With
 * an operation ("sign" or "cancel") and a password form, the orders' ids and the signature password
 * are posted to signing or cancelling them; without, it is the page of one order's details.
 */
object desoperation extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template6[java.util.List[DsOpenOrder],String,String,Form[PasswordForm],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The operation string decides both the form's target and its styling. Only the exact value
   * "sign" posts to signDesOrders and gets a green btn-success button. Any other non-null value,
   * "cancel" included, posts to cancelDesOrders and gets a red btn-danger button. If operation is
   * set but passwordForm is null, no form is drawn and the back link shows instead of the abort
   * link. The template never splits or checks ids; it copies the string into every row link and
   * into the hidden "text" input.
   */
  def apply(orders: java.util.List[DsOpenOrder], ids: String, operation: String, passwordForm: Form[PasswordForm])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The page's title: the order's details, or the operation's name (sign or cancel)
    implicit def implicitFieldConstructor: views.html.helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)
    // title is a def, so it is computed again at each use: the page title, the breadcrumb and the
    // submit button. The key for an operation is built by prefixing "GeneralMessages.", so
    // operation "sign" looks up "GeneralMessages.sign".
    def title: String = if (operation == null) messages.at("desdetails.title")
      else BankingApiMessages.getString(messages.lang.locale, "GeneralMessages." + operation)
    _display_ {
      // In each row, a null submission date or a null amount leaves its cell empty. The submitter
      // cell falls back to the user id when the user name is null. The signatures cell reads as
      // done / required, for example "1 / 2". The details link always asks for page 0 and passes
      // an empty string where the operation is null.
      Seq[Any](format.raw("""
"""),_display_(main(title, null, Menu.DesOverview, "orders/eds-overview") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("desoverview" -> Seq('link -> routes.DesOverview.index()), title -> null)),format.raw("""
    <table class="table table-striped" id="desoperation_table">
        <thead>
            <tr><th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentTypeOrder")),format.raw("""</th><th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderNumber")),format.raw("""</th><th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submissionTime")),format.raw("""</th><th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submitter")),format.raw("""</th><th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatures")),format.raw("""</th><th>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw("""</th></tr>
        </thead>
        <tbody>
        """),_display_(for (order <- orders.asScala) yield {_display_(Seq[Any](format.raw("""
            <tr>
                <td><a href=""""),_display_(routes.DesOverview.paymentDetails(order.getId, 0, ids, if (operation == null) "" else operation)),format.raw("""">"""),_display_(order.getFileType),format.raw("""</a></td>
                <td>"""),_display_(order.getOrderId),format.raw("""</td>
                <td>"""),_display_(if (order.getSubmissionDate != null) dateTimeSeconds(order.getSubmissionDate) else ""),format.raw("""</td>
                <td>"""),_display_(if (order.getUserName != null) order.getUserName else order.getUserId),format.raw("""</td>
                <td>"""),_display_(order.getNumSigDone),format.raw(""" / """),_display_(order.getNumSigRequired),format.raw("""</td>
                <td>"""),_display_(if (order.getAmount != null) amount(order.getAmount, order.getAmountCurrency) else ""),format.raw("""</td>
            </tr>
        """)))}),format.raw("""
        </tbody>
    </table>
    """),_display_(if (operation != null && passwordForm != null) {_display_(form(if (operation == "sign") routes.DesOverview.signDesOrders() else routes.DesOverview.cancelDesOrders(), 'id -> "desoperation_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        <input type="hidden" name="text" value=""""),_display_(ids),format.raw("""">
        """),_display_(password(passwordForm("password"), PasswordFieldType.CURRENT_PASSWORD, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"))),format.raw("""
        <button type="submit" class="btn """),_display_(if (operation == "sign") "btn-success" else "btn-danger"),format.raw("""" id="desoperation_submit">"""),_display_(title),format.raw("""</button>
        <a class="btn btn-secondary" role="button" href=""""),_display_(routes.DesOverview.index()),format.raw("""">"""),_display_(messages.at("general.abort")),format.raw("""</a>
    """)))})} else {_display_(Seq[Any](format.raw("""
    <a class="btn btn-secondary" role="button" href=""""),_display_(routes.DesOverview.index()),format.raw("""">"""),_display_(messages.at("general.back")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Does the same as apply, but takes the request and the messages as ordinary trailing arguments,
   * as Template6 declares.
   */
  def render(orders:java.util.List[DsOpenOrder],ids:String,operation:String,passwordForm:Form[PasswordForm],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(orders,ids,operation,passwordForm)(request,messages)

  /**
   * Returns apply as a curried function value: first the four page arguments, then the request and
   * the messages.
   */
  def f:((java.util.List[DsOpenOrder],String,String,Form[PasswordForm]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (orders,ids,operation,passwordForm) => (request,messages) => apply(orders,ids,operation,passwordForm)(request,messages)

  /**
   * Returns this object itself.
   */
  def ref: this.type = this

}
