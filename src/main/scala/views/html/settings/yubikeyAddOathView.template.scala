/*
 * Renders the page for adding an OATH authenticator token: a card showing a QR code image loaded
 * from the encrypted URI, the formatted private key, an OTP input and a description input, with
 * submit and cancel controls. apply builds the HTML inside the main layout, with breadcrumbs
 * pointing back to the user's key list. The isSetup flag chooses where the form posts and where
 * cancel leads, so one view serves both the setup flow and per-user key management. render and f
 * expose the same apply call with plain and curried parameter lists.
 */
package views.html.settings

import de.businesslogics.banking.api._
import play.mvc.Http.Request
import play.data.Form
import play.twirl.api.{BaseScalaTemplate, Format}
import play.api.i18n._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import controllers._
import views._
import views.html._
import views.Utils.getFormFieldConstructor
import views.html.forms._

/**
 * Using HtmlFormat makes values passed through _display_ HTML-escaped, while the format.raw
 * fragments are written out as is; Template7 fixes the seven parameter types in the order apply
 * takes them.
 */
object yubikeyAddOathView extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[Form[models.YubikeyForm],String,String,de.businesslogics.banking.database.vo.User,Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * privateKey and uriEncrypted travel in the post URL rather than as form fields. keyUser.getId
   * is read for the breadcrumb even when isSetup is true, so keyUser must be non-null in both
   * flows.
   */
  def apply/*1.2*/(form: Form[models.YubikeyForm], privateKey: String, uriEncrypted: String, keyUser: de.businesslogics.banking.database.vo.User, isSetup: Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

      // The text and free helpers below pick up this field constructor implicitly; being a def, it
      // is evaluated again each time a helper needs it.
      implicit def implicitField = getFormFieldConstructor(false)

      // The setup flow posts to and cancels through the login controller instead of the key list
      def routeAdd = (if(isSetup) routes.Logins.addOath(privateKey, uriEncrypted) else routes.Yubikeys.addOath(privateKey, uriEncrypted, keyUser.getId))
      // For example, with isSetup true cancel goes to Logins.logoff(), ending the session; with
      // false it goes to Yubikeys.index with the key owner's id.
      def routeCancel = (if(isSetup) routes.Logins.logoff() else routes.Yubikeys.index(keyUser.getId))

// The fragments are joined into one page; the form includes the CSRF token field, marks the OTP
// input required and autofocused, and caps the description at 255 characters.
Seq(format.raw/*9.2*/("""
"""),format.raw/*10.1*/("""

"""),format.raw/*11.1*/("""

"""),format.raw/*12.1*/("""

"""),_display_(main (BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), Messages("yubikeys.addOath.lead"), Menu.Yubikeys, "settings/authenticator-app" )/*12.144*/ {_display_(Seq(format.raw/*12.146*/("""

    """),_display_(breadcrumbs("yubikeys" -> Seq('link -> routes.Yubikeys.index(keyUser.getId)), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken") -> null)),format.raw/*14.110*/("""

    """),_display_(free()/*15.22*/{_display_(Seq(format.raw/*15.23*/("""
        """),_display_(helper.form(routeAdd)/*16.27*/ {_display_(Seq(format.raw/*16.29*/("""
            """),_display_(helper.CSRF.formField/*17.33*/(request.asScala)),format.raw/*17.42*/("""
            """),format.raw/*18.13*/("""<div class="card mb-3 border-info">
                """),_display_(cardheaderinfo(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addToken"), Messages("yubikeys.addOath.lead"))),format.raw/*19.143*/("""
                """),format.raw/*20.17*/("""<div class="card-body">
                    <div class="mb-3">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.addOathMessage")),format.raw/*21.139*/("""</div>
                    """),_display_(globalErrors(form.globalErrors)),format.raw/*22.66*/("""

                    """),format.raw/*24.21*/("""<div class="d-flex justify-content-center">
                        <img src=""""),_display_(routes.Authenticator.qrCode(uriEncrypted)),format.raw/*25.87*/("""" alt=""""),_display_(Messages("syncwithapp.qrcodefailed")),format.raw/*25.151*/("""">
                    </div>

                    """),_display_(free('_label -> "yubikeys.addOath.privateKey")/*28.112*/{_display_(Seq(format.raw/*28.113*/("""
                        """),_display_(Yubikeys.formatPrivateKey(privateKey)),format.raw/*29.76*/("""
                    """)))}),format.raw/*30.22*/("""
                    """),_display_(text(form("newTokenOTP"), '_label -> "yubikeys.newTokenOTP", 'required -> "true", 'autofocus -> "true")),format.raw/*31.170*/("""
                    """),_display_(text(form("description"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.description"), 'maxlength -> 255)),format.raw/*32.183*/("""
                """),format.raw/*33.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("yubikey_addOath_submit", Messages("general.submit"))),format.raw/*36.148*/("""
                    """),format.raw/*37.21*/("""<a role="button" class="btn btn-secondary" href=""""),_display_(routeCancel),format.raw/*37.71*/("""">
                    """),_display_(Messages("general.abort")),format.raw/*38.22*/("""
                    """),format.raw/*39.21*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*42.10*/("""
    """)))}),format.raw/*43.6*/("""
""")))}),format.raw/*44.2*/("""
"""))
      }
    }
  }

  // Takes the implicit request and messages as ordinary arguments and forwards everything
  // unchanged to apply.
  def render(form:Form[models.YubikeyForm],privateKey:String,uriEncrypted:String,keyUser:de.businesslogics.banking.database.vo.User,isSetup:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,privateKey,uriEncrypted,keyUser,isSetup)(request,messages)

  // Curried function form of apply, so the view can be passed around as a value and applied to
  // request and messages later.
  def f:((Form[models.YubikeyForm],String,String,de.businesslogics.banking.database.vo.User,Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,privateKey,uriEncrypted,keyUser,isSetup) => (request,messages) => apply(form,privateKey,uriEncrypted,keyUser,isSetup)(request,messages)

  // Returns the template object itself.
  def ref: this.type = this

}
