package views.html.settings

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{User, Yubikey}
import models.{ChangePasswordForm, WebAuthnData}
import models.PasswordForm.PasswordFieldType
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import views.Utils
import views.html.{globalErrors, modal, submitbutton}
import views.html.forms.{password, passwordrequirements}
import views.html.helper.FieldConstructor

/**
 * The modal of the preferences page in which users change their login password. It has no form
 * of its own: the caller wraps it in the form that posts to Preferences.changePassword, and the
 * button that opens it targets "#changepassword-modal".
 */
object changePasswordModal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with play.twirl.api.Template4[Form[ChangePasswordForm], WebAuthnData, Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * Field ids start with "pwdChange", the prefix the caller gives the passwordmodal script, e.g.
   * "pwdChange_password". The one-time password field appears only for users holding a Yubikey
   * or OATH token, because ChangePasswordForm.validate checks the second factor of those users.
   */
  def apply(passwordForm: Form[ChangePasswordForm], webAuthnData: WebAuthnData)(implicit request: Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {
    _display_ {
      {
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

        def user: User = User.getUser(request.attrs.get(Security.USERNAME))

        def fieldId(key: String): String = "pwdChange_" + key

        def hasOtpKey: Boolean = Yubikey.hasKeyOfType(user, Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH)

        // validate marks a wrong current password on "oldPassword", which has no field of its own,
        // so that error is shown above the fields.
        def oldPasswordError: Option[String] = {
          val error = passwordForm.error("oldPassword")
          if (error.isPresent) Some(Messages(error.get.message)) else None
        }

        Seq[Any](format.raw("""
"""),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.changePassword"), 'id -> "changepassword-modal", Symbol("data-has-error") -> passwordForm.hasErrors) {_display_(Seq[Any](format.raw("""
    """),_display_(globalErrors(passwordForm.globalErrors)),format.raw("""
    """),_display_(oldPasswordError.map { error =>_display_(Seq[Any](format.raw("""<div class="alert alert-danger" role="alert">"""),_display_(error),format.raw("""</div>""")))}),format.raw("""
    <input type="hidden" value=""""),_display_(user.getName),format.raw("""" name="hiddenUsernameForFirefoxPasswordManager" id=""""),_display_(fieldId("hiddenUsernameForFirefoxPasswordManager")),format.raw("""">
    """),_display_(password(passwordForm("password"), PasswordFieldType.CURRENT_PASSWORD, 'id -> fieldId("password"), '_label -> Messages("preferences.password.current"), '_class -> "mandatory")),format.raw("""
    """),_display_(if (hasOtpKey) {_display_(Seq[Any](format.raw("""
    """),_display_(password(passwordForm("otp"), PasswordFieldType.OTP, 'id -> fieldId("otp"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneTimePassword"), 'required -> (webAuthnData == null))),format.raw("""
    """)))} else null),format.raw("""
    """),_display_(password(passwordForm("newPassword"), PasswordFieldType.NEW_PASSWORD, 'id -> fieldId("newPassword"), '_label -> Messages("preferences.password.new"), '_class -> "mandatory")),format.raw("""
    """),_display_(password(passwordForm("confirmNewPassword"), PasswordFieldType.NEW_PASSWORD, 'id -> fieldId("confirmNewPassword"), '_label -> Messages("preferences.password.confirm"), '_class -> "mandatory")),format.raw("""
    """),_display_(passwordrequirements()),format.raw("""
    """),_display_(if (webAuthnData != null) {_display_(Seq[Any](format.raw("""
    <div id="pwdChangeerrorMsg" class="alert alert-danger" role="alert">"""),_display_(Messages("yubikeys.addWebauthnError")),format.raw("""</div>
    <input type="hidden" name="credentialId" id="pwdChange_credentialId"/>
    <input type="hidden" name="authenticatorData" id="pwdChange_authenticatorData"/>
    <input type="hidden" name="clientDataJSON" id="pwdChange_clientDataJSON"/>
    <input type="hidden" name="signature" id="pwdChange_signature"/>
    """)))} else null),format.raw("""
""")))} {_display_(Seq[Any](format.raw("""
    """),_display_(submitbutton("pwdChange-submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.changePassword"), 'icon -> "fa-key")),format.raw("""
    <button type="button" class="btn btn-secondary" id="pwdChange-cancel" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Template4 entry point with the request and messages passed explicitly.
   */
  def render(passwordForm: Form[ChangePasswordForm], webAuthnData: WebAuthnData, request: Request, messages: play.i18n.Messages): HtmlFormat.Appendable =
    apply(passwordForm, webAuthnData)(request, messages)

  def f: (Form[ChangePasswordForm], WebAuthnData) => (Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (passwordForm, webAuthnData) => (request, messages) => apply(passwordForm, webAuthnData)(request, messages)

  def ref: this.type = this

}
