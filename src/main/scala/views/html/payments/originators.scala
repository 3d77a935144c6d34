/*
 * Builds the originators page inside the main layout: breadcrumbs, flash messages, an action menu
 * and the table. columns turns the handler's registered columns into header pairs, and shown keeps
 * the ids of the displayed ones in position order. cell maps each of those ids to the content for
 * one originator, so every row writes one cell per id in shown after its checkbox. The checkboxes
 * post through the form below the table, which is not their parent element.
 */
package views.html.payments

import controllers.{Originators, routes}
import controllers.util.SortingHandler
import de.businesslogics.banking.database.vo.{PaymentOriginator, Sorting, Tenant, User}
import models.TenantSelectForm
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.{Menu, Utils}
import views.html.{bankiconandaccount, breadcrumbs, flash, helper, main, navbar, navbarbutton, pagingsortingtable, tenantSelectButton}
import views.html.forms.tenantSelect
import views.html.helper.FieldConstructor

/**
 * The list of the stored originators: a paging and sorting table of the columns that
 * SortingHandler registers for PMT_ORIGINATOR (name linked to the originator's page, payment type,
 * tenant, default account), each row with a selection box; the chosen ones are deleted or copied
 * to the tenant chosen below the table. Links lead to new originators of each type and, for a
 * user of more than one tenant, to the originators of one tenant.
 */
object originators extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template7[java.util.List[PaymentOriginator],SortingHandler,Tenant,Form[TenantSelectForm],java.util.Map[String, String],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(originatorList: java.util.List[PaymentOriginator], sorting: SortingHandler, selectedTenant: Tenant, tenantForm: Form[TenantSelectForm],
          flashMap: java.util.Map[String, String])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Field constructor for the tenant select below the table. It is given false here, where
        // the dialogs give true.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // Looked up from the request's username on each call. Only the tenant links use it.
        def user = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

        // the table's columns as SortingHandler registers them, headed by their texts
        def columns = SortingHandler.TableHandler.getHandler(Sorting.Table.PMT_ORIGINATOR).getColumns.toSeq
          .map(c => c.getColumnId -> Seq('_label -> c.getLocalizedColumnHeader(messages)))

        // the ids of the columns shown, in the order shown, as the table's header puts them
        def shown = columns.map(_._1).filter(sorting.isColumnDisplayed).sortBy(sorting.getPositionForColumn)

        // Maps a column id to the cell content for one originator, and any id other than 0 to 3
        // gives an empty cell. For example, shown = Seq(2, 0) writes the tenant name first and
        // then the linked name.
        def cell(column: Int, o: PaymentOriginator): Any = column match {
          // The name is escaped before it is wrapped in Html, because Twirl writes Html content as
          // it is. The href is the URL of the reverse route.
          case 0 => Html("<a href=\"" + routes.Originators.edit(o.getId) + "\">" + HtmlFormat.escape(o.getName).body + "</a>")
          case 1 => PaymentUtils.getOriginatorType(messages, o.getPaymentType)
          // An originator without a tenant gets an empty cell instead of a call on null.
          case 2 => if (o.getTenant != null) o.getTenant.getName else ""
          case 3 => bankiconandaccount(o.getDefaultAccount)
          case _ => ""
        }

        // The menu gets one create button per entry of getOriginatorTypes, each passing its key to
        // create. The tenant button gets a link with a null id first, then one link per visible
        // tenant in the order getVisibleTenantsSorted gives. Each checkbox posts as "text" with
        // the originator's id and joins originators_list_form through its form attribute. The
        // duplicate button's formaction replaces that form's action, so delete() and duplicate()
        // receive the same checked ids together with the chosen tenantId.
        Seq[Any](format.raw("""
"""),_display_(main(messages.at("originators"), null, Menu.Originators, Originators.editHelpUrl(null)) {_display_(Seq[Any](format.raw("""
    """),_display_(breadcrumbs("originators" -> null)),format.raw("""
    """),_display_(flash(flashMap)),format.raw("""
    """),_display_(navbar('id -> "originators_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
    """),_display_(for ((k, v) <- PaymentUtils.getOriginatorTypes(messages)) yield {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(messages.at("originators.newwithtype", v), "fa fa-plus", 'link -> routes.Originators.create(k))),format.raw("""
    """)))}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(tenantSelectButton(selectedTenant, routes.Originators.indexWithTenant(null),
            user.getVisibleTenantsSorted.asScala.toSeq.map(t => t.getName -> routes.Originators.indexWithTenant(t.getId)))),format.raw("""
    """)))}),format.raw("""
    """),_display_(pagingsortingtable(routes.Originators.indexWithPage(sorting.getPageNumber, sorting.getPageSize), originatorList.size)(
        "originators_table", routes.Originators.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(columns: _*) {_display_(Seq[Any](format.raw("""
        """),_display_(for (o <- originatorList.asScala) yield {_display_(Seq[Any](format.raw("""
            <tr id="originators_table_row_"""),_display_(o.getId.toString),format.raw("""">
                <td><input type="checkbox" class="form-check-input" name="text" value=""""),_display_(o.getId.toString),format.raw("""" form="originators_list_form" id="originators_table_select_"""),_display_(o.getId.toString),format.raw(""""></td>
                """),_display_(for (column <- shown) yield {_display_(Seq[Any](format.raw("""<td>"""),_display_(cell(column, o)),format.raw("""</td>""")))}),format.raw("""
            </tr>
        """)))}),format.raw("""
    """)))}),format.raw("""
    """),_display_(helper.form(routes.Originators.delete(), 'id -> "originators_list_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <button type="submit" class="btn btn-danger" id="originators_delete_button">"""),_display_(messages.at("general.delete")),format.raw("""</button>
        """),_display_(tenantSelect(tenantForm("tenantId"), mandatoryField = true)('id -> "originators_duplicate_tenant_select")),format.raw("""
        <button type="submit" class="btn btn-secondary" id="originators_duplicate_button" formaction=""""),_display_(routes.Originators.duplicate()),format.raw("""">"""),_display_(messages.at("general.duplicate")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * The uncurried form of apply, with request and messages as plain parameters.
   */
  def render(originatorList:java.util.List[PaymentOriginator],sorting:SortingHandler,selectedTenant:Tenant,tenantForm:Form[TenantSelectForm],flashMap:java.util.Map[String, String],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(originatorList,sorting,selectedTenant,tenantForm,flashMap)(request,messages)

  /**
   * A curried function value over the five page arguments, then request and messages.
   */
  def f:((java.util.List[PaymentOriginator],SortingHandler,Tenant,Form[TenantSelectForm],java.util.Map[String, String]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (originatorList,sorting,selectedTenant,tenantForm,flashMap) => (request,messages) => apply(originatorList,sorting,selectedTenant,tenantForm,flashMap)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
