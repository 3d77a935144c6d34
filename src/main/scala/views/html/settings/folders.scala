/*
 * Renders the send-folders settings page as HTML inside the shared main layout, with a folders
 * script that receives admin parameters from Folders.loadAdminJsParameters. The page has a
 * delete-confirmation modal whose form posts to Folders.delete with a CSRF field, and an action
 * menu with new, delete and files buttons plus a tenant selector. It also has a paging and sorting
 * table with one row per DirectoryScanner, and each row links to that folder's edit route. The
 * tenant column is shown or hidden by a flag worked out from the selected tenant and the logged-in
 * user.
 */
package views.html.settings

import controllers.{Folders, routes}
import controllers.util.SortingHandler
import models.payments.PaymentUtils
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo._
import views.Menu
import views.html._
import views.html.helper.CSRF
import play.i18n.Messages
import play.twirl.api.TwirlFeatureImports._
import play.core.j.PlayMagicForJava._
/**
 * Five-parameter template over the folder list, sorting state, selected tenant, request and
 * messages; apply, render and f all lead to the same HTML.
 */
object folders extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[java.util.List[DirectoryScanner],SortingHandler,Tenant,play.mvc.Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Because user is a def, each use of it calls User.getUser again, so the tenant flag, the tenant
   * menu and every table row look the user up again. If the request has no username attribute,
   * null is passed to User.getUser. Example for hideTenantColumn: with no tenant selected and a
   * user who manages two tenants, it is false and the column shows; with one manageable tenant, it
   * is true.
   */
  def apply(list: java.util.List[DirectoryScanner], sorting: SortingHandler, selectedTenant: Tenant)(implicit request: play.mvc.Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the raw markup and nested template results below into one HtmlFormat value.
    _display_ {
      {

// user logged in with the current request
def user = User.getUser(request.attrs.getOptional(play.mvc.Security.USERNAME).orElse(null));

// the tenant column is hidden when a tenant is selected or the user manages at most one tenant
def hideTenantColumn = selectedTenant != null || user.getManageableTenants.size <= 1;

    // The modal's title and question text are built with a count of 0. The delete button starts
    // with the disabled classes. The tenant selector gets each visible tenant's name paired with
    // its index_tenant route, plus an index_tenant route with a null id. The table is given the
    // current page number and size, the list size as its total, and the current sort column and
    // direction. Its rows are keyed by the folder id as a string. Columns 0 to 3 match between
    // header and rows, and column 3 carries the same hidden flag in both.
    Seq[Any](format.raw("""
"""),format.raw("""
"""),format.raw("""

"""),_display_(main(play.api.i18n.Messages("folders.title"), play.api.i18n.Messages("folders.lead"), Menu.SendFolders, "settings/send-folders") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("settings/folders.js", "folders_js")("params" -> Folders.loadAdminJsParameters(messages))),format.raw("""

    """),_display_(modal(play.api.i18n.Messages("folders.delete.title", 0), 'id -> "folders_delete_modal", 'titleId -> "folders_delete_modal_title") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="folders_delete_modal_text">"""),_display_(play.api.i18n.Messages("folders.delete.question", 0)),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(helper.form(routes.Folders.delete(), 'id -> "folders_delete_form") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField),format.raw("""
            """),_display_(submitbutton("delete_folder_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), '_class->"btn btn-danger", 'icon -> "fa fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbar('id->"folders_action_menu", 'class->"bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(
        "folders.new", "fa fa-plus", 'link -> routes.Folders.newFolder(false)
    )),format.raw("""
        """),_display_(navbarbutton(
        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "folders_delete_button", 'class -> "btn-danger disabled disabled-menu-item",
        'modal -> "folders_delete_modal"
    )),format.raw("""

        """),_display_(navbarbutton(
            "folders.files.title", "fa fa-external-link", 'link -> routes.Folders.listFiles()
        )),format.raw("""

    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(defining(user.getVisibleTenantsSorted.map(t => t.getName -> routes.Folders.index_tenant(t.getId))) { tenants => _display_(Seq[Any](format.raw("""
            """),_display_(tenantSelectButton(selectedTenant, routes.Folders.index_tenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(
        routes.Folders.indexPage(sorting.getPageNumber, sorting.getPageSize),
        list.size())(
        "folders_table",
        routes.Folders.indexSort(sorting.getSortingColumn(), sorting.isSortingAscending()),
        sorting)(
                0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank")),
                1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.orderType")),
                2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.directory")),
                3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(list.map { folder => _display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("folders_table", String.valueOf(folder.getId), routes.Folders.edit(folder.getId, false), sorting = sorting)(
                        0 -> Seq('_label -> bankiconandname(folder.getBank, user)),
                        1 -> Seq('_label -> PaymentUtils.getPaymentTypeDescription(folder.getBank, folder.getOrderOrFileType, true, messages)),
                        2 -> Seq('_label -> folder.getDirectory),
                        3 -> Seq('_label -> folder.getBank.getTenant.getName, '_hidden -> hideTenantColumn)
                )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Uncurried form taking request and messages as plain arguments, passed straight to apply.
  def render(list:java.util.List[DirectoryScanner],sorting:SortingHandler,selectedTenant:Tenant,request:play.mvc.Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,selectedTenant)(request,messages)

  // Curried function value with the same two parameter groups as apply, which it calls.
  def f:((java.util.List[DirectoryScanner],SortingHandler,Tenant) => (play.mvc.Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,selectedTenant) => (request,messages) => apply(list,sorting,selectedTenant)(request,messages)

  // Returns this same template object, typed as its singleton type.
  def ref: this.type = this

}
