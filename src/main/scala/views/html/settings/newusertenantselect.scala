/*
 * Renders the HTML page where a user picks tenants, either to import users or to create a new one,
 * depending on the toBeImported flag. The apply method chooses the title, lead text, breadcrumb
 * key and form target from that flag. It then nests a breadcrumb trail, a CSRF-protected form with
 * global errors, one checkbox per tenant and submit and abort controls inside the main layout,
 * with the Users menu entry marked. The methods render and f only forward their arguments to
 * apply.
 */
package views.html.settings

import de.businesslogics.banking.api.BankingApiMessages
import views.Menu
import views.html._
import views.html.forms.{checkbox, free}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.data.DynamicForm.Dynamic
import controllers.routes

/**
 * The five type parameters of Template5 match the three explicit parameters plus the two implicit
 * parameters of apply, in that order.
 */
object newusertenantselect extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[play.data.Form[Dynamic],Boolean,java.util.List[de.businesslogics.banking.database.vo.Tenant],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The flag drives every variant choice: for example, true gives the "users.import" title,
   * "users.import.lead" text and a POST to importForTenants, while false gives "users.new",
   * "users.new.lead" and createForTenants.
   */
  def apply/*1.2*/(form: play.data.Form[Dynamic], toBeImported: Boolean, tenants: java.util.List[de.businesslogics.banking.database.vo.Tenant])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The checkbox loop yields one field per tenant, keyed "tenant_" plus the tenant id, with the
    // tenant name as text and an empty label, so an empty tenant list renders the card with no
    // checkboxes.
    _display_ {
      {

/**
 * The checkbox helper picks up implicitField through implicit scope, and title and
 * titleDescription are defs, so they are looked up again at each use.
 */
implicit def /*4.2*/implicitField/*4.14*/ = {{ views.Utils.getFormFieldConstructor(false) }};def /*7.2*/title/*7.7*/ = {{ if (toBeImported) Messages("users.import") else Messages("users.new") }};def /*11.2*/titleDescription/*11.17*/ = {{ if (toBeImported) Messages("users.import.lead") else Messages("users.new.lead") }};

// The fragments are written in sequence order, so the literal markup pieces must keep their place
// between the helper calls.
Seq[Any](format.raw/*2.39*/("""
"""),format.raw/*5.2*/("""
"""),format.raw/*8.2*/("""
"""),format.raw/*12.2*/("""

"""),_display_(main(title, titleDescription, Menu.Users)/*14.54*/ {_display_(Seq[Any](format.raw/*14.56*/("""
    """),_display_(breadcrumbs(
        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.userAdministration") -> List(Symbol("link") -> routes.Users.index()),
        (if (toBeImported) "users.import" else "users.new") -> null
    )),format.raw/*19.6*/("""

    """),_display_(helper.form(if(toBeImported) { routes.Users.importForTenants() } else { routes.Users.createForTenants() })/*20.139*/ {_display_(Seq[Any](format.raw/*20.141*/("""
        """),_display_(helper.CSRF.formField),format.raw/*21.36*/("""
        """),_display_(globalErrors(form.globalErrors())),format.raw/*21.36*/("""

        """),_display_(free()/*23.57*/ {_display_(Seq[Any](format.raw/*23.59*/("""
            """),format.raw/*24.13*/("""<div class="card">
                """),_display_(cardheaderinfo(title, null)),format.raw/*25.34*/("""
                """),format.raw/*26.17*/("""<div class="card-body">

                    <p class="bl-form-text">"""),_display_(Messages("users.selectTenants")),format.raw/*28.68*/("""</p>

                    """),_display_(for(t <- tenants) yield /*30.53*/ {_display_(Seq[Any](format.raw/*30.55*/("""
                        """),_display_(checkbox(
                            form("tenant_" + t.getId),
                            Symbol("_text") -> t.getName,
                            Symbol("_label") -> ""
                        )),format.raw/*35.26*/("""
                    """)))}),format.raw/*36.22*/("""

                """),format.raw/*38.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("select_tenants_submit", Messages("general.submit"))),format.raw/*41.99*/("""
                    """),format.raw/*42.21*/("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.Users.index()),format.raw/*42.73*/("""">"""),_display_(Messages("general.abort")),format.raw/*42.115*/("""</a>
                </div>
            </div>
        """)))}),format.raw/*45.10*/("""
    """)))}),format.raw/*46.6*/("""
""")))}),format.raw/*47.2*/("""
"""))
      }
    }
  }

  // This takes the request and messages as ordinary arguments, in the order form, flag, tenants,
  // request, messages.
  def render(form:play.data.Form[Dynamic],toBeImported:Boolean,tenants:java.util.List[de.businesslogics.banking.database.vo.Tenant],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,toBeImported,tenants)(request,messages)

  // This is the curried form of apply: first the three page arguments, then request and messages.
  def f:((play.data.Form[Dynamic],Boolean,java.util.List[de.businesslogics.banking.database.vo.Tenant]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,toBeImported,tenants) => (request,messages) => apply(form,toBeImported,tenants)(request,messages)

  // Returns this same singleton object.
  def ref: this.type = this

}
