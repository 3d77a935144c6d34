/*
 * Renders the confirmation page shown before a tenant is deleted, inside the shared main layout
 * under the tenants menu. The page posts a CSRF-protected form to the tenant delete action, which
 * carries the tenant id in a hidden "text" field and lists any extra info lines the caller passes.
 * The inDetails flag picks the breadcrumb trail and also the target of the abort button, so the
 * user goes back either to the tenant's edit page or to the tenant list. apply holds the markup,
 * and render and f only forward to it.
 */
package views.html.settings

import java.lang.Boolean

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.Tenant
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import views.Menu
import views.Utils
import views.html.breadcrumbs
import views.html.cardheaderinfo
import views.html.forms.free
import views.html.helper.CSRF
import views.html.helper.FieldConstructor
import views.html.helper.form
import views.html.main
import views.html.submitbutton

/**
 * Template over five inputs: a tenant, a Java list of info strings, a java.lang.Boolean flag, and
 * the request and messages used as context. The result is HTML.
 */
object tenantdeletequestion extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Tenant,java.util.List[String],Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The request and messages are implicit so nested helpers such as form, CSRF and the Messages
   * lookups can pick them up. The if tests unbox inDetails, so a null value fails at render time
   * instead of choosing a branch.
   */
  def apply/*1.2*/(tenant : Tenant, info : java.util.List[String], inDetails : Boolean)(implicit request : play.mvc.Http.Request, messages : play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
/**
 * Puts a form field constructor in implicit scope for the form helpers rendered below; the false
 * argument is passed through as it stands.
 */
implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

// The markup is a sequence of raw fragments and escaped dynamic values. The tenant name is
// HTML-escaped before it goes into the delete question, because that message is then wrapped in
// Html and emitted unescaped. info is a Java list, and nonEmpty and the for loop work on it
// through the imported PlayMagicForJava conversions. The info block renders only when the list is
// non-null and non-empty. For example, an empty list yields no heading and no ul, since the else
// branch gives null, which displays as nothing. The hidden field takes tenant.getId unchanged, so
// the delete action identifies the tenant only by that value.
Seq[Any](format.raw/*1.91*/("""
"""),format.raw/*2.1*/("""

"""),_display_(/*3.2*/main(Messages("tenants.delete.title"), null, Menu.Tenants, "settings/tenant-users")/*3.112*/ {_display_(Seq[Any](format.raw/*3.114*/("""
    """),_display_(/*4.6*/if(inDetails)/*4.19*/ {_display_(Seq[Any](format.raw/*4.21*/("""
        """),_display_(/*5.10*/breadcrumbs("tenants.title" -> List('link -> routes.Tenants.index()), tenant.getName -> List('link -> routes.Tenants.editTenant(tenant.getId)), "tenants.delete.title" -> null)),format.raw/*5.170*/("""
    """)))}/*6.7*/else/*6.12*/{_display_(Seq[Any](format.raw/*6.13*/("""
        """),_display_(/*7.10*/breadcrumbs("tenants.title" -> List('link -> routes.Tenants.index()), "tenants.delete.title" -> null)),format.raw/*7.111*/("""
    """)))}),format.raw/*8.6*/("""
    """),_display_(/*9.6*/form(routes.Tenants.deleteTenant())/*9.68*/ {_display_(Seq[Any](format.raw/*9.70*/("""
        """),_display_(/*10.10*/CSRF/*10.14*/.formField),format.raw/*10.24*/("""
        """),format.raw/*11.9*/("""<input type="hidden" id="text" name="text" value=""""),_display_(/*11.59*/tenant/*11.65*/.getId),format.raw/*11.71*/("""">

        """),_display_(/*13.10*/free()/*13.33*/ {_display_(Seq[Any](format.raw/*13.35*/("""
            """),format.raw/*14.13*/("""<div class="card">
                """),_display_(/*15.18*/cardheaderinfo(Messages("tenants.delete.title"), null, "card-header text-white bg-danger mb-3")),format.raw/*15.111*/("""
                """),format.raw/*16.17*/("""<div class="card-body">
                    <div class="mb-3">
                    """),_display_(/*18.22*/Html(Messages("tenants.delete.question", HtmlFormat.escape(String.valueOf(tenant.getName)).body))),format.raw/*18.79*/("""
                    """),format.raw/*19.21*/("""</div>
                    """),_display_(if(info != null && info.nonEmpty)/*20.77*/ {_display_(Seq[Any](format.raw/*20.79*/("""
                        """),format.raw/*21.25*/("""<p>"""),_display_(/*21.29*/Messages("tenants.delete.info")),format.raw/*21.60*/("""</p>
                        <ul class="bl-form-text">
                        """),_display_(/*23.26*/for(i <- info) yield /*23.48*/ {_display_(Seq[Any](format.raw/*23.50*/("""
                            """),format.raw/*24.29*/("""<li>"""),_display_(/*24.34*/i),format.raw/*24.35*/("""</li>
                        """)))}),format.raw/*25.26*/("""
                        """),format.raw/*26.25*/("""</ul>
                    """)))} else {null} ),format.raw/*27.52*/("""
                """),format.raw/*28.17*/("""</div>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*31.22*/submitbutton("delete_tenant_submit", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw/*31.190*/("""
                    """),_display_(/*32.22*/if(inDetails)/*32.35*/ {_display_(Seq[Any](format.raw/*32.37*/("""
                        """),format.raw/*33.25*/("""<a href=""""),_display_(/*33.35*/routes/*33.41*/.Tenants.editTenant(tenant.getId)),format.raw/*33.74*/("""" class="btn btn-secondary" role="button">"""),_display_(/*33.117*/Messages("general.abort")),format.raw/*33.142*/("""</a>
                    """)))}/*34.23*/else/*34.28*/{_display_(Seq[Any](format.raw/*34.29*/("""
                        """),format.raw/*35.25*/("""<a href=""""),_display_(/*35.35*/routes/*35.41*/.Tenants.index()),format.raw/*35.57*/("""" class="btn btn-secondary" role="button">"""),_display_(/*35.100*/Messages("general.abort")),format.raw/*35.125*/("""</a>
                    """)))}),format.raw/*36.22*/("""
                """),format.raw/*37.17*/("""</div>
            </div>
        """)))}),format.raw/*39.10*/("""
    """)))}),format.raw/*40.6*/("""
""")))}),format.raw/*41.2*/("""
"""))
      }
    }
  }

  // Positional form of apply, with the request and messages passed explicitly instead of
  // implicitly.
  def render(tenant:Tenant,info:java.util.List[String],inDetails:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(tenant,info,inDetails)(request,messages)

  // Curried function value over apply: it takes the page arguments first, then the request and
  // messages.
  def f:((Tenant,java.util.List[String],Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (tenant,info,inDetails) => (request,messages) => apply(tenant,info,inDetails)(request,messages)

  // Returns the template object itself, typed as its own singleton type.
  def ref: this.type = this

}
