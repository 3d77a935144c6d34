/*
 * Renders the account filter dialog as HTML: a form posting to the given action, wrapped in a
 * modal with the given id and title. The modal body holds a bank select, text comparisons for
 * name, description, IBAN, BIC and account holder, and a currency select. The footer holds the
 * submit, abort and reset buttons. A script is included first, with the modal id and the form's
 * error state, so the page script can target the right modal.
 */
package views.html.settings

import controllers.util.GeneralUtils.getAllBanksForTenants
import de.businesslogics.banking.api.BankingApiMessages.getString
import models.AccountFilterForm
import models.AccountFilterForm.getCurrencies
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.mvc.Security
import views.html.{globalErrors, helper, javascript, modal, submitbutton}
import views.html.forms.{comparetexts, select}
import views.html.helper.CSRF

/**
 * Exposes the template through three entry points: apply with the implicit request, messages and
 * field constructor, render with all eight arguments in one list, and f as a curried function.
 */
object accountfiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[play.api.mvc.Call,String,String,de.businesslogics.banking.database.vo.User,Form[AccountFilterForm],play.mvc.Http.Request,play.i18n.Messages,helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the result by evaluating one Seq of fragments in order; labels come from getString with
   * the locale of the implicit messages.
   */
  def apply/*1.2*/(action: Call, id: String, title: String, user: de.businesslogics.banking.database.vo.User, form: Form[AccountFilterForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // username is a def, so it is read from the request attributes each time it is used; here that
    // is only once, for the bank select.
    _display_ {
      // name of the logged-in user, taken from the request attributes
      def username = request.attrs.get(Security.USERNAME)

// The has-errors value is the text "true" or "false" from String.valueOf. The CSRF field sits
// inside the form, so it is posted with the filter fields. The modal takes two blocks: the first
// is the body, and the second, starting with the submit button, is the footer. The abort button
// closes the modal through data-bs-dismiss. The reset button has type button, so it never submits
// the form, and it carries no handler in this markup.
Seq(format.raw/*1.169*/("""
"""),format.raw/*5.1*/("""

"""),_display_(javascript("settings/accountfiltermodal.js", "accountfiltermodal_js")("id" -> id, "has-errors" -> java.lang.String.valueOf(form.hasErrors))),format.raw/*7.116*/("""

"""),_display_(helper.form(action)/*9.38*/ {_display_(Seq[Any](format.raw/*9.40*/("""
    """),_display_(CSRF.formField),format.raw/*10.10*/("""
    """),_display_(modal(title, 'id -> id)/*11.42*/ {_display_(Seq[Any](format.raw/*11.44*/("""
        """),_display_(globalErrors(form.globalErrors)),format.raw/*12.54*/("""
        """),_display_(getString(messages.lang.locale, "GeneralMessages.accounts.filterDescription")),format.raw/*13.100*/("""
        """),_display_(select(form("bank"), getAllBanksForTenants(username, null, true), '_label -> getString(messages.lang.locale, "GeneralMessages.bank"))),format.raw/*14.123*/("""
        """),_display_(comparetexts(form, "name", '_label -> getString(messages.lang.locale, "GeneralMessages.name"))),format.raw/*15.50*/("""
        """),_display_(comparetexts(form, "description", '_label -> getString(messages.lang.locale, "GeneralMessages.description"))),format.raw/*16.74*/("""
        """),_display_(comparetexts(form, "iban", '_label -> getString(messages.lang.locale, "GeneralMessages.accountNumberIban"))),format.raw/*17.64*/("""
        """),_display_(comparetexts(form, "bic", '_label -> getString(messages.lang.locale, "GeneralMessages.bankCodeBic"))),format.raw/*18.59*/("""
        """),_display_(comparetexts(form, "accountHolder", '_label -> getString(messages.lang.locale, "GeneralMessages.accountOwner"))),format.raw/*19.69*/("""
        """),_display_(select(form("currency"), getCurrencies(true), '_label -> getString(messages.lang.locale, "GeneralMessages.currency"))),format.raw/*20.110*/("""

    """)))}/*22.7*/ {_display_(Seq[Any](format.raw/*22.9*/("""
        """),_display_(submitbutton("apply_filter", Messages("general.submit"), 'icon -> "fa-filter")),format.raw/*23.100*/("""
        """),format.raw/*24.9*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*24.83*/("""</button>
        <button id="account_filter_reset_button" type="button" class="btn btn-secondary">
        """),_display_(getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*26.10*/("""
        """),format.raw/*27.9*/("""</button>

    """)))}),format.raw/*29.6*/("""
""")))}),format.raw/*31.5*/("""
"""))}
  }

  // Takes the implicit parameters explicitly and passes them through unchanged to apply.
  def render(action:Call,id:String,title:String,user:de.businesslogics.banking.database.vo.User,form:Form[AccountFilterForm],request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form)(request,messages,fieldConstructor)

  // A curried form of apply: the five explicit arguments first, then the request, messages and
  // field constructor.
  def f:((play.api.mvc.Call,String,String,de.businesslogics.banking.database.vo.User,Form[AccountFilterForm]) => (play.mvc.Http.Request,play.i18n.Messages,helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form) => (request,messages,fieldConstructor) => apply(action,id,title,user,form)(request,messages,fieldConstructor)

  // Returns this same singleton, typed as its own type.
  def ref: this.type = this

}
