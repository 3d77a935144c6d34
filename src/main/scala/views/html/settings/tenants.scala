/*
 * Builds the tenant list page as HTML. apply defines helpers that check the logged-in user's
 * rights and the branding, then gives main the page body: a script with its parameters, the
 * create, import and delete dialogs, an action bar with the two export forms, a filter form and
 * the paging and sorting table of the current page's tenants. canCreateTenants gates the dialogs,
 * the buttons that open them and row selection in the table, while withBank and the branding's
 * showTenantMaxUserCount hide columns. The delete dialog and both exports carry tenant ids in a
 * hidden field named text. render and f forward to apply.
 */
package views.html.settings

import controllers.branding.Branding
import controllers.util.SortingHandler
import controllers.{Tenants, routes}
import de.businesslogics.banking.api.{BankingApiMessages, DatabasePreferenceStore}
import de.businesslogics.banking.database.vo.{Preference, Tenant, User}
import de.businesslogics.banking.preferences.PreferenceConstants
import models.{SimpleTextForm, TenantExcelImportForm, TenantForm}
import models.PasswordForm.PasswordFieldType
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import views.{Menu, Utils}
import views.html._
import views.html.forms.{password, text}
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The list of tenants with paging, sorting and a text filter, the dialogs to create a tenant and
 * to import tenants from a spreadsheet, and the CSV exports. The nine type parameters are the
 * seven page arguments followed by the request and the Java Messages.
 */
