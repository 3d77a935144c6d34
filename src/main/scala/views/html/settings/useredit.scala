package views.html.settings

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import models.UserForm
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.helper.FieldConstructor

/**
 * The page of an existing user: the user's fields (read-only, or changeable in edit mode, where the
 * form posts to update), and links to add a second-factor key for the user and to create or import
 * another user.
 */
object useredit extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[play.data.Form[UserForm],User,java.lang.Boolean,String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import play.core.j.PlayMagicForJava._
  import views.html._
  import play.api.i18n._

  def apply(form: play.data.Form[UserForm], user: User, inEditMode: java.lang.Boolean, tab: String)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

        def title: String = user.getName

        def link(call: play.api.mvc.Call, label: String, style: String) = {
          Seq[Any](format.raw("""<a class="btn """ + style + """" role="button" href=""""), _display_(call.url), format.raw("""">"""), _display_(label), format.raw("""</a>
            """))
        }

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
        """),_display_(link(routes.Yubikeys.addTokenPage(user.getId), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.addToken"), "btn-secondary")),
          _display_(link(routes.Yubikeys.addOathPage(user.getId), Messages("yubikeys.addOath"), "btn-secondary")),
          _display_(link(routes.Yubikeys.addWebAuthnPage(user.getId), Messages("yubikeys.addWebAuthn"), "btn-secondary")),
          _display_(link(routes.Users.newUser(false), Messages("users.new"), "btn-secondary")),
          _display_(link(routes.Users.newUser(true), Messages("users.import"), "btn-secondary")),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  def render(form:play.data.Form[UserForm],user:User,inEditMode:java.lang.Boolean,tab:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form, user, inEditMode, tab)(request, messages)

  def f:((play.data.Form[UserForm],User,java.lang.Boolean,String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,user,inEditMode,tab) => (request,messages) => apply(form, user, inEditMode, tab)(request, messages)

  def ref: this.type = this

}
