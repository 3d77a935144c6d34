/*
 * Renders the page that asks a user to confirm locking a bank connection, opened either from the
 * bank details view or from the bank list, as chosen by inDetails. apply first sets up three
 * values: bank, taken from bankUser; link, the POST target handed to the password modal; and
 * backLink, the target of the abort button. Both routes carry openTab only in the details case.
 * The content sits inside the shared main layout and consists of the breadcrumbs, the password
 * modal and a red card whose lock button opens that modal. render and f only forward to apply.
 */
package views.html.banks

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.BankUser
import models.BankDetailsForm.Tab
import models.PasswordForm.PasswordOperation
import models.{PasswordForm, WebAuthnData}
import play.api.i18n.Messages
import play.data.Form
import play.mvc.Http
import play.twirl.api.{Html, HtmlFormat}
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, cardheaderinfo, main, passwordmodal}
import views.html.forms.free

object lockBank extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[BankUser,Form[PasswordForm],WebAuthnData,Boolean,String,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(bankUser: BankUser, form: Form[PasswordForm], webAuthnData: WebAuthnData, inDetails: Boolean, openTab: String)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

def bank = {{
    bankUser.getBank
}};def /*3.2*/link/*3.6*/ = {{
    // In the details case the POST goes to BankDetails and keeps openTab, so the user stays on the
    // same tab. Otherwise it goes to Banks.lockBankPost with only the bank id.
    if (inDetails) {
        routes.BankDetails.lockBankPost(bank.getBankId, openTab)
    } else {
        routes.Banks.lockBankPost(bank.getBankId)
    }
}};def /*9.2*/backLink/*9.10*/ = {{
    // The abort target follows the same split as link, so cancelling returns the user to the view
    // the page was opened from.
    if (inDetails) {
        routes.BankDetails.index(bank.getBankId, openTab)
    } else {
        routes.Banks.index()
    }
}};
// field constructor picked up implicitly by the form helpers
implicit def implicitField = {{
    getFormFieldConstructor(false)
}};
// The last breadcrumb is paired with null and has no link, unlike the other crumbs, which carry a
// link. The details version adds a crumb for the bank name that points at the BANK tab rather than
// at openTab. The lock button has no href. Its data-bs-target value "#passwordModal" must match
// the id string passed to passwordmodal, or clicking the button opens nothing. In the question
// message the display name is escaped before Html inserts the text as markup.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*2.1*/main(Messages("bank.lockbank.header", bank.getDisplayName), Messages("bank.lockbank.lead", bank.getDisplayName), Menu.Banks, "settings/banks/lock-bank")/*15.26*/ {_display_(Seq[Any](format.raw("""

    """),_display_(/*18.6*/if(inDetails)/*18.19*/ {_display_(Seq[Any](format.raw("""
        """),_display_(/*19.10*/breadcrumbs(
            "banks" -> Seq(Symbol("link") -> routes.Banks.index()),
            bank.getDisplayName -> Seq(Symbol("link") -> routes.BankDetails.index(bank.getBankId, Tab.BANK.label)),
            getString(messages.lang().locale, "GeneralMessages.lockBankConnection") -> null
        )),format.raw("""
    """)))}/*24.7*/else/*24.12*/{_display_(Seq[Any](format.raw("""
        """),_display_(/*25.10*/breadcrumbs(
            "banks" -> Seq(Symbol("link") -> routes.Banks.index()),
            getString(messages.lang().locale, "GeneralMessages.lockBankConnection") -> null
        )),format.raw("""
    """)))}),format.raw("""

    """),_display_(/*30.6*/passwordmodal(form, Some(link), "passwordModal", PasswordOperation.LOCK, webAuthnData, form.hasErrors)),format.raw("""

    """),_display_(/*32.6*/free()/*32.12*/ {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="card">
            """),_display_(/*33.14*/cardheaderinfo(Messages("bank.lockbank.header", bank.getDisplayName), Messages("bank.lockbank.lead", bank.getDisplayName), "card-header text-white bg-danger mb-3")),format.raw("""
            """),format.raw("""<div class="card-body">
                <div class="mb-3">
                    """),_display_(/*36.22*/Html(Messages("bank.lockbank.caution"))),format.raw("""
                    """),format.raw("""<br>
                    <br>
                    """),_display_(/*39.22*/Html(Messages("bank.lockbank.question", HtmlFormat.escape(bank.getDisplayName)))),format.raw("""</div>
            </div>
            <div class="card-footer">
                <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                <a class="btn btn-danger" role="button" data-bs-toggle="modal" data-bs-target="#passwordModal">
                    <span class="fa fa-lock bl-action-menu-icon"></span>
                    """),_display_(/*45.22*/getString(messages.lang().locale, "GeneralMessages.lock")),format.raw("""
                """),format.raw("""</a>
                <a href=""""),_display_(/*47.27*/backLink),format.raw("""" class="btn btn-secondary" role="button">
                """),_display_(/*48.18*/Messages("general.abort")),format.raw("""
                """),format.raw("""</a>
            </div>
        </div>
    """)))}),format.raw("""

""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes the implicit request and messages as plain parameters and passes them on to apply
  // explicitly.
  def render(bankUser:BankUser,form:Form[PasswordForm],webAuthnData:WebAuthnData,inDetails:Boolean,openTab:String,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bankUser,form,webAuthnData,inDetails,openTab)(request,messages)

  // A curried form of apply: the first call takes the five page arguments and returns a function
  // that waits for the request and messages.
  def f: ((BankUser,Form[PasswordForm],WebAuthnData,Boolean,String) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bankUser,form,webAuthnData,inDetails,openTab) => (request,messages) => apply(bankUser,form,webAuthnData,inDetails,openTab)(request,messages)

  // Returns this object itself, typed as its own singleton type.
  def ref: this.type = this

}
