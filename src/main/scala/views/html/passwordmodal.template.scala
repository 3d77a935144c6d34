/*
 * Renders an HTML password-confirmation modal for a banking operation, from a form, an optional
 * submit target, an element id prefix, the operation kind, optional WebAuthn data, a show flag,
 * and an implicit request and messages. apply builds the modal body: an info line, global errors,
 * the password field, optional one-time-password controls, a WebAuthn error and
 * verification-of-payee hints. It then builds the footer buttons and hidden WebAuthn inputs. The
 * whole content goes inside a CSRF-protected form only when a target call is given. Local defs
 * derive the title, label, CSS class and icon from the operation and read the user and their 2FA
 * preference from the request's username; render and f forward to apply.
 */
package views.html

import controllers.branding.Branding
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo.{Preference, User, Yubikey}
import de.businesslogics.banking.preferences.PreferenceConstants._
import models.PasswordForm.{PasswordFieldType, PasswordOperation}
import models.{PasswordForm, WebAuthnData}
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.core.j.PlayMagicForJava
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template8}
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.forms.{checkbox, password}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * Template8 fixes eight parameters in the order render takes them: the six explicit ones, then
 * request and messages.
 */
object passwordmodal extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat)
  with Template8[Form[_ <: PasswordForm], Option[Call], String, PasswordOperation, WebAuthnData, java.lang.Boolean, Request, play.i18n.Messages, HtmlFormat.Appendable] {

  /**
   * show defaults to false; it only feeds the "show" value handed to the page script, and that
   * value is also true whenever the password or otp field carries an error.
   */
  def apply(passwordForm: Form[_ <: PasswordForm], action: Option[Call], id: String, operation: PasswordOperation,
            webAuthnData : WebAuthnData, show: java.lang.Boolean = false)
           (implicit request: Request, messages: play.i18n.Messages): HtmlFormat.Appendable = {

    // Supplied implicitly to the password and checkbox helpers below; the meaning of the true
    // argument is decided inside Utils.getFormFieldConstructor.
    implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

    // A def, so each use looks the user up again from the Security.USERNAME request attribute; it
    // is used for the hidden username, the 2FA preference and three key-type checks.
    def user = User.getUser(request.attrs.get(Security.USERNAME))

    // Prefixes a key with the modal id so several modals on one page get distinct element ids,
    // e.g. id "sign" and key "otp" give "sign_otp"; an empty id leaves the key unchanged.
    def fieldId(key: String): String =
      if (id && id.nonEmpty) id + "_" + key
      else key

    // Global form errors are rendered only when a submit target is present, because without one
    // the modal is not wrapped in a form of its own.
    def showGlobalErrors = action != null && action.nonEmpty

    // Builds a new preference store for the banking application on each call and reads the current
    // user's boolean flag; together with SYNC and INI it decides whether one-time-password input
    // appears.
    def use2FA = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(USE_2FA_FOR_SIGING)

    // A non-null WebAuthnData both shows the WebAuthn error alert and makes the otp field
    // optional.
    def showWebAuthnError = webAuthnData != null

    // Maps the operation to the submit button text. Most labels come from BankingApiMessages for
    // the current locale, while INI, SYNC, SHARE_BANK and the fallback use Play message keys. For
    // example, SIGN yields the localized "GeneralMessages.sign" text.
    def submitButtonLabel(): String = {
      if (operation == PasswordOperation.CANCEL) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancel")
      else if (operation == PasswordOperation.CANCEL_FROM_SENT) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.cancel")
      else if (operation == PasswordOperation.INI) Messages("ini.initialize")
      else if (operation == PasswordOperation.LOCK) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lock")
      else if (operation == PasswordOperation.RENEW_KEYS) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.renewKeys")
      else if (operation == PasswordOperation.SIGN) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sign")
      else if (operation == PasswordOperation.VOP_SUBMIT) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.submit")
      else if (operation == PasswordOperation.SYNC) Messages("syncwithapp.start")
      else if (operation == PasswordOperation.SHARE_BANK) Messages("bank.copykeys.header")
      else Messages("general.enterpassword.title")
    }

    // Checks the operations in the same order as the label: the two cancel operations and LOCK get
    // the danger style, SIGN success, VOP_SUBMIT info, and all others primary.
    def submitButtonClass(): String = {
      if (operation == PasswordOperation.CANCEL) "btn btn-danger"
      else if (operation == PasswordOperation.CANCEL_FROM_SENT) "btn btn-danger"
      else if (operation == PasswordOperation.INI) "btn btn-primary"
      else if (operation == PasswordOperation.LOCK) "btn btn-danger"
      else if (operation == PasswordOperation.RENEW_KEYS) "btn btn-primary"
      else if (operation == PasswordOperation.SIGN) "btn btn-success"
      else if (operation == PasswordOperation.VOP_SUBMIT) "btn btn-info"
      else if (operation == PasswordOperation.SYNC) "btn btn-primary"
      else if (operation == PasswordOperation.SHARE_BANK) "btn btn-primary"
      else "btn btn-primary"
    }

    // Gives the font icon name for the submit button; an operation not listed here yields null
    // instead of an icon name.
    def submitButtonIcon(): String = {
      if (operation == PasswordOperation.CANCEL) "fa-remove"
      else if (operation == PasswordOperation.CANCEL_FROM_SENT) "fa-remove"
      else if (operation == PasswordOperation.INI) "fa-repeat"
      else if (operation == PasswordOperation.LOCK) "fa-lock"
      else if (operation == PasswordOperation.RENEW_KEYS) "fa-key"
      else if (operation == PasswordOperation.SIGN) "fa-check"
      else if (operation == PasswordOperation.VOP_SUBMIT) "fa-check"
      else if (operation == PasswordOperation.SYNC) "fa-mobile-alt"
      else if (operation == PasswordOperation.SHARE_BANK) "fa-key"
      else null
    }

    // Output order is the page script, then the modal with its footer, then the hidden WebAuthn
    // inputs; all but the script are captured as content and placed either inside a form or
    // directly. The script's "show" value is show OR any password/otp error as a string, so show
    // false with a password error still gives "true".
    _display_(Seq[Any](
      format.raw("\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      format.raw("\n\n    "),
      _display_(javascript("passwordmodal.js", id + "_passwordmodal_js")("params" -> WebAuthnData.loadJsParameters(webAuthnData), "show" -> String.valueOf(show || passwordForm("password").error.isDefined || passwordForm("otp").error.isDefined))),
      format.raw("\n\n    "),
      _display_(defining(_display_(Seq[Any](
        format.raw("\n        "),
        _display_(modal(
          if (operation == PasswordOperation.CANCEL) "general.cancelorder"
          else if (operation == PasswordOperation.CANCEL_FROM_SENT) "general.cancelorder"
          else if (operation == PasswordOperation.INI) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.doIni")
          else if (operation == PasswordOperation.LOCK) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lockBankConnection")
          else if (operation == PasswordOperation.RENEW_KEYS) BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.renewKeys")
          else if (operation == PasswordOperation.SIGN) "general.signorder"
          else if (operation == PasswordOperation.VOP_SUBMIT) "general.submitorder"
          else if (operation == PasswordOperation.SYNC) "syncwithapp"
          else if (operation == PasswordOperation.SHARE_BANK) "bank.copyKeys"
          else "general.enterpassword.title",
          'id -> id)(_display_(Seq[Any](
          format.raw("\n            "),
          format.raw("<p id=\""),
          _display_(fieldId("info")),
          format.raw("\">"),
          _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.enterPassword"))),
          format.raw("</p>\n\n            "),
          _display_(if (showGlobalErrors) {
            // globalErrors receives every global error of the bound form.
            _display_(Seq[Any](
              format.raw("\n                "),
              _display_(globalErrors(passwordForm.globalErrors)),
              format.raw("\n            ")))
          } else null),
          format.raw("\n\n            "),
          format.raw("<input type=\"hidden\" value=\""),
          _display_(user.getName),
          format.raw("\" name=\"hiddenUsernameForFirefoxPasswordManager\" id=\""),
          _display_(fieldId("hiddenUsernameForFirefoxPasswordManager")),
          format.raw("\">\n            "),
          _display_(password(passwordForm("password"), PasswordFieldType.CURRENT_PASSWORD, 'id -> fieldId("password"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"))),
          format.raw("\n\n            "),
          _display_(if ((use2FA || operation == PasswordOperation.SYNC || (PasswordOperation.INI eq operation)) && Yubikey.hasKeyOfType(user, Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH)) {
            // One-time-password input appears only when the user owns a YUBIKEY or OATH key and
            // either the 2FA preference is on or the operation is SYNC or INI.
            _display_(Seq[Any](
              format.raw("\n                "),
              _display_(if (Yubikey.hasKeyOfType(user, Yubikey.SecurityType.WEBAUTHN)) {
                // The useOtp checkbox is added only for users who also own a WEBAUTHN key, so the
                // form carries a choice between the two methods; the otp field after it is
                // required unless WebAuthn data was supplied.
                _display_(Seq[Any](
                  format.raw("\n                    "),
                  _display_(checkbox(passwordForm("useOtp"), '_text -> "yubikey.useotp", 'id -> fieldId("useOtp"), '_label -> "")),
                  format.raw("\n                ")))
              } else null),
              format.raw("\n                "),
              _display_(password(passwordForm("otp"), PasswordFieldType.OTP, 'id -> fieldId("otp"), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.oneTimePassword"), 'required -> !showWebAuthnError)),
              format.raw("\n            ")))
          } else null),
          format.raw("\n\n            "),
          _display_(if (showWebAuthnError) {
            // The alert id is the modal id followed directly by "errorMsg", with no underscore,
            // unlike the ids built by fieldId.
            _display_(Seq[Any](
              format.raw("\n                "),
              format.raw("<div id=\""),
              _display_(id + "errorMsg"),
              format.raw("\" class=\"alert alert-danger\" role=\"alert\">\n                "),
              _display_(Messages("yubikeys.addWebauthnError")),
              format.raw("\n                "),
              format.raw("</div>\n            ")))
          } else null),
          format.raw("\n\n            "),
          _display_(if (operation == PasswordOperation.VOP_SUBMIT || operation == PasswordOperation.SIGN) {
            // Renders the verification-of-payee hints: an opt-in paragraph and an opt-out
            // paragraph, each with a hidden count span whose data attributes hold four localized
            // variants (all or some, single or multi). The literals COUNT_ALL, COUNT_OPT_IN and
            // COUNT_OPT_OUT are passed to getString as message arguments in place of numbers. For
            // SIGN both paragraphs start hidden, and for VOP_SUBMIT they start visible.
            _display_(Seq[Any](
              format.raw("\n                "),
              format.raw("<p id=\""),
              _display_(s"${id}_optInHint"),
              format.raw("\" "),
              _display_(if (operation == PasswordOperation.SIGN) {
                // hidden="" is a boolean attribute, so its presence alone hides the paragraph.
                _display_(Seq[Any](format.raw("hidden=\"\"")))
              } else null),
              format.raw(">\n                    <b>\n                        <span id=\""),
              _display_(s"${id}_optInHint_CountMsg"),
              format.raw("\" hidden\n                        data-templateallsingle=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optInAll.single"))),
              format.raw("\"\n                        data-templateallmulti=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optInAll.multi", "COUNT_ALL"))),
              format.raw("\"\n                        data-templatesomesingle=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optInSome.single", "COUNT_ALL"))),
              format.raw("\"\n                        data-templatesomemulti=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optInSome.multi", "COUNT_OPT_IN", "COUNT_ALL"))),
              format.raw("\"\n                        ></span>\n                    </b>\n                    <br>\n                    "),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint"))),
              format.raw("\n                "),
              format.raw("</p>\n                <p id=\""),
              _display_(s"${id}_optOutHint"),
              format.raw("\" "),
              _display_(if (operation == PasswordOperation.SIGN) {
                // Follows the same rule as the opt-in paragraph: hidden only for SIGN.
                _display_(Seq[Any](format.raw("hidden=\"\"")))
              } else null),
              format.raw(">\n                    "),
              _display_(if (Branding.getBranding.vopDisabledWarning(messages.lang.locale) != null) {
                // When the branding supplies a VOP-disabled warning for the locale, the count span
                // is wrapped in bold. This opening tag and the closing one below must use the same
                // condition, or the markup becomes unbalanced.
                _display_(Seq[Any](
                  format.raw("\n                        "),
                  format.raw("<b>\n                        ")))
              } else null),
              format.raw("\n                    "),
              format.raw("<span id=\""),
              _display_(s"${id}_optOutHint_CountMsg"),
              format.raw("\" hidden\n                    data-templateallsingle=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optOutAll.single"))),
              format.raw("\"\n                    data-templateallmulti=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optOutAll.multi", "COUNT_ALL"))),
              format.raw("\"\n                    data-templatesomesingle=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optOutSome.single", "COUNT_ALL"))),
              format.raw("\"\n                    data-templatesomemulti=\""),
              _display_(HtmlFormat.escape(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.vopPasswordModalHint.optOutSome.multi", "COUNT_OPT_OUT", "COUNT_ALL"))),
              format.raw("\"\n                    ></span>\n                    "),
              _display_(if (Branding.getBranding.vopDisabledWarning(messages.lang.locale) != null) {
                // Closes the bold tag opened above, under the identical condition.
                _display_(Seq[Any](
                  format.raw("\n                    "),
                  format.raw("</b>\n                    ")))
              } else null),
              format.raw("\n                    "),
              format.raw("<br>\n                    "),
              _display_(if (Branding.getBranding.vopDisabledWarning(messages.lang.locale) != null) {
                // The warning text is escaped before output; getBranding is queried once for each
                // of the three checks.
                _display_(Seq[Any](
                  format.raw("\n                        "),
                  _display_(HtmlFormat.escape(Branding.getBranding.vopDisabledWarning(messages.lang.locale))),
                  format.raw("\n                    ")))
              } else null),
              format.raw("\n                "),
              format.raw("</p>\n            ")))
          } else null),
          format.raw("\n        ")))
        )(_display_(Seq[Any](
          format.raw("\n            "),
          _display_(submitbutton(id + "-submit", submitButtonLabel(), 'labelWorking -> submitButtonLabel(), 'icon -> submitButtonIcon(), '_class -> submitButtonClass())),
          format.raw("\n            "),
          format.raw("<button type=\"button\" class=\"btn btn-secondary\" id=\""),
          _display_(id),
          format.raw("-cancel\" data-bs-dismiss=\"modal\">\n            "),
          _display_(Messages("general.abort")),
          format.raw("</button>\n        "))))),
        format.raw("\n        "),
        _display_(if (webAuthnData != null) {
          // Renders hidden inputs without values for credentialId, authenticatorData,
          // clientDataJSON and signature, only when WebAuthn data is present, so the form can
          // submit those named fields. Each id is the modal id plus an underscore and the field
          // name.
          _display_(Seq[Any](
            format.raw("\n            "),
            format.raw("<input type=\"hidden\" name=\"credentialId\" id=\""),
            _display_(id),
            format.raw("_credentialId\"/>\n            <input type=\"hidden\" name=\"authenticatorData\" id=\""),
            _display_(id),
            format.raw("_authenticatorData\"/>\n            <input type=\"hidden\" name=\"clientDataJSON\" id=\""),
            _display_(id),
            format.raw("_clientDataJSON\"/>\n            <input type=\"hidden\" name=\"signature\" id=\""),
            _display_(id),
            format.raw("_signature\"/>\n        ")))
        } else null),
        format.raw("\n    ")))) { content =>
        // wrap the modal in a form with CSRF token only when a target action is given
        _display_(Seq[Any](
          format.raw("\n        "),
          _display_(action match {
            // With a target, the content sits inside a form posting to that call, with the id
            // suffixed "_form" and a CSRF token field placed before the content. The Java request
            // is converted to a Scala request header for the CSRF helper.
            case Some(call) =>
              _display_(Seq[Any](
                format.raw("\n                "),
                _display_(form(call, 'id -> (id + "_form")) {
                  _display_(Seq[Any](
                    format.raw("\n                    "),
                    _display_(CSRF.formField(PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),
                    format.raw("\n                    "),
                    _display_(content),
                    format.raw("\n                ")))
                }),
                format.raw("\n            ")))
            // Without a target nothing wraps the content, so no form element or CSRF field is
            // emitted here.
            case None =>
              _display_(Seq[Any](
                format.raw("\n                "),
                _display_(content),
                format.raw("\n            ")))
          }),
          format.raw("\n    ")))
      }),
      format.raw("\n")))
  }

  /**
   * Positional entry point matching Template8; request and messages arrive as ordinary arguments
   * and are forwarded to apply's implicit parameter list.
   */
  def render(passwordForm: Form[_ <: PasswordForm], action: Option[Call], id: String, operation: PasswordOperation,
             webAuthnData: WebAuthnData, show: java.lang.Boolean, request: Request, messages: play.i18n.Messages): HtmlFormat.Appendable =
    apply(passwordForm, action, id, operation, webAuthnData, show)(request, messages)

  /**
   * Curried function form: the six explicit arguments first, then request and messages, both
   * forwarded unchanged to apply.
   */
  def f: (Form[_ <: PasswordForm], Option[Call], String, PasswordOperation, WebAuthnData, java.lang.Boolean) => (Request, play.i18n.Messages) => HtmlFormat.Appendable =
    (passwordForm, action, id, operation, webAuthnData, show) => (request, messages) =>
      apply(passwordForm, action, id, operation, webAuthnData, show)(request, messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this
}
