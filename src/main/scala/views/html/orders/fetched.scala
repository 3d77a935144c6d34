/*
 * Lists fetched files as a paged, sortable table, for all tenants or for a single chosen tenant.
 * The page also has a filter dialog, a notice shown while a filter is active, and bulk actions.
 * Each row's checkbox sits outside the selection form and joins it through the form attribute
 * "fetched_selection_form". Any of that form's three buttons therefore posts every checked fetch
 * id under the name "text". The delete button uses the form's own action; the ZIP and reprocess
 * buttons swap in their own targets through formaction. The header list and every row list use the
 * same column keys in the same order, 4, 0, 1, 2, 5, 3, so a change to one belongs in the other.
 */
package views.html.orders

import controllers.Fetched.getFilterDescription
import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.{Fetch, FetchFilter, Tenant, User}
import models.FetchFilterForm
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.{Menu, Utils}
import views.html.{activefilter, bankicon, dateTimeSeconds, helper, main, navbar, navbarbutton, pagingsortingtable, sortingtablerow, tenantSelectButton}

/**
 * The list of fetched files (Table.FETCH): order type, fetch time, size, tenant, fetching user and
 * post-processing error of each fetch, sorted, paged, for a chosen tenant and filtered through the
 * filter dialog. Each row has a selection box and links to its file, its print and its deletion;
 * the selected fetches are deleted, downloaded as a ZIP file or post-processed again.
 */
