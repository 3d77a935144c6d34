/*
 * Renders the conversion list for the given rows, sort and paging state, and optional chosen
 * tenant. The logged-in user, found from the request, decides whether the tenant column appears
 * and which tenants the tenant button offers. Each row's check box belongs to the separate delete
 * form through its form attribute. Ticking rows and pressing delete therefore posts their ids
 * together to askDelete.
 */
package views.html.cm

import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Conversion, Tenant, User}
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
 * The list of the conversions: a table of their name (linked to the conversion's page, with a
 * check box to choose it), type and tenant, sorted, paged and limited to a tenant as the user
 * chose (SortingHandler, Table.CM_CONVERTER); a link to a new conversion, and the chosen ones are
 * asked to be deleted.
 */
object conversions extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[java.util.List[Conversion],SortingHandler,Tenant,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * selectedTenant may be null, meaning no tenant is chosen. In that case the tenant column is
   * shown to users who see more than one tenant.
   */
  def apply(list: java.util.List[Conversion], sort: SortingHandler, selectedTenant: Tenant)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The user is looked up by the name stored under Security.USERNAME in the request
        // attributes.
        val user = User.getUser(request.attrs().get(Security.USERNAME))
        def api(key: String) = BankingApiMessages.getString(messages.lang().locale, key)
        // the tenant column only where the user sees several tenants and none is chosen
        def hideTenantColumn = selectedTenant != null || user.getVisibleTenants().size() <= 1
        // Entries for the tenant button: the user's visible tenants in sorted order, each linked
        // to the list limited to that tenant.
        def tenants = user.getVisibleTenantsSorted().asScala.toSeq.map(t => t.getName -> routes.Conversions.index_Tenant(t.getId))
        // The check box sits inside the table but names conversions_delete_form, so the delete
        // form below submits it with the conversion id as its value. The name is escaped by hand
        // because Html inserts its text unchanged.
        def nameCell(c: Conversion) = Html("<input type=\"checkbox\" class=\"form-check-input\" name=\"text\" value=\"" + c.getId + "\" form=\"conversions_delete_form\"> <a href=\""
          + routes.Conversions.edit(c.getId) + "\">" + HtmlFormat.escape(c.getName).body + "</a>")

        // Columns are keyed 0 to 2 in the header and in each row. The tenant column gets the same
        // hidden flag in both places, so headers and cells stay aligned. A null type or tenant
        // shows as an empty cell. The paging and sorting links take the current page, size, column
        // and direction from sort.
        Seq[Any](format.raw("""
"""),_display_(main(Messages("conversions.header"), null, Menu.Conversions, "statements/conversions") {_display_(Seq[Any](format.raw("""
    <p id="conversions_new">
        <a class="btn btn-primary" role="button" href=""""),_display_(routes.Conversions.newConversion()),format.raw("""">"""),_display_(Messages("conversions.new")),format.raw("""</a>
        """),_display_(tenantSelectButton(selectedTenant, routes.Conversions.index_Tenant(-1), tenants)),format.raw("""
    </p>
    """),_display_(pagingsortingtable(routes.Conversions.index_pageSize(sort.getPageNumber(), sort.getPageSize()), sort.getPageSize())(
        "conversionsTable", routes.Conversions.index_sort(sort.getSortingColumn(), sort.isSortingAscending()), sort, false)(
        0 -> Seq('_label -> api("GeneralMessages.name")),
        1 -> Seq('_label -> api("GeneralMessages.type")),
        2 -> Seq('_label -> api("GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (c <- list.asScala) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("conversionsTable", c.getId, null, false, false, false, null, sort)(
                0 -> Seq('_label -> nameCell(c)),
                1 -> Seq('_label -> (if (c.getType != null) c.getType.name else "")),
                2 -> Seq('_label -> (if (c.getTenant != null) c.getTenant.getName else ""), '_hidden -> hideTenantColumn)
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
    """),_display_(form(routes.Conversions.askDelete(), 'id -> "conversions_delete_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        <button type="submit" class="btn btn-danger" id="conversions_delete_button">"""),_display_(api("GeneralMessages.delete")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Flat form of apply that takes request and messages as plain arguments, as Template5 requires.
   */
  def render(list:java.util.List[Conversion],sort:SortingHandler,selectedTenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sort,selectedTenant)(request,messages)

  /**
   * Curried form: list, sort and tenant first, then request and messages.
   */
  def f:((java.util.List[Conversion],SortingHandler,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sort,selectedTenant) => (request,messages) => apply(list,sort,selectedTenant)(request,messages)

  def ref: this.type = this

}
