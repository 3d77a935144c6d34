/*
 * Renders the page for creating a new user or importing one, with the toBeImported flag choosing
 * the title, lead text, breadcrumb key and the route the form posts to. apply wraps everything in
 * the main layout under the Users menu: breadcrumbs back to the user list, an error alert when the
 * bound form has errors, then a form carrying a CSRF field, the shared userform fields on the
 * general tab, a submit button and an abort link to the index. render and f reach the same output
 * as apply.
 */
package views.html.settings

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.Tenant
import models.UserForm
import models.UserForm.Tab
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.helper.FieldConstructor

object newuser extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[play.data.Form[UserForm],java.lang.Boolean,java.util.List[Tenant],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import play.core.j.PlayMagicForJava._
  import views.html._
  import play.api.i18n._

  def apply(form: play.data.Form[UserForm], toBeImported: java.lang.Boolean, tenants: java.util.List[Tenant])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Puts the field constructor built by getFormFieldConstructor(false) in implicit scope for
        // the helper calls in this body.
        implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)

        // the same page serves creating and importing a user
        def title: String = {
          if (toBeImported) Messages("users.import") else Messages("users.new")
        }

        // Keyed on the same flag as title, so heading and lead text always describe the same
        // action.
        def titleDescription: String = {
          if (toBeImported) Messages("users.import.lead") else Messages("users.new.lead")
        }

// Both form targets receive UserForm.getIdsFromTenants(tenants), so the ids of the given tenants
// are passed along whether the user is imported or created. The alert branch yields null when the
// form has no errors, which Twirl displays as nothing.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""
"""),format.raw("""

"""),_display_(main(title, titleDescription, Menu.Users, "settings/users/general") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.userAdministration") -> List('link -> routes.Users.index()), (if (toBeImported) "users.import" else "users.new") -> null)),format.raw("""

    """),_display_(if(form.hasErrors()) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="alert alert-danger">"""),_display_(Messages("general.formerror")),format.raw("""</div>
    """)))} else {null}),format.raw("""
    """),_display_(helper.form(if (toBeImported) routes.Users.saveImport(UserForm.getIdsFromTenants(tenants)) else routes.Users.saveNew(UserForm.getIdsFromTenants(tenants))) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(userform(form, null, tenants, toBeImported, false, Tab.GENERAL.label)),format.raw("""

        """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("create_user_submit", Messages("general.submit"))),format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Users.index()),format.raw("""">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes request and messages as plain parameters instead of implicits and forwards them
  // unchanged to apply.
  def render(form:play.data.Form[UserForm],toBeImported:java.lang.Boolean,tenants:java.util.List[Tenant],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form, toBeImported, tenants)(request, messages)

  // Curried form of apply, e.g. f(form, true, tenants)(request, messages) builds the import page.
  def f:((play.data.Form[UserForm],java.lang.Boolean,java.util.List[Tenant]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,toBeImported,tenants) => (request,messages) => apply(form, toBeImported, tenants)(request, messages)

  // Returns the template object itself.
  def ref: this.type = this

}
