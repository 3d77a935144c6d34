/*
 * Renders the settings page for adding a hardware token for one user as an HTML form inside the
 * shared main layout, with breadcrumbs back to that user's token list. apply builds the page from
 * the bound form, a flag for whether the user already has keys, and the user, with the request and
 * messages supplied implicitly. The form posts to the add-token route for the user's id and
 * carries a CSRF field. It asks for the new token's one-time password and a description. When keys
 * exist, it also asks for a one-time password from an existing token and shows a different intro
 * text. render and f expose the same output for callers that pass all arguments at once or want a
 * curried function.
 */
package views.html.settings

import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._

import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.api.templates.PlayMagic._
import play.api.i18n._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import models._
import views.Menu
import views.html._
import views.html.forms._

/**
 * Singleton template whose five type parameters mirror apply's two parameter lists, so the request
 * and messages become ordinary arguments in the Template5 form.
 */
object yubikeyAddView extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[play.data.Form[YubikeyForm],java.lang.Boolean,de.businesslogics.banking.database.vo.User,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * hasKeys is a boxed Boolean that is unboxed by both conditionals, so it must not be null.
   * keyUser.getId feeds the breadcrumb link, the form action and the abort link, so all three
   * point at the same user.
   */
  def apply/*1.2*/(form: play.data.Form[YubikeyForm], hasKeys: java.lang.Boolean, keyUser: de.businesslogics.banking.database.vo.User)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The implicit field constructor defined inside this block is what the text helpers pick up to
    // lay out each input.
    _display_ {
      {
// field constructor used by the form helpers below
implicit def implicitField: views.html.helper.FieldConstructor = views.Utils.getFormFieldConstructor(false)

// Parts are joined in order into one HTML value. The page title and card header use the same key
// looked up by locale, while the other labels go through Messages. The caution text is wrapped in
// Html, so it is inserted without escaping. The existing-token field renders as null, which
// outputs nothing, when hasKeys is false.
Seq[Any](format.raw/*1.90*/("""
"""),format.raw/*4.1*/("""

"""),_display_(/*6.2*/main(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), null, Menu.Yubikeys, "settings/yubikey")/*6.156*/ {_display_(Seq[Any](format.raw/*6.158*/("""

    """),_display_(/*8.6*/breadcrumbs(
        "yubikeys" -> Seq('link -> controllers.routes.Yubikeys.index(keyUser.getId)),
        de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken") -> null
    )),format.raw/*11.6*/("""

    """),_display_(/*13.6*/free()/*13.24*/ {_display_(Seq[Any](format.raw/*13.26*/("""
        """),_display_(/*14.10*/helper/*14.16*/.form(action = controllers.routes.Yubikeys.addToken(keyUser.getId))/*14.83*/ {_display_(Seq[Any](format.raw/*14.85*/("""
            """),_display_(/*15.14*/helper/*15.20*/.CSRF.formField),format.raw/*15.34*/("""
            """),format.raw/*16.13*/("""<div class="card mb-3 border-info">
                """),_display_(/*17.18*/cardheaderinfo(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), null)),format.raw/*17.137*/("""
                    """),format.raw/*18.21*/("""<div class="card-body">
                        <div class="mb-3">
                        """),_display_(/*20.26*/if(!hasKeys)/*20.38*/ {_display_(Seq[Any](format.raw/*20.40*/("""
                            """),_display_(/*21.30*/Html(play.api.i18n.Messages("yubikeys.caution"))),format.raw/*21.79*/("""
                            """),format.raw/*22.29*/("""<br>
                            <br>
                            """),_display_(/*24.30*/de/*24.32*/.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addFirstToken")),format.raw/*24.144*/("""
                        """)))}/*25.27*/else/*25.31*/{_display_(Seq[Any](format.raw/*25.32*/("""
                            """),_display_(/*26.30*/Messages("yubikeys.addTokenMessage")),format.raw/*26.66*/("""
                        """)))}),format.raw/*27.26*/("""
                        """),format.raw/*28.25*/("""</div>

                    """),_display_(/*30.22*/globalErrors(form.globalErrors)),format.raw/*30.54*/("""
                    """),_display_(/*31.22*/text(form("newTokenOTP"),
                        '_label -> "yubikeys.newTokenOTP",
                        'required -> true, 'autofocus -> true)),format.raw/*33.63*/("""
                    """),_display_(/*34.22*/text(form("description"),
                        '_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.description"),
                        'maxlength -> 255
                    )),format.raw/*37.22*/("""

                    """),_display_(/*39.22*/if(hasKeys)/*39.33*/ {_display_(Seq[Any](format.raw/*39.35*/("""
                        """),_display_(/*40.26*/text(form("existingTokenOTP"),
                        '_label -> "yubikeys.existingTokenOTP",
                        'required -> true
                    )),format.raw/*43.22*/("""
                    """)))} else {null} ),format.raw/*44.22*/("""
                """),format.raw/*45.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*48.22*/submitbutton("add_yubikey_submit", Messages("general.submit"))),format.raw/*48.83*/("""
                    """),format.raw/*49.21*/("""<a role="button" class="btn btn-secondary" href=""""),_display_(/*49.71*/controllers/*49.82*/.routes.Yubikeys.index(keyUser.getId)),format.raw/*49.119*/("""">
                    """),_display_(/*50.22*/Messages("general.abort")),format.raw/*50.47*/("""
                    """),format.raw/*51.21*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*54.10*/("""
    """)))}),format.raw/*55.6*/("""
""")))}),format.raw/*56.2*/("""
"""))
      }
    }
  }

  // Uncurried entry point that passes the request and messages explicitly to apply.
  def render(form:play.data.Form[YubikeyForm],hasKeys:java.lang.Boolean,keyUser:de.businesslogics.banking.database.vo.User,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,hasKeys,keyUser)(request,messages)

  // Curried form of apply: the first call fixes form, flag and user, and the second call supplies
  // request and messages.
  def f:((play.data.Form[YubikeyForm],java.lang.Boolean,de.businesslogics.banking.database.vo.User) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,hasKeys,keyUser) => (request,messages) => apply(form,hasKeys,keyUser)(request,messages)

  // Returns this same object, typed as its singleton type.
  def ref: this.type = this

}
