/*
 * Renders the account settings overview page as HTML inside the shared main layout, with an action
 * menu, a tenant selector, a filter modal, an active-filter notice and a paged, sortable table of
 * accounts. The signed-in user is looked up from the request's username attribute. That user
 * decides whether the create and delete buttons appear, which tenants the selector offers and
 * whether the tenant column is hidden. The `render` and `f` members are alternate entry points
 * that delegate to `apply`.
 */
package views.html.settings

import controllers.util.SortingHandler
import controllers.{Accounts, routes}
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Account, AccountFilter, Tenant, User}
import models.AccountFilterForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.{Messages => JMessages}
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html._

/**
 * Implements the seven-parameter template interface: the five page arguments, followed by the
 * request and the Java `Messages` instance.
 */
object accounts extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[java.util.List[Account],SortingHandler,Form[AccountFilterForm],AccountFilter,Tenant,Request,JMessages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the page by concatenating raw markup and displayed values in order. `list` holds only
   * the rows of the current page, while `sorting` supplies the page number, page size, total count
   * and sort state. A `null` `selectedTenant` means no tenant is chosen.
   */
  def apply/*1.2*/(list: java.util.List[Account], sorting: SortingHandler, filterForm: Form[AccountFilterForm], filter: AccountFilter, selectedTenant: Tenant)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    import helper._

    // The field constructor for the filter modal, passed explicitly to `accountfiltermodal` rather
    // than picked up implicitly.
    def /*21.2*/implicitField/*21.15*/ = {{ Utils.getFormFieldConstructor(true) }};
    // Because this is a `def`, each reference repeats the `User.getUser` lookup. That includes the
    // references made through `hideTenantColumn` for each table row.
    def /*22.2*/user/*22.6*/ = {{ User.getUser(request.attrs().get(play.mvc.Security.USERNAME).asInstanceOf[String]) }};
    
    // Hides the tenant column when a tenant is selected or when the user manages one tenant or
    // none. For example, with no tenant selected and three manageable tenants, the result is false
    // and the column shows. With no tenant selected and one manageable tenant, it is hidden.
    // Because `||` short-circuits, a non-null `selectedTenant` skips the user lookup. The header
    // and every row both read this value, which keeps column 7 aligned.
    def /*24.2*/hideTenantColumn/*24.18*/ = {{ selectedTenant != null || user.getManageableTenants.size <= 1 }};

    // Lock icon whose hover title comes from the `accounts.isHTDAccountTooltip` message. It fills
    // column 6 of rows whose account reports `isHTDAccount`.
    def /*26.2*/htdToolTip/*26.12*/ = {{
        Html("""<span class="bl-button-icon fa fa-lock" title="""" + Messages("accounts.isHTDAccountTooltip") + """"></span>""")
    }};
  // Admins and tenant admins get a "new account" dropdown with one entry per `AccountType`, plus a
  // delete button; for example, `DOMESTIC` links to `create("DOMESTIC")` with a home icon. For
  // other users the else branch yields null, so nothing renders there. The filter modal submits to
  // `indexWithFilter(true)`, and the active-filter notice links to `indexWithFilter(false)`. Table
  // cells are keyed 0 to 9 in the same non-numeric order as the headers, so keys must stay matched
  // between the headers and the rows. HTD row ids get an `_x` suffix, so id 42 becomes `42_x`. A
  // null folder shows as empty.
  _display_(Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accounts"), Messages("accounts.lead"), Menu.Accounts, "settings/accounts/overview")/*31.144*/ {_display_(Seq(format.raw("""

    """),_display_(javascript("settings/accounts.js", "accounts_js")("params" -> Accounts.loadJsParameters(messages, user))),format.raw("""

    """),_display_(form(action=routes.Accounts.deleteQuestion(), 'id->"delete_prepare_form")/*35.96*/ {CSRF.formField}),format.raw("""


    """),_display_(navbar('id->"accounts_action_menu", 'class -> "bl-action-menu")/*37.82*/ {_display_(Seq(format.raw("""
        """),_display_(if (user.isAdminOrTenantAdmin) /*38.42*/ {_display_(Seq(format.raw("""
            """),_display_(defining(Accounts.AccountType.values().map { t => Seq(
                'link -> routes.Accounts.create(t.name),
                '_label -> ("accounts.create." + t.name.toLowerCase),
                'icon -> (if(Accounts.AccountType.DOMESTIC.equals(t)) "fa fa-home" else "fa fa-globe")
            )}) { types =>_display_(Seq(format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.newAccount"), "fa fa-plus", 'dropdownItems -> types)),format.raw("""
            """)))}),format.raw("""

            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", 'id -> "accounts_delete", 'class -> "btn-danger")),format.raw("""
        """)))}/*42.30*/else/*42.34*/{null}),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.accounts.title"), "fa fa-filter",'id -> "filter_button", 'modal -> "filter_modal")),format.raw("""
    """)))} {_display_(Seq(format.raw("""
        """),_display_(defining(user.getVisibleTenantsSorted.map { t => t.getName -> routes.Accounts.index_tenant(t.getId) }) { tenants =>_display_(Seq(format.raw("""
            """),_display_(tenantSelectButton(selectedTenant, routes.Accounts.index_tenant(null), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""


    """),format.raw("""
    """),_display_(accountfiltermodal(routes.Accounts.indexWithFilter(true),"filter_modal", BankingApiMessages.getString(messages.lang.locale, "Filter.accounts.title"),user,filterForm)(request,messages,implicitField)),format.raw("""

    """),_display_(if(filter.isAccountActive) /*66.26*/{_display_(Seq(format.raw("""
        """),_display_(activefilter(Accounts.getFilterDescription(filter, messages), routes.Accounts.indexWithFilter(false))),format.raw("""
    """)))} else {null}),format.raw("""
    """),format.raw("""<div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.Accounts.indexWithPage(sorting.getPageNumber, sorting.getPageSize), list.size(), '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("cm.pagingSuffix", sorting.getTotalCount))("accountsTable", routes.Accounts.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting, user.isAdminOrTenantAdmin)(
            6 -> Seq('_noSort -> true),
            0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank")),
            1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.name")),
            8 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountOwner"), 'class -> "d-none d-lg-table-cell"),
            2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.description"), 'class -> "d-none d-lg-table-cell"),
            3 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumberIban"), 'class -> "d-none d-sm-table-cell"),
            4 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bankCodeBic"), 'class -> "d-none d-md-table-cell"),
            5 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.currency"), 'class -> "d-none d-md-table-cell"),
            9 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountGroup")),
            7 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
           )/*76.25*/ {_display_(Seq(format.raw("""
        """),_display_(for(a <- list) yield /*77.30*/{_display_(Seq(format.raw("""
            """),_display_(sortingtablerow("accountsTable", if(a.isHTDAccount) (a.getId + "_x") else a.getId, routes.Accounts.view(a.getId, Accounts.EditContext.ACCOUNT_LIST.name()), user.isAdminOrTenantAdmin, sorting = sorting)(
                6 -> Seq('_label -> (if(a.isHTDAccount) htdToolTip else "")),
                0 -> Seq('_label -> bankiconandname(a.getBank)),
                1 -> Seq('_label -> a.getName),
                8 -> Seq('_label -> a.getAccountHolder, 'class -> "d-none d-lg-table-cell"),
                2 -> Seq('_label -> a.getDescription, 'class -> "d-none d-lg-table-cell"),
                3 -> Seq('_label -> Accounts.getAccountNumber(a), 'class -> "d-none d-sm-table-cell"),
                4 -> Seq('_label -> Accounts.getBankCode(a), 'class -> "d-none d-md-table-cell"),
                5 -> Seq('_label -> a.getCurrency, 'class -> "d-none d-md-table-cell"),
                9 -> Seq('_label -> (if(a.getFolder != null) a.getFolder.getName else "")),
                7 -> Seq('_label -> a.getBank.getTenant.getName, '_hidden -> hideTenantColumn))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
""")))
  }

  /**
   * Takes all seven arguments in one list and passes the request and messages to `apply`
   * explicitly.
   */
  def render(list:java.util.List[Account],sorting:SortingHandler,filterForm:Form[AccountFilterForm],filter:AccountFilter,selectedTenant:Tenant,request:Request,messages:JMessages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  /**
   * Curried function value that yields the same HTML as `apply` for the same arguments.
   */
  def f:((java.util.List[Account],SortingHandler,Form[AccountFilterForm],AccountFilter,Tenant) => (Request,JMessages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,filterForm,filter,selectedTenant) => (request,messages) => apply(list,sorting,filterForm,filter,selectedTenant)(request,messages)

  /**
   * Returns this singleton template object itself.
   */
  def ref: this.type = this

}
