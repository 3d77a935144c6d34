/*
 * Renders the page that starts syncing bank data with the mobile app, as a Play Twirl HTML
 * template. The page wraps an info card and a form in the shared main layout. The form posts to
 * AppSync.execute and carries a CSRF token, a password modal and one checkbox per bank user. The
 * form's errors are shown as flash messages first. The caller supplies the bound form, the bank
 * users and the WebAuthn data, plus an implicit request and Messages.
 */
package views.html.settings

import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import play.data.Form
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import controllers.routes
import views.Utils
import views.html.{main, flash, cardheaderinfo, passwordmodal, bankiconandname, helper}
import views.html.forms.{checkbox, free}
import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages

/**
 * Template5 fixes the five inputs: the form, the bank-user list, the WebAuthn data, the request
 * and the Java Messages. BaseScalaTemplate with HtmlFormat makes the output HTML-escaped unless it
 * is emitted through format.raw.
 */
object appsyncstart extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[models.AppSyncForm],java.util.List[de.businesslogics.banking.database.vo.BankUser],models.WebAuthnData,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The request and messages are implicit so the nested layout and helper templates can take them
   * without passing them by hand. The PlayMagicForJava imports let the Java Messages serve the
   * Messages(...) lookups in the body.
   */
  def apply/*1.2*/(form: Form[models.AppSyncForm], bankUsers: java.util.List[de.businesslogics.banking.database.vo.BankUser], webAuthnData: models.WebAuthnData)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The field constructor comes from Utils with false and is made implicit, so the
    // field-rendering helpers called below, such as checkbox, pick it up without an explicit
    // argument.
    _display_ {{implicit def /*3.22*/implicitField/*3.36*/ = {Utils.getFormFieldConstructor(false)};

// Each bank user gets a checkbox bound to "bank_" plus its bank id; bank id 42 maps to form field
// "bank_42". The start button is type="button", so it does not submit. It opens the modal
// "#appsync", which is the same id string given to passwordmodal. When bankUsers is empty, the
// button gets the disabled attribute and sits inside a div whose title shows bank.error.readyOnly.
// The opening and closing div come from two separate checks of size() == 0, so both conditions
// must change together or the markup breaks.
Seq[Any](format.raw/*1.110*/("""

"""),format.raw/*3.38*/("""

"""),_display_(/*5.2*/main(Messages("syncwithapp"), null, views.Menu.SyncWithApp, "settings/synchronize-app")/*5.90*/ {_display_(Seq[Any](format.raw/*5.92*/("""
    """),_display_(/*6.6*/if(form.hasErrors)/*6.24*/ {_display_(Seq[Any](format.raw/*6.26*/("""
        """),_display_(/*7.10*/flash(Utils.convertFormErrorsToFlashMap(form.errors))),format.raw/*7.81*/("""
    """)))}),format.raw/*8.6*/("""

    """),_display_(/*10.6*/free()/*10.24*/ {_display_(Seq[Any](format.raw/*10.26*/("""
        """),format.raw/*11.9*/("""<div class="card mb-3 border-info">
            """),_display_(/*12.14*/cardheaderinfo(Messages("syncwithapp"), null)),format.raw/*12.59*/("""
            """),format.raw/*13.13*/("""<div class="card-body">
                <p class="card-text">"""),_display_(/*14.39*/Messages("syncwithapp.description", controllers.AppSync.getMobileAppName(messages))),format.raw/*14.122*/("""</p>
            </div>
        </div>

        """),_display_(/*18.10*/helper.form(action = routes.AppSync.execute(), 'id -> "appsync_form")/*18.72*/ {_display_(Seq[Any](format.raw/*18.74*/("""
            """),_display_(/*19.14*/helper/*19.20*/.CSRF.formField),format.raw/*19.35*/("""
            """),_display_(/*20.14*/passwordmodal(form, None, "appsync", models.PasswordForm.PasswordOperation.SYNC, webAuthnData)),format.raw/*20.107*/("""
            """),format.raw/*21.13*/("""<div class="card">
                <div class="card-header">
                    <h4 class="card-title">"""),_display_(/*23.45*/BankingApiMessages/*23.64*/.getString(messages.lang().locale, "GeneralMessages.bankSelection")),format.raw/*23.132*/("""</h4>
                </div>
                <div class="card-body">
                """),_display_(/*26.18*/for(bankUser <- bankUsers) yield /*26.44*/ {_display_(Seq[Any](format.raw/*26.46*/("""
                    """),_display_(/*27.22*/defining(form("bank_" + bankUser.getBank().getBankId())) /*27.78*/ { bankField =>_display_(Seq[Any](format.raw/*27.92*/("""
                        """),_display_(/*28.26*/checkbox(bankField, '_text -> bankiconandname(bankUser.getBank()), '_label -> "")),format.raw/*28.104*/("""
                    """)))}),format.raw/*29.22*/("""
                """)))}),format.raw/*30.18*/("""
                """),format.raw/*31.17*/("""</div>
                <div class="card-footer">
                    """),_display_(/*33.22*/if(bankUsers.size() == 0)/*33.47*/ {_display_(Seq[Any](format.raw/*33.49*/("""<div title=""""),_display_(/*33.62*/Messages("bank.error.readyOnly")),format.raw/*33.94*/("""">""")))}),format.raw/*33.97*/("""
                    """),format.raw/*34.21*/("""<label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    <button type="button" class="btn btn-primary" data-bs-toggle="modal" data-bs-target="#appsync" """),_display_(/*35.161*/if(bankUsers.size() == 0)/*35.186*/ {_display_(Seq[Any](format.raw/*35.188*/("""disabled""")))}),format.raw/*35.197*/(""">
                        <span class="bl-action-menu-icon fa fa-mobile-alt"></span>
                    """),_display_(/*37.22*/Messages("syncwithapp.start")),format.raw/*37.51*/("""
                    """),format.raw/*38.21*/("""</button>
                    """),_display_(/*39.22*/if(bankUsers.size() == 0)/*39.47*/ {_display_(Seq[Any](format.raw/*39.49*/("""</div>""")))}),format.raw/*39.56*/("""
                """),format.raw/*40.17*/("""</div>
            </div>
        """)))}),format.raw/*42.10*/("""
    """)))}),format.raw/*43.6*/("""
""")))}),format.raw/*44.2*/("""
"""))
      }
    }
  }

  // Takes all five arguments in one uncurried list and passes request and messages on explicitly,
  // for callers that hold no implicits.
  def render(form:Form[models.AppSyncForm],bankUsers:java.util.List[de.businesslogics.banking.database.vo.BankUser],webAuthnData:models.WebAuthnData,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,bankUsers,webAuthnData)(request,messages)

  // Offers the same rendering as a curried function value: first the form data, then the request
  // and messages.
  def f:((Form[models.AppSyncForm],java.util.List[de.businesslogics.banking.database.vo.BankUser],models.WebAuthnData) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,bankUsers,webAuthnData) => (request,messages) => apply(form,bankUsers,webAuthnData)(request,messages)

  // Returns the template object itself.
  def ref: this.type = this

}