object fetched extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template7[java.util.List[Fetch],SortingHandler,Form[FetchFilterForm],FetchFilter,Tenant,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * list.size is passed to pagingsortingtable as the row count. The paging and sorting routes are
   * built from the handler's current page number, page size, sorting column and direction.
   */
  def apply(list: java.util.List[Fetch], sorting: SortingHandler, filterForm: Form[FetchFilterForm], filter: FetchFilter, selectedTenant: Tenant)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // user is a def, so each use calls User.getUser again with the name stored in the
        // request's USERNAME attribute. It is used by the tenant column test, the filter modal and
        // the tenant selector.
        def user: User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

        // The locale for the BankingApiMessages lookups. Play keys are read through messages.at
        // instead.
        def locale = messages.lang.locale

        // The tenant column is hidden when a tenant is already chosen, since every row then shows
        // that tenant. It is also hidden when the user manages at most one tenant. For example,
        // with no chosen tenant and three manageable tenants, the column shows; with one, it is
        // hidden. The flag applies both to the header and to every cell of column 3.
        def hideTenantColumn = selectedTenant != null || user.getManageableTenants.size <= 1

        // the selection box, the bank and order type, and the links of a fetch
        def orderCell(fetch: Fetch): Html = HtmlFormat.fill(scala.collection.immutable.Seq(
          format.raw("""<input type="checkbox" class="form-check-input" form="fetched_selection_form" name="text" value="""" + fetch.getId + """"> """),
          bankicon(fetch.getBankUser.getBank, true, HtmlFormat.escape(fetch.getOrderType)),
          if (fetch.getData != null) format.raw(""" <a href="""" + routes.Fetched.getFetchedFile(fetch.getId) + """">""" + HtmlFormat.escape(fetch.getFileName) + """</a> <a href="""" + routes.Fetched.print(fetch.getId) + """">""" + HtmlFormat.escape(getString(locale, "GeneralMessages.print")) + "</a>") else HtmlFormat.empty,
          format.raw(""" <a href="""" + routes.Fetched.deleteFetchedFile(fetch.getId) + """">""" + HtmlFormat.escape(messages.at("general.delete")) + "</a>")))

        // A post-processing error text takes precedence over a return code. A return code alone
        // gives the "fetched.refused" message, with the code as its argument. With neither, the
        // cell is empty, though it keeps the text-danger class.
        def error(fetch: Fetch): String =
          if (fetch.getPostProcessingError != null) fetch.getPostProcessingError
          else if (fetch.getReturnCode != null) messages.at("fetched.refused", fetch.getReturnCode)
          else ""

        // The filter modal posts to filter(true), while the active-filter notice links to
        // filter(false). The notice shows only when filter.isFetchActive. The tenant selector's
        // first route passes a null id and is followed by one entry per visible tenant, each
        // routing to that tenant's id. The fetch-time column is given a descending default sort
        // direction. The size cell is empty when the fetch has no data. That same condition drops
        // the file and print links from the order cell, while the delete link always stays.
        Seq[Any](format.raw("""
"""),_display_(main(messages.at("fetched.title"), messages.at("fetched.lead"), Menu.Fetched, "orders/fetched-files") {_display_(Seq[Any](format.raw("""

    """),_display_(fetchfiltermodal.render(routes.Fetched.filter(true), "filter_modal", getString(locale, "Filter.fetch.title"), user, filterForm, request, messages, Utils.getFormFieldConstructor(true))),format.raw("""

    """),_display_(navbar('id -> "fetched_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(getString(locale, "GeneralMessages.fetchFile"), "fa fa-download", 'link -> routes.Fetched.fetchFileForm())),format.raw("""
        """),_display_(navbarbutton(getString(locale, "Filter.fetch.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(tenantSelectButton(selectedTenant, routes.Fetched.index_tenant(null), user.getVisibleTenantsSorted.asScala.toSeq.map(t => t.getName -> routes.Fetched.index_tenant(t.getId)))),format.raw("""
    """)))}),format.raw("""

    """),_display_(if (filter.isFetchActive) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(getFilterDescription(filter, messages), routes.Fetched.filter(false))),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(helper.form(routes.Fetched.delete(), 'id -> "fetched_selection_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <button type="submit" class="btn btn-danger" id="fetched_delete_button">"""),_display_(messages.at("general.delete")),format.raw("""</button>
        <button type="submit" class="btn btn-secondary" id="fetched_zip_button" formaction=""""),_display_(routes.Fetched.getZipFile()),format.raw("""">"""),_display_(messages.at("fetched.zipfile")),format.raw("""</button>
        <button type="submit" class="btn btn-secondary" id="fetched_reprocess_button" formaction=""""),_display_(routes.Fetched.restartPostProcessing()),format.raw("""">"""),_display_(messages.at("fetched.reprocess")),format.raw("""</button>
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(routes.Fetched.index_pageSize(sorting.getPageNumber, sorting.getPageSize), list.size)(
        "fetched_table", routes.Fetched.index_sort(sorting.getSortingColumn, sorting.isSortingAscending), sorting, false)(
            4 -> Seq('_label -> messages.at("fetched.postprocessing.error")),
            0 -> Seq('_label -> getString(locale, "GeneralMessages.order")),
            1 -> Seq('_label -> getString(locale, "GeneralMessages.fetchTime"), '_sortingAscending -> false),
            2 -> Seq('_label -> getString(locale, "GeneralMessages.size")),
            5 -> Seq('_label -> getString(locale, "GeneralMessages.user")),
            3 -> Seq('_label -> getString(locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(list.asScala.toSeq.map { fetch => _display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("fetched_table", fetch.getId, null, false, sorting = sorting)(
                4 -> Seq('_label -> error(fetch), 'class -> "text-danger"),
                0 -> Seq('_label -> orderCell(fetch)),
                1 -> Seq('_label -> dateTimeSeconds(fetch.getFetchTime)),
                2 -> Seq('_label -> (if (fetch.getData == null) "" else Utils.getFormattedDataSize(messages, fetch.getData.getSize))),
                5 -> Seq('_label -> fetch.getBankUser.getUser.getName),
                3 -> Seq('_label -> fetch.getBankUser.getBank.getTenant.getName, '_hidden -> hideTenantColumn)
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Does the same as apply, with the request and the messages as ordinary trailing arguments, as
   * Template7 declares.
   */
  def render(list:java.util.List[Fetch],sorting:SortingHandler,filterForm:Form[FetchFilterForm],filter:FetchFilter,selectedTenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  /**
   * Returns apply as a curried function value: first the five page arguments, then the request and
   * the messages.
   */
  def f:((java.util.List[Fetch],SortingHandler,Form[FetchFilterForm],FetchFilter,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,filterForm,filter,selectedTenant) => (request,messages) => apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  /**
   * Returns this object itself.
   */
  def ref: this.type = this

}
