/*
 * Renders the HTML page for re-running the INI initialization of a bank user: a card form with the
 * user ID, signature version and length, and encryption and authentication key lengths, plus the
 * password modal for the INI operation. apply first defines local helpers (current user, post
 * target, back link, bank-user state, warning flag) and then assembles the page inside the main
 * layout; render and f only forward to apply. The inDetails flag decides whether the post target,
 * the back link and the breadcrumbs point into the bank-details view with openTab or to the banks
 * overview. The warning flag is handed to the page script as a string, and the warning modal
 * beside it describes the user's current state.
 */
package views.html.banks

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{BankSettings, BankUser, User}
import java.lang.Boolean
import models.{PasswordForm, ReIniForm, WebAuthnData}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.Html
import views.Menu
import views.Utils._
import views.html.{globalErrors, helper, passwordmodal}
import views.html.helper.FieldConstructor
import de.businesslogics.banking.database.vo.BankUser.UserState

/**
 * Seven-parameter HTML template whose parameter order (bank, form, WebAuthn data, inDetails,
 * openTab, request, messages) must match apply, render and f.
 */
object reIni extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[BankSettings,Form[ReIniForm],WebAuthnData,Boolean,String,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(bank: BankSettings, form: Form[ReIniForm], webAuthnData : WebAuthnData,  inDetails : Boolean,  openTab : String)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // A def, so the user lookup from the request's Security.USERNAME attribute runs again at
        // each reference rather than once per render.
        def user = User.getUser(request.attrs().get(Security.USERNAME))

        // Form post target; with inDetails true it carries openTab, e.g.
        // BankDetails.reIniPost(bankId, openTab), while with false openTab is dropped and
        // Banks.reIniPost(bankId) is used.
        def link = if (inDetails) controllers.routes.BankDetails.reIniPost(bank.getBankId, openTab) else controllers.routes.Banks.reIniPost(bank.getBankId)

        // Used by both abort buttons, the page's and the warning modal's, so leaving either
        // returns to the same view the post target belongs to.
        def backLink = if (inDetails) controllers.routes.BankDetails.index(bank.getBankId, openTab) else controllers.routes.Banks.index

        // Taken implicitly by the forms.text and forms.number field helpers below to lay out each
        // input.
        implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

        // Also a def, so the bank-user lookup is repeated at each use: once for the warning flag
        // and once for the state name in the modal text.
        def bankUserState = BankUser.findBankUser(bank, user).getState

        // Decides whether the warning about replacing the old INI is shown
        def showWarningModal = if (!form.hasErrors && !form.hasGlobalErrors) {
          // Example: no form errors and state READY gives "true"; any field or global error gives
          // "false" whatever the state, so a re-render after failed validation never raises the
          // warning.
          bankUserState match {
            case UserState.CREATED | UserState.KEY_CHANGE_REQUIRED | UserState.READY => "true"
            case UserState.LOCKED | UserState.NOT_USED | UserState.USED_NO_INI => "false"
          }
        } else "false"

      // Order of output: layout header, script with the flag, warning modal, breadcrumbs, then the
      // form with its CSRF field and global errors ahead of the card. The modal text localizes the
      // state via "GeneralMessages.bank.state." plus the state name, and both key-length inputs
      // are bounded to 2048–4096.
      Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(views.html.main(Messages("bank.reini.header", bank.getDisplayName)(messages), Messages("bank.reini.lead", bank.getDisplayName)(messages), Menu.Banks, "settings/banks/initialization"){_display_(Seq[Any](format.raw("""

    """),_display_(views.html.javascript("banks/reini.js", "reini_js")("show_warning_modal" -> showWarningModal)),format.raw("""

    """),_display_(views.html.modal("bank.reini.replaceOldIni.title", 'id -> "double_ini_warning_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p>"""),_display_(Html(Messages("bank.reini.replaceOldIni.description", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank.state." + bankUserState.name))(messages))),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),format.raw("""<button type="button" class="btn btn-primary" data-bs-dismiss="modal">"""),_display_(Messages("bank.reini.replaceOldIni.confirm")(messages)),format.raw("""</button>
        <a href=""""),_display_(backLink),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")(messages)),format.raw("""</a>
    """)))}),format.raw("""

    """),_display_(if(inDetails) {_display_(Seq[Any](format.raw("""
        """),_display_(views.html.breadcrumbs("banks" -> (('link -> controllers.routes.Banks.index) :: Nil), BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.doIni") -> null, bank.getDisplayName -> (('link -> controllers.routes.BankDetails.index(bank.getBankId,models.BankDetailsForm.Tab.BANK.label)) :: Nil))),format.raw("""
    """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(views.html.breadcrumbs("banks" -> (('link -> controllers.routes.Banks.index) :: Nil), BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.doIni") -> null)),format.raw("""
    """)))}),format.raw("""

    """),_display_(helper.form(link, 'id -> "passwordModal_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors())),format.raw("""

        """),_display_(views.html.forms.free() {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(views.html.cardheaderinfo(Messages("bank.reini.header", bank.getDisplayName())(messages), Messages("bank.reini.lead", bank.getDisplayName)(messages))),format.raw("""

                """),format.raw("""<div class="card-body">
                    """),_display_(views.html.forms.mandatoryDescription()),format.raw("""
                    """),_display_(views.html.forms.text(form("userId"), '_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.userID"), 'placeholder -> Messages("ini.userId.placeholder")(messages), '_class -> "mandatory", 'autocomplete -> "off")),format.raw("""
                    """),_display_(signatureversionandlength(form, bank, ini = true)),format.raw("""
                    """),_display_(views.html.forms.number(form("encKeyLength"), '_class -> "mandatory", 'min -> 2048, 'max -> 4096, '_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.lengthEncryptionKey"))),format.raw("""
                    """),_display_(views.html.forms.number(form("authKeyLength"), '_class -> "mandatory", 'min -> 2048, 'max -> 4096, '_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.lengthAuthenticationKey"))),format.raw("""
                """),format.raw("""</div>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    <button class="btn btn-primary" type="button" data-bs-toggle="modal" data-bs-target="#passwordModal" id="iniButton">
                        <span class="fa fa-repeat bl-button-icon"></span>
                        """),_display_(Messages("ini.initialize")(messages)),format.raw("""
                    """),format.raw("""</button>
                    <a href=""""),_display_(backLink),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")(messages)),format.raw("""</a>

                    """),_display_(passwordmodal(form, None, "passwordModal", PasswordForm.PasswordOperation.INI, webAuthnData)),format.raw("""
                """),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Same as apply but with request and messages passed explicitly instead of implicitly.
   */
  def render(bank:BankSettings,form:Form[ReIniForm],webAuthnData:WebAuthnData,inDetails:Boolean,openTab:String,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(bank,form,webAuthnData,inDetails,openTab)(request,messages)

  /**
   * Curried form of apply: first the five page arguments, then request and messages.
   */
  def f:((BankSettings,Form[ReIniForm],WebAuthnData,Boolean,String) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (bank,form,webAuthnData,inDetails,openTab) => (request,messages) => apply(bank,form,webAuthnData,inDetails,openTab)(request,messages)

  /**
   * Returns this template object itself.
   */
  def ref: this.type = this

}
