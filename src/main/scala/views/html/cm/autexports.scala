/*
 * Builds the automatic-export list page inside main. It looks up the current user, then prepares
 * type labels, API texts, tenant links and the tenant column's visibility. Column headers go to
 * pagingsortingtable and each export gets one sortingtablerow. Header and row specs must use the
 * same column numbers 0 to 5, and column 5 carries the same hidden flag in both so they stay
 * aligned. The name cells' check boxes sit in the table but belong to the form below, whose three
 * buttons post the chosen ids.
 */
package views.html.cm

import controllers.{AutomaticExports, routes}
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{AutomaticExport, Tenant, User}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.Menu
import views.html.{main, pagingsortingtable, sortingtablerow, tenantSelectButton}
import views.html.helper.{CSRF, form}

/**
 * The list of the automatic exports: a table of whether each is activated, its name (linked to
 * the export's page, with a check box to choose it), file type, conversion, directory and tenant,
 * sorted, paged and limited to a tenant as the user chose (SortingHandler, Table.CM_EXPORT); links
 * to a new export and to the exported files, and the chosen exports are activated, deactivated or
 * deleted.
 */
object autexports extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[java.util.List[AutomaticExport],SortingHandler,Tenant,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * list is shown as given, one row per export in its order. sort supplies the current page
   * number, page size, column and direction for the table's paging and sorting links.
   */
  def apply(list: java.util.List[AutomaticExport], sort: SortingHandler, selectedTenant: Tenant)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The current user is the one named by the request attribute Security.USERNAME. That user
        // supplies the visible tenants for the tenant button and for the column check.
        val user = User.getUser(request.attrs().get(Security.USERNAME))
        // Maps an export type to its label. Column 2 falls back to the raw type, or to "" when the
        // type is null; for example, a type missing from the map is shown as it is.
        val types = AutomaticExports.getExportTypes(messages).toMap
        // Texts come from BankingApiMessages in the locale of messages, while keys of this page go
        // through Messages(...).
        def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
        // the tenant column only where the user sees several tenants and none is chosen
        def hideTenantColumn = selectedTenant != null || user.getVisibleTenants().size() <= 1
        // Pairs of tenant name and that tenant's list route for tenantSelectButton, in the order
        // getVisibleTenantsSorted returns them.
        def tenants = user.getVisibleTenantsSorted().asScala.toSeq.map(t => t.getName -> routes.AutomaticExports.index_tenant(t.getId))
        // Built as raw Html so the table does not escape the markup again; only the name is
        // escaped, and the id and edit route are inserted as they are. The check box's form
        // attribute ties it to autexports_form. Its value, the export id, is what the buttons
        // submit under the name text.
        def nameCell(e: AutomaticExport) = Html("<input type=\"checkbox\" class=\"form-check-input\" name=\"text\" value=\"" + e.getId + "\" form=\"autexports_form\"> <a href=\""
          + routes.AutomaticExports.edit(e.getId) + "\">" + HtmlFormat.escape(e.getName).body + "</a>")
        // An export without a conversion shows the conversions.originalFormat message instead of a
        // conversion name.
        def conversionName(e: AutomaticExport) = if (e.getConversion != null) e.getConversion.getName else Messages("conversions.originalFormat")

        // The form's own action activates the chosen exports; the deactivate and delete buttons
        // override it with formaction. All three therefore share one form and one CSRF token.
        Seq[Any](format.raw("""
"""),_display_(main(Messages("autexports.title"), null, Menu.AutExports, "statements/automatic-export") {_display_(Seq[Any](format.raw("""
    <p id="autexports_new">
        <a class="btn btn-primary" role="button" href=""""),_display_(routes.AutomaticExports.newAutExport()),format.raw("""">"""),_display_(api("GeneralMessages.newAutomaticExport")),format.raw("""</a>
        <a class="btn btn-secondary" role="button" href=""""),_display_(routes.AutomaticExports.files()),format.raw("""">"""),_display_(Messages("autexports.files.header")),format.raw("""</a>
        """),_display_(tenantSelectButton(selectedTenant, routes.AutomaticExports.index_tenant(-1), tenants)),format.raw("""
    </p>
    """),_display_(pagingsortingtable(routes.AutomaticExports.index_pageSize(sort.getPageNumber(), sort.getPageSize()), sort.getPageSize())(
        "autexportsTable", routes.AutomaticExports.index_sort(sort.getSortingColumn(), sort.isSortingAscending()), sort, false)(
        0 -> Seq('_label -> api("GeneralMessages.activated")),
        1 -> Seq('_label -> api("GeneralMessages.name")),
        2 -> Seq('_label -> api("GeneralMessages.fileType")),
        3 -> Seq('_label -> api("GeneralMessages.conversion")),
        4 -> Seq('_label -> api("GeneralMessages.directory")),
        5 -> Seq('_label -> api("GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (e <- list.asScala) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("autexportsTable", e.getId, null, false, false, false, null, sort)(
                0 -> Seq('_label -> api(if (e.isActive) "GeneralMessages.yes" else "GeneralMessages.no")),
                1 -> Seq('_label -> nameCell(e)),
                2 -> Seq('_label -> types.getOrElse(e.getType, Option(e.getType).getOrElse(""))),
                3 -> Seq('_label -> conversionName(e)),
                4 -> Seq('_label -> Option(e.getDirectory).getOrElse("")),
                5 -> Seq('_label -> (if (e.getTenant != null) e.getTenant.getName else ""), '_hidden -> hideTenantColumn)
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
    """),_display_(form(routes.AutomaticExports.activate(true), 'id -> "autexports_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        <button type="submit" class="btn btn-secondary" id="autexports_activate_button">"""),_display_(api("GeneralMessages.activate")),format.raw("""</button>
        <button type="submit" class="btn btn-secondary" id="autexports_deactivate_button" formaction=""""),_display_(routes.AutomaticExports.activate(false)),format.raw("""">"""),_display_(api("GeneralMessages.deactivate")),format.raw("""</button>
        <button type="submit" class="btn btn-danger" id="autexports_delete_button" formaction=""""),_display_(routes.AutomaticExports.delete()),format.raw("""">"""),_display_(api("GeneralMessages.delete")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Template5 form: all five arguments in one list, passed on to apply.
   */
  def render(list:java.util.List[AutomaticExport],sort:SortingHandler,selectedTenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sort,selectedTenant)(request,messages)

  /**
   * The same call as a curried function: list, sort and tenant first, then request and messages.
   */
  def f:((java.util.List[AutomaticExport],SortingHandler,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sort,selectedTenant) => (request,messages) => apply(list,sort,selectedTenant)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
