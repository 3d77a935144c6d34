/*
 * Renders the Bootstrap-style modal that holds a tenant form, in either create or edit mode. Mode
 * depends only on whether a tenant id is passed. `apply` defines small local helpers that pick the
 * route, element id, title and lead text for that mode. It then writes a script include, a
 * CSRF-protected form and a modal with the tenant fields and footer buttons. `render` and `f`
 * route their arguments into `apply`, which lets callers use the Template5 interface.
 */
package views.html.settings

import controllers.branding.Branding
import controllers.routes
import de.businesslogics.banking.database.vo.User
import java.lang.Boolean
import models.TenantForm
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import views.Utils
import views.html._

/**
 * Implements Template5 over form, tenant id, show flag, request and messages, so the template can
 * be called generically through `render`.
 */
object tenantdetailsmodal extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Form[_ <: TenantForm],Integer,Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Displays a new or edit tenant modal form
   */
  def apply(form: Form[_ <: TenantForm], tenantId:Integer = null, show:Boolean = false)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Looks up the signed-in user by the username attribute that the security layer stores on
        // the request; each call to this helper repeats the lookup.
        def user(): User = User.getUser(request.attrs().get(Security.USERNAME))

        def fieldConstructor: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(true)

        // A null `tenantId` is the only signal for create mode, so callers editing a tenant must
        // pass its id.
        def isNewTenant = tenantId == null

        // Upper bound for the user-count input, computed from the current user.
        def maxUserCount = TenantForm.maxUserCount(user())

        // Example: tenantId 7 posts to `Tenants.save(7)`, while null posts to
        // `Tenants.newTenant()`.
        def action = if(isNewTenant) routes.Tenants.newTenant() else routes.Tenants.save(tenantId)

        // The id links the script, the modal and the button ids. In create mode the submit button
        // becomes `add_tenant_modal_submit_button`.
        def htmlId = if(isNewTenant) "add_tenant_modal" else "modify_tenant_modal"

        // The customer-id field appears only when the active branding has tenants with a bank.
        def showCustomerId = Branding.getBranding().doTenantsWithBank()

        def title = (if(isNewTenant) "tenants.new" else "tenants.edit"): String

        // Built as a symbol pair so it can be passed straight to `modal` as a named argument.
        def infoTextArg = if(isNewTenant) 'infoText -> Messages("tenants.new.lead") else 'infoText -> Messages("tenants.edit.lead")

// The `show` flag reaches the script only as a string. `data-has-error` marks the modal when
// validation failed. The customer id is capped at 35 characters and the name at 255.
Seq[Any](format.raw("\r\n\r\n"),_display_(javascript("settings/tenantdetailsmodal.js", "tenantdetailsmodal_js")("id" -> htmlId, "show" -> show.toString())),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),format.raw("\r\n\r\n"),_display_(helper.form(action){_display_(Seq[Any](format.raw("\r\n    "),_display_(helper.CSRF.formField),format.raw("\r\n    "),_display_(modal(title, infoTextArg, 'id -> htmlId, Symbol("data-has-error") -> form.hasErrors) {_display_(Seq[Any](format.raw("\r\n        "),_display_(views.html.forms.text(form("name"), 'maxlength -> 255, '_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.name"))),format.raw("\r\n\r\n        "),_display_(views.html.forms.number(form("maxUserCount"), 'min -> 0, 'max -> maxUserCount, '_label -> messages.at("tenants.maxUserCount"), 'placeholder -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.unlimited"))),format.raw("\r\n\r\n        "),_display_(if(showCustomerId) {_display_(Seq[Any](format.raw("\r\n            "),_display_(views.html.forms.text(form("ebicsCustomerId"), 'maxlength -> 35, '_label -> de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.customerID"))),format.raw("\r\n        ")))}),format.raw("\r\n    ")))} {_display_(Seq[Any](format.raw("\r\n        "),_display_(if(isNewTenant) {_display_(Seq[Any](format.raw("\r\n            "),_display_(views.html.submitbutton(htmlId + "_submit_button", Messages("tenants.new"), 'icon -> "fa-plus")),format.raw("\r\n        ")))} else {_display_(Seq[Any](format.raw("\r\n            "),_display_(views.html.submitbutton(htmlId + "_submit_button", Messages("tenants.edit"), 'icon -> "fa-paste")),format.raw("\r\n        ")))}),format.raw("\r\n        "),format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\" id=\""),_display_({htmlId + "_cancel_button"}),format.raw("\">\r\n        "),_display_(Messages("general.abort")),format.raw("\r\n        "),format.raw("</button>\r\n    ")))}),format.raw("\r\n")))}),format.raw("\r\n"))

      }
    }
  }

  // Positional form of `apply` with the implicits passed explicitly.
  def render(form:Form[_ <: TenantForm],tenantId:Integer,show:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,tenantId,show)(request,messages)

  // Curried function value with the same parameter grouping as `apply`.
  def f:((Form[_ <: TenantForm],Integer,Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,tenantId,show) => (request,messages) => apply(form,tenantId,show)(request,messages)

  def ref: this.type = this

}
