/*
 * Renders the HTML page listing automatically exported files for the current page of a paged,
 * sorted result, inside the shared main layout. Callers pass the page's files, the sorting
 * handler, the filter form, the active filter and an optional selected tenant, with the request
 * and messages given implicitly. The request supplies the user name, and from it the user, the
 * visible tenants and the manageable tenants are looked up. Toolbar buttons open a delete
 * confirmation modal and a filter modal, post a hidden zip form, and switch tenant through
 * per-tenant file routes. Each listed file gets both a row in the sortable table and an indexed
 * details modal, so list order ties rows, modals and their back/next links together.
 */
package views.html.cm

import java.util._

import play.mvc.Http.Request
import play.data.Form
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Security
import play.twirl.api.TwirlFeatureImports._
import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.database.vo.ExportFile
import de.businesslogics.banking.database.vo.ExportFileFilter
import de.businesslogics.banking.database.vo.Tenant
import de.businesslogics.banking.database.vo.User
import models.cm.AutomaticExportFileFilterForm
import views.html.main
import views.html.activefilter
import views.html.dateTime
import views.html.javascript
import views.html.modal
import views.html.navbar
import views.html.navbarbutton
import views.html.pagingsortingtable
import views.html.sortingtablerow
import views.html.submitbutton
import views.html.tenantSelectButton
import views.html.helper.CSRF
import views.html.helper.form
import views.Menu
import views.Utils
import de.businesslogics.banking.api.BankingApiMessages
import models.cm.CmUtils
import controllers.AutomaticExports
import controllers.Setup

/**
 * Typed as a seven-argument template producing HTML: the five page values, then the request and
 * the Java messages, in the same order that render and f use.
 */