object tenants extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[java.util.List[Tenant],SortingHandler,Form[TenantForm],Form[TenantExcelImportForm],Form[SimpleTextForm],String,Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param list the tenants of the current page
   * @param sorting the sorting of the table
   * @param addTenantForm the form of the new-tenant dialog, with errors when it is shown again
   * @param importTenantForm the form of the import dialog
   * @param filterForm the filter text ("text")
   * @param filterText the text of the active filter, or null without one
   * @param openNewTenant the new-tenant dialog opens with the page
   */
  def apply/*1.2*/(list: java.util.List[Tenant], sorting: SortingHandler, addTenantForm: Form[TenantForm], importTenantForm: Form[TenantExcelImportForm],
                    filterForm: Form[SimpleTextForm], filterText: String, openNewTenant: Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // The dialog layout is the implicit one here, so the import dialog's password field, the
        // only field helper called directly on this page, is laid out for a dialog.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // Fetched again on every call from the username in the request attributes;
        // canCreateTenants, also a def, calls it each time, including once for every table row.
        def user: User = User.getUser(request.attrs.get(Security.USERNAME))

        // GeneralMessages.* texts come from this bundle in the request's locale; other keys use
        // Play's Messages.
        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // Creating, importing and deleting tenants needs an admin with the tenant creation right,
        // as Tenants.newTenant, importCustomer and deleteTenant check.
        def canCreateTenants: Boolean = user.isAdmin && new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user).getBoolean(PreferenceConstants.ALLOW_TENANT_CREATION)

        // Both the creation right and an Excel importer from the branding are needed; with either
        // missing, the import dialog and its button are left out together.
        def canImport: Boolean = canCreateTenants && Branding.getBranding.getTenantFromExcel != null

        // True shows the customer ID and active fetch plan columns in header and rows; false hides
        // both and leaves their cells empty.
        def withBank: Boolean = Branding.getBranding.doTenantsWithBank

        // Customer ID of the bank that TenantForm.getBankForTenant finds for the tenant; only
        // called when withBank is true.
        def customerId(t: Tenant): String = {
          val bank = TenantForm.getBankForTenant(t)
          // A tenant without a bank gets an empty cell.
          if (bank != null) bank.getCustomerId else ""
        }

        // A null user count stands for no limit: 10 shows "10", null shows the unlimited text from
        // GeneralMessages.
        def maxUserCount(t: Tenant): String = if (t.getUserCount != null) t.getUserCount.toString else msg("GeneralMessages.unlimited")

        // The exports take the selected tenants from "text"; without a selection they export all
        // tenants the operator manages.
        def exportForm(action: play.api.mvc.Call, id: String, label: String, icon: String): Html = {
          // The hidden field's id is the form id plus "_ids" and the button's plus "_button", e.g.
          // export_customer_form_ids; the field is rendered empty, so a submit with nothing
          // written into it sends no selection and, as noted above, exports all. d-inline keeps
          // each form inline in the action bar.
          form(action, 'id -> id, 'class -> "d-inline") {_display_(Seq[Any](format.raw("""
            """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
            <input type="hidden" name="text" id=""""),_display_(id),format.raw("""_ids" value="">
            <button type="submit" class="btn btn-secondary" id=""""),_display_(id),format.raw("""_button">
                <span class="fa """),_display_(icon),format.raw(""" bl-button-icon"></span>"""),_display_(label),format.raw("""
            </button>
        """)))}
        }

        // The page body. The script gets the parameters from
        // Tenants.loadJsParameters(openNewTenant). The create dialog gets null as tenant id. The
        // import form is multipart because it uploads the spreadsheet file. The filter posts to
        // filter(true); the reset link to filter(false) and the active-filter notice only appear
        // when filterText is not null, while the input is prefilled from filterForm's "text" or
        // left empty. Table numbers are sort keys, not positions; keys 2 and 4 are unsortable.
        // Each row links to editTenant and is selectable only with the creation right.
        Seq[Any](format.raw("""
"""),_display_(main(Messages("tenants.title"), Messages("tenants.lead"), Menu.Tenants, "settings/tenant-users") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("settings/tenants.js", "tenants_js")("params" -> Tenants.loadJsParameters(openNewTenant))),format.raw("""

    """),_display_(if (canCreateTenants) tenantdetailsmodal(addTenantForm, null, openNewTenant) else null),format.raw("""

    """),_display_(if (canImport) {_display_(form(routes.Tenants.importCustomer(), 'id -> "import_tenant_form", 'enctype -> "multipart/form-data") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        """),_display_(modal("tenants.import.title", 'id -> "import_tenant_modal", 'infoText -> Messages("tenants.import.lead")) {_display_(Seq[Any](format.raw("""
            <div class="mb-3">
                <label for="importTenant" class="form-label fw-bold">"""),_display_(Messages("tenants.import.file")),format.raw("""</label>
                <input type="file" class="form-control" id="importTenant" name="importTenant" accept=".xls,.xlsx" required>
            </div>
            """),_display_(password(importTenantForm("importPassword"), PasswordFieldType.EXTERNAL, 'id -> "importPassword", '_label -> Messages("tenants.import.password"))),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("import_tenant_submit", Messages("tenants.import"), 'icon -> "fa-file-import")),format.raw("""
            <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))})} else null),format.raw("""

    """),_display_(if (canCreateTenants) {_display_(form(routes.Tenants.deleteTenant(), 'id -> "delete_tenant_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        <input type="hidden" name="text" id="delete_tenant_form_ids" value="">
        """),_display_(modal("tenants.delete.title", 'id -> "delete_tenant_modal") {_display_(Seq[Any](format.raw("""
            <p>"""),_display_(Messages("tenants.delete.info")),format.raw("""</p>
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("delete_tenant_submit", msg("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))})} else null),format.raw("""

    """),_display_(navbar('id -> "tenants_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if (canCreateTenants) {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(Messages("tenants.new"), "fa fa-plus", 'id -> "new_tenant_button", 'modal -> "add_tenant_modal")),format.raw("""
        """),_display_(if (canImport) navbarbutton(Messages("tenants.import"), "fa fa-file-import", 'id -> "import_tenant_button", 'modal -> "import_tenant_modal") else null),format.raw("""
        """),_display_(navbarbutton(msg("GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_tenant_button", 'modal -> "delete_tenant_modal", 'class -> "btn-danger bl-selection-action")),format.raw("""
        """)))} else null),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(exportForm(routes.Tenants.exportCustomer(), "export_customer_form", Messages("tenants.exportCustomer"), "fa-file-csv")),format.raw("""
        """),_display_(exportForm(routes.Tenants.exportUser(), "export_user_form", Messages("tenants.exportUser"), "fa-file-csv")),format.raw("""
    """)))}),format.raw("""

    """),_display_(form(routes.Tenants.filter(true), 'id -> "tenants_filter_form", 'class -> "mb-3") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        <div class="input-group">
            <input type="search" class="form-control" name="text" id="tenants_filter_text" value=""""),_display_(filterForm("text").value.orElse("")),format.raw("""" placeholder=""""),_display_(Messages("tenants.filter.placeholder")),format.raw("""">
            <button type="submit" class="btn btn-secondary" id="tenants_filter_submit"><span class="fa fa-filter"></span></button>
            """),_display_(if (filterText != null) {_display_(Seq[Any](format.raw("""
            <a href=""""),_display_(routes.Tenants.filter(false)),format.raw("""" class="btn btn-secondary" id="tenants_filter_reset" role="button" title=""""),_display_(msg("GeneralMessages.reset")),format.raw(""""><span class="fa fa-xmark"></span></a>
            """)))} else null),format.raw("""
        </div>
    """)))}),format.raw("""
    """),_display_(if (filterText != null) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-info" role="alert" id="active_filter_info">"""),_display_(Messages("tenants.filter.active", filterText)),format.raw("""</div>
    """)))} else null),format.raw("""

    <div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.Tenants.indexPageSize(sorting.getPageNumber, sorting.getPageSize), list.size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> Messages("general.pagingSuffix", sorting.getTotalCount))("tenants_table", routes.Tenants.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting, canCreateTenants)(
        0 -> Seq('_label -> msg("GeneralMessages.name")),
        3 -> Seq('_label -> msg("GeneralMessages.customerID"), '_hidden -> !withBank),
        2 -> Seq('_label -> "tenants.userCount", '_noSort -> true),
        1 -> Seq('_label -> "tenants.maxUserCount", '_hidden -> !Branding.getBranding.showTenantMaxUserCount),
        4 -> Seq('_label -> "tenants.activeFetchPlans", '_noSort -> true, '_hidden -> !withBank)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (t <- list) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("tenants_table", t.getId, routes.Tenants.editTenant(t.getId), canCreateTenants, sorting = sorting)(
                0 -> Seq('_label -> t.getName),
                3 -> Seq('_label -> (if (withBank) customerId(t) else ""), '_hidden -> !withBank),
                2 -> Seq('_label -> User.getNonLocalUserCountForTenant(t, true).toString),
                1 -> Seq('_label -> maxUserCount(t), '_hidden -> !Branding.getBranding.showTenantMaxUserCount),
                4 -> Seq('_label -> (if (withBank) Tenants.getNumberOfFetchingPlans(t).toString else ""), '_hidden -> !withBank)
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Takes request and messages as plain arguments so Java callers can render the page.
   */
  def render(list:java.util.List[Tenant],sorting:SortingHandler,addTenantForm:Form[TenantForm],importTenantForm:Form[TenantExcelImportForm],filterForm:Form[SimpleTextForm],filterText:String,openNewTenant:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,addTenantForm,importTenantForm,filterForm,filterText,openNewTenant)(request,messages)

  /**
   * The seven page arguments, then the request and messages, as a curried function that calls
   * apply.
   */
  def f:((java.util.List[Tenant],SortingHandler,Form[TenantForm],Form[TenantExcelImportForm],Form[SimpleTextForm],String,Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,addTenantForm,importTenantForm,filterForm,filterText,openNewTenant) => (request,messages) => apply(list,sorting,addTenantForm,importTenantForm,filterForm,filterText,openNewTenant)(request,messages)

  /**
   * The template object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
