/*
 * Renders the page of a single user in the user administration. apply puts it together inside
 * main: the update form, which wraps userform and ends, depending on inEditMode, in a submit and
 * abort pair or in an edit link; a row of links to key pages and to new users; the login state
 * with forms to unlock or lock; and the password reset form. Every user route on the page also
 * carries the tab argument. render and f forward to apply.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import models.{UserForm, UserResetPasswordForm}
import models.PasswordForm.PasswordFieldType
import play.core.j.PlayFormsMagicForJava._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.forms.{checkbox, password}
import views.html.helper.FieldConstructor

/**
 * The page of an existing user: the user's fields (read-only, or changeable in edit mode, where the
 * form posts to update), links to the user's keys, to add a second-factor key for the user and to
 * create or import another user, the password reset (UserResetPasswordForm, its mistakes shown on
 * it), and locking or unlocking the user's login.
 */
object useredit extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[play.data.Form[UserForm],User,java.lang.Boolean,String,play.data.Form[UserResetPasswordForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import play.core.j.PlayMagicForJava._
  import views.html._
  import play.api.i18n._

  /**
   * inEditMode is a boxed Boolean used directly as a condition, so it must not be null; it is also
   * handed on to userform.
   */
  def apply(form: play.data.Form[UserForm], user: User, inEditMode: java.lang.Boolean, tab: String, resetForm: play.data.Form[UserResetPasswordForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The page layout, not the dialog one, applied implicitly to the reset form's password and
        // checkbox fields.
        implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

        // The user's name is both the page title and the last breadcrumb.
        def title: String = user.getName

        // Builds an anchor styled as a button from the route's URL; style is put into the class
        // attribute as it is, while label is escaped through _display_, e.g. "btn-secondary"
        // yields class="btn btn-secondary".
        def link(call: play.api.mvc.Call, label: String, style: String) = {
          Seq[Any](format.raw("""<a class="btn """ + style + """" role="button" href=""""), _display_(call.url), format.raw("""">"""), _display_(label), format.raw("""</a>
            """))
        }

// The page body. In edit mode the update form ends with submit and an abort link to Users.edit;
// otherwise it offers a link to Users.editMode. The unlock form shows when the user is locked or
// has password errors, the lock form whenever the user is not locked, so an unlocked user with 2
// errors sees both. The lock and reset routes take no user id, so those forms send it in a hidden
// userId field. The reset form shows its own error banner, separate from the update form's.
Seq[Any](format.raw("""
"""),_display_(main(title, null, Menu.Users, "settings/users/general") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userAdministration") -> List('link -> routes.Users.index()), title -> null)),format.raw("""

    """),_display_(if(form.hasErrors()) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""
    """),_display_(helper.form(routes.Users.update(user.getId, tab)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(userform(form, user, null, false, inEditMode, tab)),format.raw("""

        """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
            """),_display_(if (inEditMode) {_display_(Seq[Any](
              submitbutton("edit_user_submit", Messages("general.submit")), format.raw("""
            """), link(routes.Users.edit(user.getId, tab), Messages("general.abort"), "btn-secondary")))}
            else {_display_(link(routes.Users.editMode(user.getId, tab), Messages("general.edit"), "btn-primary"))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
        """),_display_(link(routes.Yubikeys.index(user.getId), Messages("yubikeys"), "btn-secondary")),
          _display_(link(routes.Yubikeys.addTokenPage(user.getId), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.addToken"), "btn-secondary")),
          _display_(link(routes.Yubikeys.addOathPage(user.getId), Messages("yubikeys.addOath"), "btn-secondary")),
          _display_(link(routes.Yubikeys.addWebAuthnPage(user.getId), Messages("yubikeys.addWebAuthn"), "btn-secondary")),
          _display_(link(routes.Users.newUser(false), Messages("users.new"), "btn-secondary")),
          _display_(link(routes.Users.newUser(true), Messages("users.import"), "btn-secondary")),format.raw("""
    """)))}),format.raw("""

    <h5 id="login_state">"""),_display_(Messages("users.login")),format.raw(""": """),_display_(if (user.isLocked) Messages("users.locked") else Messages("users.unlocked")),
      format.raw(""" ("""),_display_(Messages("users.passworderrors.title")),format.raw(""": """),_display_(user.getErrorCounter.toString),format.raw(""")</h5>
    """),_display_(if (user.isLocked || user.getErrorCounter > 0) {_display_(helper.form(routes.Users.resetErrorCounter(user.getId, true, tab), 'id -> "unlock_login_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(submitbutton("unlock_login_submit", Messages("users.unlockLogin"))),format.raw("""
    """)))})} else null),
    _display_(if (!user.isLocked) {_display_(helper.form(routes.Users.lockLogin(true, tab), 'id -> "lock_login_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <input type="hidden" name="userId" value=""""),_display_(user.getId.toString),format.raw("""">
        """),_display_(submitbutton("lock_login_submit", Messages("users.lockLogin"), '_class -> "btn btn-danger")),format.raw("""
    """)))})} else null),format.raw("""

    <h5 id="reset_user_title">"""),_display_(Messages("users.resetUser")),format.raw("""</h5>
    """),_display_(if(resetForm.hasErrors()) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger" id="reset_user_errors">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""
    """),_display_(helper.form(routes.Users.resetUser(true, tab), 'id -> "reset_user_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <input type="hidden" name="userId" value=""""),_display_(user.getId.toString),format.raw("""">
        """),_display_(password(resetForm("newPassword"), PasswordFieldType.NEW_PASSWORD, 'id -> "reset_newPassword", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.newPassword"), '_class -> "mandatory")),format.raw("""
        """),_display_(password(resetForm("confirmNewPassword"), PasswordFieldType.NEW_PASSWORD, 'id -> "reset_confirmNewPassword", '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.confirmNewPassword"), '_class -> "mandatory")),format.raw("""
        """),_display_(checkbox(resetForm("resetYubikeys"), '_label -> "", '_text -> Messages("users.resetYubikeys"))),format.raw("""
        """),_display_(checkbox(resetForm("lockBankAccess"), '_label -> "", '_text -> Messages("users.lockBankAccess"))),format.raw("""
        """),_display_(forms.free() {_display_(submitbutton("reset_user_submit", Messages("users.resetUser")))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes request and messages as ordinary parameters and passes them to apply.
  def render(form:play.data.Form[UserForm],user:User,inEditMode:java.lang.Boolean,tab:String,resetForm:play.data.Form[UserResetPasswordForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form, user, inEditMode, tab, resetForm)(request, messages)

  // The five page arguments, then the request and messages, as a curried function that calls
  // apply.
  def f:((play.data.Form[UserForm],User,java.lang.Boolean,String,play.data.Form[UserResetPasswordForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,user,inEditMode,tab,resetForm) => (request,messages) => apply(form, user, inEditMode, tab, resetForm)(request, messages)

  // The template object itself, typed as its singleton type.
  def ref: this.type = this

}
