/*
 * Renders the HTML page on which a user sets up new keys for one or more bank users and starts the
 * initialization. `apply` builds the whole page inside the shared `main` layout. It adds a script
 * include and flash messages, then a CSRF-protected form that posts to `UserSetup.doNewUserIni`.
 * The form holds one block of fields per bank user, shared key-length settings, and a button that
 * opens the password modal used to submit. `render` and `f` only forward to `apply`, so the
 * `Template6` interface and direct callers get identical output.
 */
package views.html.banks

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.BankUser

import models.{NewUserIniForm, PasswordForm, WebAuthnData}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.Html
import views.Utils.getFormFieldConstructor
import views.html.helper

/**
 * A singleton page template whose six parameters are the four page inputs followed by the request
 * and the Play `Messages`. It mixes in HTML escaping through `HtmlFormat`.
 */
object newUserIni extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[java.util.List[_root_.de.businesslogics.banking.database.vo.BankUser],play.data.Form[NewUserIniForm],WebAuthnData,java.util.Map[String, String],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /*@********************************
  * initialize user keys
  *********************************@*/
  def apply/*9.2*/(bankUsers : java.util.List[BankUser], form:Form[NewUserIniForm], webAuthnData: WebAuthnData, flashMap: java.util.Map[String, String] = null)(implicit request : play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // `_display_` joins every fragment of the `Seq` into one `Appendable`. `format.raw` pieces are
    // appended unescaped, while dynamic values passed to `_display_` go through `HtmlFormat`
    // escaping. The exception is `Html(...)` values, such as the customer id, which are already
    // markup and are inserted as they are.
    _display_ {
      {
/**
 * Declared implicit so that every field helper below (`formtext`, `text`, `number`) picks up this
 * field constructor without it being passed explicitly. A second field constructor in scope would
 * make those calls ambiguous.
 */
implicit def /*12.2*/implicitField/*12.15*/ = {{getFormFieldConstructor(false)}};
// Field names are keyed by each bank user's id, so a user with id 7 binds to `customerId[7]` and
// `userId[7]` in `NewUserIniForm`. The customer id is display-only, while the user id is the
// mandatory input. `bankUsers.size() > 1` is checked four times and changes the layout. With two
// or more users, the page shows a generic instruction, each user's list item closes inside the
// loop, and the signature and key-length fields get their own list item. With exactly one user,
// the bank-supplied ini description is shown instead and the shared fields follow in that user's
// item. Both key lengths are limited to 2048–4096 in the browser only. `flashMap` defaults to null
// when omitted and is handed to `flash` unchanged. The ini button carries no submit action itself;
// it opens `#passwordModal`, which receives the same form and the `INI` operation.
Seq[Any](format.raw/*10.1*/("""
"""),format.raw/*12.71*/("""

"""),_display_(/*14.2*/views/*14.7*/.html.main(Messages("ini.newUserIni.header"), Messages("ini.newUserIni.lead"), null, null, false)/*14.132*/ {_display_(Seq[Any](format.raw/*14.134*/("""
    """),_display_(/*15.6*/views/*15.11*/.html.javascript("banks/reini.js", "reini_js")()),format.raw/*15.65*/("""

    """),_display_(/*17.6*/views/*17.11*/.html.flash(flashMap)),format.raw/*17.32*/("""

    """),_display_(/*19.6*/views/*19.11*/.html.forms.free()/*19.29*/ {_display_(Seq[Any](format.raw/*19.31*/("""
        """),_display_(/*20.10*/helper/*20.16*/.form(action = controllers.routes.UserSetup.doNewUserIni(), 'id -> "passwordModal_form")/*20.119*/ {_display_(Seq[Any](format.raw/*20.121*/("""
            """),_display_(/*21.14*/helper/*21.20*/.CSRF.formField),format.raw/*21.35*/("""
            """),_display_(/*22.14*/views/*22.19*/.html.globalErrors(form.globalErrors)),format.raw/*22.56*/("""

            """),format.raw/*24.13*/("""<div class="card">
                """),_display_(/*25.18*/views/*25.23*/.html.cardheaderinfo(Messages("ini.newUserIni.header"), Messages("ini.newUserIni.lead"))),format.raw/*25.144*/("""
                """),format.raw/*26.17*/("""<div class="card-body">
                """),_display_(if(bankUsers.size() > 1)/*27.38*/ {_display_(Seq[Any](format.raw/*27.40*/("""
                    """),format.raw/*28.21*/("""<p>"""),_display_(Messages("ini.newUserIni.instruction")),format.raw/*28.91*/("""</p>
                """)))}/*29.18*/else/*29.22*/{_display_(Seq[Any](format.raw/*29.23*/("""
                    """),format.raw/*30.21*/("""<p>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iniDescription")),format.raw/*30.136*/("""</p>
                """)))}),format.raw/*31.18*/("""
                """),format.raw/*32.17*/("""</div>
                <ul class="list-group list-group-flush">
                    """),_display_(/*34.22*/views/*34.27*/.html.forms.mandatoryDescription()),format.raw/*34.61*/("""
                    """),_display_(/*35.22*/for(bankUser <- bankUsers) yield /*35.48*/ {_display_(Seq[Any](format.raw/*35.50*/("""
                        """),format.raw/*36.25*/("""<li class="list-group-item">
                            """),_display_(/*37.30*/views/*37.35*/.html.forms.free('_class -> "form-header")/*37.82*/ {_display_(Seq[Any](format.raw/*37.84*/("""
                                """),format.raw/*38.33*/("""<h4>"""),_display_(views.html.bankiconandname(bankUser.getBank())),format.raw/*38.97*/("""</h4>
                            """)))}),format.raw/*39.30*/("""
                            """),_display_(/*40.30*/views/*40.35*/.html.forms.formtext(form("customerId[" + bankUser.getId + "]"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerID"))(Html(bankUser.getBank.getCustomerId()))),format.raw/*42.30*/("""
                            """),_display_(/*43.30*/views/*43.35*/.html.forms.text(form("userId[" + bankUser.getId + "]"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userID"), '_class -> "mandatory", 'placeholder -> Messages("ini.userId.placeholder"), 'autocomplete -> "off")),format.raw/*43.340*/("""
                            """),_display_(if(bankUsers.size() > 1)/*44.51*/ {_display_(Seq[Any](format.raw/*44.53*/("""
                        """),format.raw/*45.25*/("""</li>
                    """)))}),format.raw/*47.22*/("""
                    """)))}),format.raw/*48.22*/("""
                    """),_display_(/*49.22*/if(bankUsers.size() > 1)/*49.46*/ {_display_(Seq[Any](format.raw/*49.48*/("""
                        """),format.raw/*50.25*/("""<li class="list-group-item">
                        """)))}),format.raw/*51.26*/("""
                    """),_display_(/*52.22*/views/*52.27*/.html.banks.signatureversionandlength(form = form, newUser = true)),format.raw/*52.88*/("""
                    """),_display_(/*53.22*/views/*53.27*/.html.forms.number(form("encKeyLength"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lengthEncryptionKey"), 'min -> 2048, 'max -> 4096, '_class -> "mandatory")),format.raw/*53.247*/("""
                    """),_display_(/*54.22*/views/*54.27*/.html.forms.number(form("authKeyLength"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.lengthAuthenticationKey"), 'min -> 2048, 'max -> 4096, '_class -> "mandatory")),format.raw/*54.252*/("""

                    """),_display_(if(bankUsers.size() > 1)/*56.38*/ {_display_(Seq[Any](format.raw/*56.40*/("""
                    """),format.raw/*57.21*/("""</li>
                    """)))}),format.raw/*58.22*/("""
                """),format.raw/*59.17*/("""</ul>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    <a class="btn btn-primary" role="button" data-bs-toggle="modal" data-bs-target="#passwordModal" id="iniButton">
                        <span class="fa fa-repeat bl-button-icon"></span>
                        """),_display_(Messages("ini.initialize")),format.raw/*65.26*/("""
                    """),format.raw/*66.21*/("""</a>
                    <a href=""""),_display_(controllers.routes.Banks.index),format.raw/*67.31*/("""" class="btn btn-secondary" role="button">
                    """),_display_(Messages("general.abort")),format.raw/*68.73*/("""
                    """),format.raw/*69.21*/("""</a>
                </div>
            </div>

            """),_display_(views/*73.14*/.html.passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.INI, webAuthnData)),format.raw/*73.150*/("""
        """)))}),format.raw/*74.10*/("""
    """)))}),format.raw/*75.6*/("""
""")))}),format.raw/*76.2*/("""
"""))
      }
    }
  }

  // Same result as `apply`, but with every argument explicit and positional. There is no default
  // for `flashMap` here, so callers must pass a map or null.
  def render(bankUsers:java.util.List[BankUser],form:Form[NewUserIniForm],webAuthnData:WebAuthnData,flashMap:java.util.Map[String, String],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bankUsers,form,webAuthnData,flashMap)(request,messages)

  // Curried form of `apply`: the page data is supplied first, returning a function that then takes
  // the request and messages.
  def f:((java.util.List[BankUser],Form[NewUserIniForm],WebAuthnData,java.util.Map[String, String]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bankUsers,form,webAuthnData,flashMap) => (request,messages) => apply(bankUsers,form,webAuthnData,flashMap)(request,messages)

  // Returns this singleton, typed as its own singleton type.
  def ref: this.type = this

}
