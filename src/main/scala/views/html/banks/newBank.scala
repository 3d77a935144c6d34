/*
 * Renders the new-bank form inside the main layout, below breadcrumbs that lead back to the bank
 * list and the flash messages. Local helpers turn the user's manageable tenants, the protocol
 * versions and the users of those tenants into option lists and check boxes. An implicit field
 * constructor lays out every form helper. The form posts to Banks.create with a CSRF token, and a
 * bound form passed back in brings the entered values, ticked users and errors onto the page
 * again.
 */
package views.html.banks

import controllers.{Banks, routes}
import de.businesslogics.banking.database.vo.User
import models.NewBankForm
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.Utils.getFormFieldConstructor
import views.html.{breadcrumbs, flash, globalErrors, helper, main, submitbutton}
import views.html.forms.{checkbox, select, text}
import views.html.helper.FieldConstructor

/**
 * The new-bank page: the fields of NewBankForm (tenant, name, EBICS URL, host id, customer id,
 * EBICS version, expected key hashes, icon, country), a check box for each user of the
 * manageable tenants who gets a bank access, and whether the INI starts right after.
 */
object newBank extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[Form[NewBankForm],User,java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(form: Form[NewBankForm], user: User, flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Picked up implicitly by select, text and checkbox. Being a def, it is built anew each time
    // it is used.
    implicit def implicitField: FieldConstructor = getFormFieldConstructor(false)
    // Option pairs of tenant id as a string and tenant name, so the select submits the id. For
    // example, tenant 3 named "Main" gives "3" -> "Main".
    def tenants = user.getManageableTenants.asScala.map(t => t.getId.toString -> t.getName).toSeq
    // Pairs from protocolVersionsMap(true), in the map's own iteration order; banks.scala reads
    // the same map with false.
    def versions = Banks.protocolVersionsMap(true).asScala.toSeq
    // Each returned user gets one check box, named users[<id>].
    def users = User.getAllForTenants(user.getManageableTenants, true).asScala
    // Ticked only when the bound value is exactly "true", which is what a ticked box submits; an
    // absent field gives "" and stays unticked. For example, after a failed submit carrying
    // users[7]=true, user 7's box is ticked again.
    def checked(u: User) = form("users[" + u.getId + "]").value.orElse("") == "true"
    // _display_ joins raw markup and escaped values, in the order the fields appear on the page.
    _display_ {
      // The icon selection appears only when form("icon") already holds a value; otherwise
      // format.raw("") adds nothing. Each error under hev_fetch_failed becomes a warning whose
      // text is its message key translated with its arguments. The abort link leaves the page
      // without posting.
      Seq[Any](format.raw("""
"""),_display_(main(messages.at("bank.create.header"), null, Menu.Banks, "settings/banks/new-bank") {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("banks" -> Seq(Symbol("link") -> routes.Banks.index()), "bank.create.header" -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(helper.form(routes.Banks.create(), Symbol("id") -> "newbank_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(select(form("tenantId"), tenants, Symbol("_label") -> messages.at("general.tenant"))),format.raw("""
        """),_display_(text(form("bankname"), Symbol("_label") -> messages.at("general.name"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(text(form("url"), Symbol("_label") -> messages.at("bank.url"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(text(form("hostId"), Symbol("_label") -> messages.at("bank.hostId"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(text(form("customerId"), Symbol("_label") -> messages.at("bank.customerId"), Symbol("_class") -> "mandatory")),format.raw("""
        """),_display_(select(form("protocolVersion"), versions, Symbol("_label") -> messages.at("bank.protocolVersion"))),format.raw("""
        """),_display_(text(form("e002Hash"), Symbol("_label") -> messages.at("bank.e002Hash"))),format.raw("""
        """),_display_(text(form("x002Hash"), Symbol("_label") -> messages.at("bank.x002Hash"))),format.raw("""
        """),_display_(text(form("countryCode"), Symbol("_label") -> messages.at("general.country"))),format.raw("""
        """),_display_(if (form("icon").value.isPresent) bankiconselection(true, form("icon"))(Symbol("_label") -> messages.at("bank.icon")) else format.raw("")),format.raw("""
        """),_display_(for (error <- form("hev_fetch_failed").errors.asScala) yield {_display_(Seq[Any](format.raw("""<div class="alert alert-warning" id="hev_error">"""),_display_(messages.at(error.message, error.arguments.asScala.toSeq: _*)),format.raw("""</div>""")))}),format.raw("""
        """),_display_(checkbox(form("ignoreHevError"), Symbol("_label") -> messages.at("bank.create.ignoreHevError"))),format.raw("""
        <fieldset id="newbank_users"><legend>"""),_display_(messages.at("bank.create.users")),format.raw("""</legend>
        """),_display_(for (u <- users) yield {_display_(Seq[Any](format.raw("""
            <div><label><input type="checkbox" name="users["""),_display_(u.getId.toString),format.raw("""]" value="true" """),_display_(if (checked(u)) "checked" else ""),format.raw("""> """),_display_(u.getName),format.raw("""</label></div>""")))}),format.raw("""
        </fieldset>
        """),_display_(checkbox(form("startIni"), Symbol("_label") -> messages.at("bank.create.startIni"))),format.raw("""
        """),_display_(submitbutton("newbank_submit", messages.at("general.save"))),format.raw("""
        <a href=""""),_display_(routes.Banks.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(messages.at("general.abort")),format.raw("""</a>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
    }
  }

  /**
   * Template5 form: all five arguments in one list, passed on to apply.
   */
  def render(form:Form[NewBankForm],user:User,flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,user,flashMap)(request,messages)

  /**
   * The same call as a curried function: the explicit arguments first, then request and messages.
   */
  def f:((Form[NewBankForm],User,java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,user,flashMap) => (request,messages) => apply(form,user,flashMap)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