object autExportFiles extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[List[ExportFile],SortingHandler,Form[AutomaticExportFileFilterForm],ExportFileFilter,Tenant,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the whole page in one pass but reads list several times: once for the details modals,
   * once for the table rows, and for its size in the table header and the last-modal check. It
   * must therefore keep the same order throughout rendering. request and messages are implicit so
   * the nested layout, helper calls and message lookups receive them without being passed by hand.
   */
  def apply(list : List[ExportFile], sort : SortingHandler, filterForm : Form[AutomaticExportFileFilterForm], filter : ExportFileFilter, selectedTenant : Tenant)(implicit request : Request, messages : play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The helper defs declared here close over apply's parameters and are re-evaluated on every
    // call. user() in particular looks the user up again from the request's user name attribute
    // each time, and it is called several times per render.
    _display_ {

// the directory details are left out when an automatic export path is configured
def hideDirectoryColumn() = {{

	// The null check comes first so an unset path never reaches nonEmpty. An empty string counts
	// as no configured path, so the directory row stays visible. This flag only drops the row
	// inside the details modals, not the directory column of the table.
	Setup.AUTOMATIC_EXPORT_PATH != null && Setup.AUTOMATIC_EXPORT_PATH.nonEmpty

}};def user() = {{ User.getUser(request.attrs().get(Security.USERNAME)) }};def filterNotActive() = {{ sort == null || sort.getProperty("export_ids") == null }};def hideTenantColumn() = {{
 // Hides the tenant column when a tenant is already selected or the user can manage at most one
 // tenant, since every row would then show the same tenant. For example, with no tenant selected
 // and three manageable tenants the column is shown; with one manageable tenant it is hidden.
 selectedTenant != null || user().getManageableTenants().size() <= 1
}};
// Emits, in order: the script include, a hidden zip form posting to getZipFile, the action bar,
// the filter modal, the active-filter banner, the delete modal, the per-file details modals and
// then the table. The delete question stores its count-0, count-1 and count-999 wordings in data
// attributes and shows the zero wording initially. Details modal i targets modals i-1 and i+1 and
// disables the button at either end: with three files, modal 0 disables Back and modal 2 disables
// Next. The all-tenants entry of the tenant selector uses files_tenant(null).
Seq[Any](format.raw("\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),format.raw("\n\n"),_display_(main(Messages("autexports.files.header"), Messages("autexports.files.lead"), Menu.AutExportsFiles, "statements/exported-files") {_display_(Seq[Any](format.raw("\n\n    "),_display_(javascript("cm/autExportFiles.js")()),format.raw("\n\n    "),_display_(form(routes.AutomaticExports.getZipFile(), 'id -> "zip_file_form")(CSRF.formField)),format.raw("\n\n    "),_display_(navbar('id -> "autexportfiles_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("\n        "),_display_(navbarbutton("fetched.zipfile", "fa fa-file-zipper", 'id -> "zipfile_button")),format.raw("\n        "),_display_(navbarbutton(
                BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), 
                "fa fa-remove", 
                'id -> "delete_button", 
                'modal -> "delete-file-modal", 
                'class -> "btn-danger"
            )),format.raw("\n        "),_display_(navbarbutton(
                BankingApiMessages.getString(messages.lang().locale, "Filter.autExpFile.title"), 
                "fa fa-filter", 
                'id -> "filter_button", 
                'modal -> "filter_modal"
            )),format.raw("\n        "),_display_(if(Utils.showAutomaticExports(user())) {_display_(Seq[Any](format.raw("\n            "),_display_(navbarbutton(
                BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.automaticExports"), 
                "fa fa-file-export", 
                'id -> "automatic_export_button", 
                'link -> routes.AutomaticExports.index()
            )),format.raw("\n        ")))} else {null}),format.raw("\n    ")))} {_display_(Seq[Any](format.raw("\n        "),_display_(defining(user().getVisibleTenantsSorted().map(t => t.getName() -> routes.AutomaticExports.files_tenant(t.getId()))) {tenants => _display_(Seq[Any](format.raw("\n            "),_display_(tenantSelectButton(selectedTenant, routes.AutomaticExports.files_tenant(null), tenants.toSeq)),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),_display_(autexportfilesfiltermodal(
        routes.AutomaticExports.filesFilter(true),
        "filter_modal",
        BankingApiMessages.getString(messages.lang().locale, "Filter.autExpFile.title"),
        user(),
        filterForm
    )),format.raw("\n\n    "),_display_(if(filter.isExportFileActive()) {_display_(Seq[Any](format.raw("\n        "),_display_(activefilter(
            AutomaticExports.getFilterDescription(sort, filter, user(), messages),
            routes.AutomaticExports.filesFilter(false)
        )),format.raw("\n    ")))} else {null}),format.raw("\n\n    "),_display_(modal(
        "autexports.files.delete.title", 
        'id -> "delete-file-modal") {_display_(Seq[Any](format.raw("\n        "),format.raw("<p id=\"delete_question\" data-templatenone=\""),_display_(Messages("fetched.delete.label", 0)),format.raw("\"\n        data-templatesingular=\""),_display_(Messages("fetched.delete.label", 1)),format.raw("\"\n        data-templateplural=\""),_display_(Messages("fetched.delete.label", 999)),format.raw("\">\n        "),_display_(Messages("fetched.delete.label", 0)),format.raw("\n        "),format.raw("</p>\n    ")))} {_display_(Seq[Any](format.raw("\n        "),_display_(form(routes.AutomaticExports.deleteFile(), 'id -> "delete_file_form") {_display_(Seq[Any](format.raw("\n            "),_display_(CSRF.formField),format.raw("\n            "),_display_(submitbutton(
                "delete_file_submit", 
                BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), 
                '_class -> "btn btn-danger", 
                'icon -> "fa-remove"
            )),format.raw("\n            "),format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\">"),_display_(Messages("general.abort")),format.raw("</button>\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),_display_(for((f, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("\n        "),_display_(modal(CmUtils.nameForFile(f), 'id -> s"file_details_modal_$i") {_display_(Seq[Any](format.raw("\n            "),format.raw("<div class=\"text-right\">\n                <div class=\"btn-group\">\n                    <button type=\"button\" class=\"btn btn-outline-secondary "),_display_(if(i == 0) {_display_(Seq[Any](format.raw("disabled")))} else {null}),format.raw("\"\n                    data-bs-toggle=\"modal\" data-bs-target=\"#file_details_modal_"),_display_(i - 1),format.raw("\">\n                        <span class=\"fa fa-chevron-left\"></span>&nbsp;"),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),format.raw("\n                    "),format.raw("</button>\n                    <button type=\"button\" class=\"btn btn-outline-secondary "),_display_(if(i == list.size() - 1) {_display_(Seq[Any](format.raw("disabled")))} else {null}),format.raw("\"\n                    data-bs-toggle=\"modal\" data-bs-target=\"#file_details_modal_"),_display_(i + 1),format.raw("\">\n                        "),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.next")),format.raw(" "),format.raw("&nbsp;\n                        <span class=\"fa fa-chevron-right\"></span>\n                    </button>\n                </div>\n            </div>\n            <table class=\"table table-condensed borderless description-table\">\n                <tbody>\n                    <tr>\n                        <td>"),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fileName")),format.raw("</td>\n                        <td>"),_display_(CmUtils.nameForFile(f)),format.raw("</td>\n                    </tr>\n                    "),_display_(if(!hideDirectoryColumn()) {_display_(Seq[Any](format.raw("\n                        "),format.raw("<tr>\n                            <td>"),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.directory")),format.raw("</td>\n                            <td>"),_display_(CmUtils.directoryForFile(f)),format.raw("</td>\n                        </tr>\n                    ")))} else {null}),format.raw("\n                    "),format.raw("<tr>\n                        <td>"),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creationTime")),format.raw("</td>\n                        <td>"),_display_(dateTime(f.getLastUpdate())),format.raw("</td>\n                    </tr>\n                    <tr>\n                        <td>"),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fileSize")),format.raw("</td>\n                        <td>"),_display_(Utils.getFormattedDataSize(messages, f.getWorkspaceFile().getSize())),format.raw("</td>\n                    </tr>\n                </tbody>\n            </table>\n        ")))} {_display_(Seq[Any](format.raw("\n            "),format.raw("<a href=\""),_display_(routes.AutomaticExports.downloadFile(f.getId())),format.raw("\" class=\"btn btn-secondary\">\n                <span class=\"fa fa-download bl-button-icon\"></span>\n                "),_display_(Messages("general.save")),format.raw("\n            "),format.raw("</a>\n            "),_display_(form(routes.AutomaticExports.deleteFileSingle(f.getId()), 'id -> "delete_single_file_form") {_display_(Seq[Any](format.raw("\n                "),_display_(CSRF.formField),format.raw("\n                "),_display_(submitbutton(
                    "delete_single_file_button", 
                    BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"), 
                    '_class -> "btn btn-danger", 
                    'icon -> "fa-remove"
                )),format.raw("\n            ")))}),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n\n    "),_display_(pagingsortingtable(routes.AutomaticExports.files_pageSize(sort.getPageNumber(), sort.getPageSize()), list.size())(
        "autexportFilesTable", 
        routes.AutomaticExports.files_sort(sort.getSortingColumn(), sort.isSortingAscending()), 
        sort)(
        0 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fileName")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.directory")),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.creationTime"), '_sortAscending -> false),
        3 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fileSize")),
        4 -> Seq('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn())
    ) {_display_(Seq[Any](format.raw("\n        "),_display_(for((f, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("\n            "),_display_(sortingtablerow("autexportFilesTable", f.getId(), null, true, false, false, Seq('role -> "button", 'rownumber -> i.toString), sort)(
                0 -> Seq('_label -> CmUtils.nameForFile(f)),
                1 -> Seq('_label -> CmUtils.directoryForFile(f)),
                2 -> Seq('_label -> dateTime(f.getLastUpdate())),
                3 -> Seq('_label -> Utils.getFormattedDataSize(messages, f.getWorkspaceFile().getSize())),
                4 -> Seq('_label -> f.getTenantName(), '_hidden -> hideTenantColumn())
            )),format.raw("\n        ")))}),format.raw("\n    ")))}),format.raw("\n")))}),format.raw("\n"))
    }
  }

  // Positional entry point with request and messages passed explicitly rather than implicitly. It
  // only forwards to apply, so both entry points render identical HTML for the same arguments.
  def render(list:List[ExportFile],sort:SortingHandler,filterForm:Form[AutomaticExportFileFilterForm],filter:ExportFileFilter,selectedTenant:Tenant,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sort,filterForm,filter,selectedTenant)(request,messages)

  // Curried function form of the same template: the five page values are applied first, then
  // request and messages, and the result comes from apply.
  def f:((List[ExportFile],SortingHandler,Form[AutomaticExportFileFilterForm],ExportFileFilter,Tenant) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sort,filterForm,filter,selectedTenant) => (request,messages) => apply(list,sort,filterForm,filter,selectedTenant)(request,messages)

  // Returns this template object itself, typed as its own singleton type.
  def ref: this.type = this

}
