/*
 * Renders the cash-management account overview page as HTML from the account, folder, sorting and
 * form data passed in. apply first defines request-scoped helpers: the current user, preference
 * lookups, column visibility rules and CSS class builders. Inside the main layout it then emits,
 * in order, scripts, two hidden action forms, an optional scheduler hint, the action bar, folder
 * dialogs, the filter, print, run-exports, export and delete dialogs, an active-filter banner, and
 * a paged, sortable accounts table. When the branding asks for performance logs, start and finish
 * log lines tagged with one request id frame each section.
 */
package views.html.cm

import controllers.util.SortingHandler
import java.lang._

import controllers.Accounts.EditContext
import controllers.branding.Branding
import controllers.routes
import controllers.util.BLLoggerPlay
import controllers.{CmAccountOverview, Conversions}
import de.businesslogics.banking.api.DatabasePreferenceStore
import de.businesslogics.banking.api.PreferenceUtil
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{Account, CmFolder, Preference, User}
import de.businesslogics.banking.mt940.api.{BalanceSumHandler, CMAccount}
import de.businesslogics.banking.preferences.PreferenceConstants
import de.businesslogics.banking.preferences.CmPreferenceConstants
import models.cm.CmExportForm
import models.{CmDateRangeForm, CmFolderNameForm, CmFolderIdForm, DeleteForm, SimpleTextForm}
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.cm.CMAccountWithBalances
import views.html._
import views.html.forms.{datepickerfield, hidden, radiogroup, select, text}
import views.html.helper.{FieldConstructor, form, input}

/**
 * Singleton Twirl HTML template with twenty inputs: the eighteen page parameters, then the request
 * and the messages. apply, render and f all lead to the same rendering. A parameter added to one
 * signature therefore has to be added in the same position to all three and to the Template20 type
 * arguments.
 */
object cmOverview extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template20[java.util.List[CMAccountWithBalances],java.util.Set[CMAccountWithBalances],java.util.List[CmFolder],SortingHandler,CmFolder,BalanceSumHandler,Boolean,Boolean,Boolean,Form[CmDateRangeForm],Form[CmFolderNameForm],Form[CmFolderNameForm],Form[CmFolderIdForm],Form[CmFolderNameForm],Form[SimpleTextForm],String,Form[CmExportForm],Form[DeleteForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
  * @param displayedAccounts all accounts that should appear in the table
  * @param accountsWithUnreadData accounts which have unread data
  * @param cmFolders all folders which are available for this user
  * @param sorting current sorting table handler
  * @param folder folder which is currently viewed, may be null
  * @param userHasMultipleTenants true, if the user can see more than one tenant
  * @param userHasAnyAutomaticExports true if the user has any automatic exports configured
  */
  def apply(displayedAccounts:java.util.List[CMAccountWithBalances],accountsWithUnreadData:java.util.Set[CMAccountWithBalances],cmFolders:java.util.List[CmFolder],sorting:SortingHandler,folder:CmFolder,balanceSumHandler:BalanceSumHandler,userHasMultipleTenants:Boolean,userHasAnyAutomaticExports:Boolean,userHasAnySchedulers:Boolean,dateRangeForm:Form[CmDateRangeForm],newFolderForm:Form[CmFolderNameForm],renameFolderForm:Form[CmFolderNameForm],moveToFolderForm:Form[CmFolderIdForm],deleteFolderForm:Form[CmFolderNameForm],filterForm:Form[SimpleTextForm],filter:String,exportForm:Form[CmExportForm],deleteForm:Form[DeleteForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {
    // Everything in this block runs on every call. The local defs below are methods, not stored
    // values, so each mention repeats its work: every use of user calls User.getUser again, and
    // every use of allowDeleteStatements builds a fresh preference store. The result is one
    // sequence whose pieces are written out in order. Branches ending in else null add nothing to
    // the page, which is how the log lines, the scheduler hint, the delete dialog and the
    // active-filter banner drop out when their condition is false.
    _display_ {
      {
/**
 * Implicit field constructor picked up by the form helpers used below (text, select, radiogroup,
 * input). The datepickerfield calls receive it explicitly in their second argument list, together
 * with messages and request.
 */
implicit def implicitFieldConstructor: FieldConstructor = Utils.getFormFieldConstructor(true)
/**
 * Resolves the logged-in user from the username stored on the request under Security.USERNAME. It
 * feeds the settings checks, the folder and tenant column rules, the minimal tenant UI switch,
 * both preference stores and the export converter options. Because it is a def, the lookup runs
 * again for each of these uses.
 */
def user = User.getUser(request.attrs().get(Security.USERNAME))
/**
 * True when PreferenceUtil lets this user change settings. Combined with the branding's
 * showSettingsMenuPref, it gates the settings buttons. Inside that gate, doAllowBanksAndAccounts
 * adds the properties button, whose link template points at Accounts.view in the CM edit context.
 * A non-minimal tenant UI adds the preferences and fetch-schedule buttons.
 */
def allowSettings = PreferenceUtil.doAllowSettings(user)
/**
 * Branding switch for timing logs. When true, each page section (scripts, forms, action bar,
 * filter, print, automatic exports, export, delete, table) is framed by a pair of
 * BLLoggerPlay.info calls reading start and finished, both tagged with requestId. The log then
 * shows where the rendering time of this page goes. When false, none of these calls run.
 */
def extraLogs = Utils.getBranding.writePerformanceLogsForCmOverview()
/**
 * Tag written as [Request n]: into each performance log line, so the start and finish lines of one
 * rendering can be matched in a log shared by concurrent requests. n is the decimal string of the
 * request object's hash code.
 */
def requestId = String.valueOf(request.hashCode())
/**
 * Hides the folder column (header and cell key 14) when the user has no folders at all, or when
 * any non-null folder argument was passed. Unlike hideTenantColumn below, no exception is made for
 * CmFolder.NULL_FOLDER. Example: a user with folders who views without a folder argument sees the
 * column; the same user viewing one folder does not.
 */
def hideFolderColumn = !CmFolder.hasFolders(user) || folder != null
/**
 * Text for the statement date column (key 4): the closing date of the account's newest statement,
 * formatted by the date helper. An account with no newest statement gets an empty cell instead of
 * a null dereference. getNewestStatement is called twice, once for the check and once for the
 * value.
 */
def closingDate(account: CMAccount) = if (account.getNewestStatement != null) date(account.getNewestStatement.getClosingDate) else ""
/**
 * Preference store for the banking application scope of the current user. A new
 * DatabasePreferenceStore is built on every reference. Only allowDeleteStatements reads from it.
 */
def bankingPreferences = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
/**
 * Preference store for the CM application scope of the current user. It is read only by
 * highlightNewBookings and, like the banking store, is constructed anew on every reference.
 */
def cmPreferences = new DatabasePreferenceStore(Preference.ApplicationId.CM, user)
/**
 * Banking preference that drives two places: the hidden flag of the delete entry in the full
 * action menu, and whether the delete dialog with its POST form to CmAccountOverview.delete is
 * rendered at all. The menu entry and the dialog it opens are therefore tied to the same setting.
 * The minimal tenant UI menu has no delete entry either way.
 */
def allowDeleteStatements = bankingPreferences.getBoolean(PreferenceConstants.ALLOW_DELETE_STATMENTS)
/**
 * Highlighting of new bookings is on unless the CM preference HIGHLIGHT_NEW_STATEMENTS is exactly
 * the string NONE. Writing the comparison as "NONE".equals(...) means a null preference value
 * yields true rather than an exception. When highlighting is off, the mark-as-read entries and the
 * sort-by-new-data button are hidden, and newClass adds no highlight class.
 */
def highlightNewBookings = !"NONE".equals(cmPreferences.getString(CmPreferenceConstants.HIGHLIGHT_NEW_STATEMENTS))
/**
 * Membership test against accountsWithUnreadData. The table loop passes each element of
 * displayedAccounts, so the answer depends on how those objects compare for equality with the
 * set's elements. An empty set leaves every row unhighlighted.
 */
def accountHasNewStatements(account: CMAccount) = accountsWithUnreadData.contains(account)
/**
 * Tooltip for the run-exports item in the full action menu. It is empty when
 * userHasAnyAutomaticExports is true, and otherwise the localized cm.runexports.noexports text.
 * The minimal tenant UI menu has no run-exports item and does not use this value.
 */
def noAutomaticExportsTooltip = if (userHasAnyAutomaticExports) "" else Messages("cm.runexports.noexports")(messages)
def activeClass(active: Boolean) = if (active) "class=active" else ""
/**
 * Extra CSS class for the cells of an account with unread data, with a leading space so it can be
 * appended to an existing class list. Example: highlighting on and a new account give "text-right
 * " + amount colour + " bl-table-cell-new". Highlighting off or no unread data give an empty
 * string, so the class list stays unchanged. Keys 0 to 13, 16 and 17 receive it; the folder and
 * tenant cells do not.
 */
def newClass(isNew: Boolean) = if (highlightNewBookings && isNew) " bl-table-cell-new" else ""
// hidden inside a real folder, otherwise only shown for users with more than one tenant
def hideTenantColumn = (folder != null && folder != CmFolder.NULL_FOLDER) || !(user.getManageableTenants.size() > 1)
// The action bar takes two argument lists. The first holds the action buttons; here
// useMinimalTenantUI replaces the full more dropdown with an export button and a mark-as-read
// entry. The second holds the sort buttons, marked active when sorting.getSortingColumn equals
// their code, and the folder selector. The fetch-schedule hint shows only when no accounts are
// displayed and the user has no schedulers. In the table, every header key needs a matching row
// key. Keys 16 and 17 are unsortable EUR-converted columns, and keys 14 and 15 follow the folder
// and tenant hiding rules.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountOverview"), Messages("cm.list.lead")(messages), Menu.CmAccountoverview, "statements/account-overview") {_display_(Seq[Any](format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading javascript ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(javascript("datepicker.js")()),format.raw("""
    """),_display_(javascript("cm/cmoverview.js", "cmoverview_js")("params" -> CmAccountOverview.loadJsParameters(newFolderForm, renameFolderForm, moveToFolderForm, exportForm, messages))),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading javascript ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading forms ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),format.raw("""
    """),_display_(form(routes.CmAccountOverview.exportOverview(), 'id -> "exportoverview_form")(helper.CSRF.formField(request.asScala))),format.raw("""
    """),_display_(form(routes.CmAccountOverview.markStatementsAsRead(), 'id -> "markasread_form")(helper.CSRF.formField(request.asScala))),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading forms ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(displayedAccounts.isEmpty && !userHasAnySchedulers) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div id="fetchScheduleHint" class="alert alert-info">
        """),_display_(Html(Messages("cm.overview.hintCreateFetchSchedules",routes.FetchSchedule.createMissingSchedulesPage("", null))(messages))),format.raw("""
        """),format.raw("""</div>
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start populating action bar ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(navbar('id -> "accountlist_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), "fa fa-print", 'modal -> "print_modal", 'id -> "actions_menu_print", 'class -> "btn-secondary disabled disabled-menu-item")),format.raw("""

        """),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.accounts.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw("""

        """),_display_(if(Branding.getBranding.showSettingsMenuPref() && allowSettings) {_display_(Seq[Any](format.raw("""
            """),_display_(if(PreferenceUtil.doAllowBanksAndAccounts( user )) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.properties"), "fa fa-sliders", 'id -> "actions_menu_properties", 'class -> "btn-secondary disabled disabled-menu-item", 'link -> "", 'data -> List("linktemplate" -> routes.Accounts.view(999,EditContext.CM.name())))),format.raw("""
            """)))} else {null} ),format.raw("""

            """),_display_(if(!Branding.getBranding.useMinimalTenantUI(user)) {_display_(Seq[Any](format.raw("""
                """),_display_(navbarbutton("preferences", "fa fa-wrench", 'link -> routes.Preferences.showPreferencesCmTab())),format.raw("""

                """),_display_(navbarbutton("fetchschedule.title", "fa fa-tasks", 'id -> "actions_menu_schedules", 'link -> routes.FetchSchedule.index())),format.raw("""
            """)))} else {null} ),format.raw("""
        """)))} else {null} ),format.raw("""

        """),_display_(if(Branding.getBranding.useMinimalTenantUI(user)) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("cm.export.title", "fa fa-save", 'id -> "actions_menu_export_link", 'modal -> "export_modal", 'class -> "btn-secondary disabled disabled-menu-item")),format.raw("""
            """),_display_(navbarbutton("general.more", "fa fa-ellipsis",
                'dropdownItems -> Array(
                    Seq(
                        '_label -> "cm.markasread",
                        'icon -> "fa fa-square-check",
                        'id -> "actions_menu_markasread",
                        'linkId -> "actions_menu_markasread_link",
                        'hidden -> !highlightNewBookings
                    )
                )
            )),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("general.more", "fa fa-ellipsis",
                'dropdownItems -> Array(
                    Seq(
                        '_label -> "cm.import.title",
                        'icon -> "fa fa-file-import",
                        'id -> "actions_import_statement",
                        'linkId -> "actions_import_statement_link",
                        'link -> routes.CmAccountOverview.importStatementsForm()
                    ),
                    Seq(
                        '_label -> "cm.export.title",
                        'icon -> "fa fa-save",
                        'modal -> "export_modal", 'id -> "actions_menu_export", 'linkId -> "actions_menu_export_link", 'class -> "disabled disabled-menu-item"
                    ),
                    Seq(
                        '_label -> "cm.deleteStatements",
                        'icon -> "fa fa-remove",
                        'id -> "actions_menu_delete",
                        'linkId -> "actions_menu_delete_link",
                        'modal -> "delete_modal",
                        'class -> "btn-danger disabled disabled-menu-item",
                        'hidden -> !allowDeleteStatements // show only if allowed
                    ),
                    Seq('divider  -> true),
                    Seq(
                        '_label -> "cm.markasread",
                        'icon -> "fa fa-square-check",
                        'id -> "actions_menu_markasread",
                        'linkId -> "actions_menu_markasread_link",
                        'hidden -> !highlightNewBookings
                    ),
                    Seq(
                        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.runExports"),
                        'icon -> "fa fa-external-link",
                        'id -> "actions_menu_runexports",
                        'linkId -> "actions_menu_runexports_link",
                        'modal -> "runexports_modal",
                        'class -> "disabled disabled-menu-item",
                        'tooltip -> noAutomaticExportsTooltip
                    ),
                    Seq(
                        '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview"),
                        'icon -> "fa fa-file-export",
                        'id -> "actions_menu_export_overview",
                        'linkId -> "actions_menu_export_overview_link"
                    )
                )
            )),format.raw("""
        """)))}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton("cm.sortByNewData", "fa fa-sort-amount-asc",
            'link -> routes.CmAccountOverview.index_sort(98),
            'hidden -> !highlightNewBookings,
            'class -> (if (sorting.getSortingColumn == 98) "btn-secondary active" else null)
        )),format.raw("""
        """),_display_(navbarbutton("cm.sortByBank", "fa fa-sort-amount-asc",
            'link -> routes.CmAccountOverview.index_sort(99),
            'class -> (if (sorting.getSortingColumn == 99) "btn-secondary active" else null)
        )),format.raw("""
        """),_display_(cmgroupselection(folder)),format.raw("""
    """)))}),format.raw("""

    """),_display_(cmgroupmodals(newFolderForm, renameFolderForm, moveToFolderForm, deleteFolderForm, folder)),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished populating action bar ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading filter dialog ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),format.raw("""
    """),_display_(form(routes.CmAccountOverview.index_filter(true)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "Filter.accounts.title"), 'id -> "filter_modal") {_display_(Seq[Any](format.raw("""
            """),format.raw("""<p>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accounts.filterDescription")),format.raw("""</p>
            """),_display_(globalErrors(filterForm.globalErrors)),format.raw("""
            """),_display_(text(filterForm("text"), 'maxlength -> 255, '_label -> Messages("general.filter")(messages))),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("cm_filter_submit", Messages("general.submit")(messages), 'icon -> "fa-filter")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">
            """),_display_(Messages("general.abort")(messages)),format.raw("""
            """),format.raw("""</button>
            <button type="button" class="btn btn-secondary" id="filter_reset_button">
            """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading filter dialog ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading print form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(form(routes.CmAccountOverview.print(), 'id -> "print-form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(modal("cm.print.title", 'id -> "print_modal") {_display_(Seq[Any](format.raw("""
            """),_display_(Messages("cm.print.question")(messages)),format.raw("""
            """),_display_(radiogroup(dateRangeForm("printradio"), List("all"->"cm.print.all", "timerange"->de.businesslogics.banking.Messages.getString(messages.lang.locale, "PeriodSelectionDialog.from")), '_label -> "")),format.raw("""
            """),_display_(input(dateRangeForm("fromDate"), '_label -> "") { (id, name, value, htmlArgs) => _display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="input-group" id="daterange-printDaterange">
                    """),_display_(datepickerfield(dateRangeForm("fromDate", messages.lang), null, null, true)(implicitFieldConstructor,messages, request)),format.raw("""
                """),format.raw("""<span class="input-group-text">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.to")),format.raw("""</span>
                    """),_display_(datepickerfield(dateRangeForm("toDate", messages.lang), null, null, true)(implicitFieldConstructor,messages, request)),format.raw("""
                """),format.raw("""</div>
            """)))}),format.raw("""
            """),_display_(hidden( dateRangeForm("accountIds") )),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("print_modal_yes", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"), 'icon -> "fa-print")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")(messages)),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading print form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading automatic exports form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(form(routes.CmAccountOverview.runExports(), 'id -> "runexports-form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.runExports"), 'id -> "runexports_modal") {_display_(Seq[Any](format.raw("""
            """),_display_(Messages("cm.runexports.question")(messages)),format.raw("""
            """),_display_(radiogroup(dateRangeForm("runexportsradio"), List("all"->"cm.print.all", "timerange"->de.businesslogics.banking.Messages.getString(messages.lang.locale, "PeriodSelectionDialog.from")), 'checked -> "timerange", '_label -> "")),format.raw("""
            """),_display_(input(dateRangeForm("fromDate"), '_label -> "") { (id, name, value, htmlArgs) => _display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="input-group" id="daterange-runexportsDaterange">
                    """),_display_(datepickerfield(dateRangeForm("fromDate", messages.lang), null, null, true)(implicitFieldConstructor,messages, request)),format.raw("""
                """),format.raw("""<span class="input-group-text">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.to")),format.raw("""</span>
                    """),_display_(datepickerfield(dateRangeForm("toDate", messages.lang), null, null, true)(implicitFieldConstructor,messages, request)),format.raw("""
                """),format.raw("""</div>
            """)))}),format.raw("""
            """),_display_(hidden( dateRangeForm("accountIds") )),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("runexports-submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.runExports"), 'icon -> "fa-external-link")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")(messages)),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading automatic exports form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading export form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(form(routes.CmAccountOverview.exportAccounts(), 'id -> "export-form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), 'id -> "export_modal") {_display_(Seq[Any](format.raw("""
            """),_display_(globalErrors(exportForm.globalErrors)),format.raw("""
            """),_display_(Messages("cm.runexports.question")(messages)),format.raw("""
            """),_display_(radiogroup(exportForm("exportradio"), List("all"->"cm.print.all", "timerange"->de.businesslogics.banking.Messages.getString(messages.lang.locale, "PeriodSelectionDialog.from")), 'checked -> "timerange", '_label -> "")),format.raw("""
            """),_display_(input(exportForm("fromDate"), '_label -> "") { (id, name, value, htmlArgs) => _display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="input-group" id="daterange-exportDaterange">
                    """),_display_(datepickerfield(exportForm("fromDate", messages.lang), null, null, true)(implicitFieldConstructor,messages, request)),format.raw("""
                """),format.raw("""<span class="input-group-text">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.to")),format.raw("""</span>
                    """),_display_(datepickerfield(exportForm("toDate", messages.lang), null, null, true)(implicitFieldConstructor,messages, request)),format.raw("""
                """),format.raw("""</div>
            """)))}),format.raw("""
            """),_display_(select(exportForm("exportConverter"), Conversions.conversionOptions(messages, user, true, true), '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.conversion"))),format.raw("""
            """),_display_(hidden( exportForm("exportIds") )),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("cm_runexports_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), 'icon -> "fa-download")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")(messages)),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading export form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start loading delete statements form ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(allowDeleteStatements) {_display_(Seq[Any](format.raw("""
        """),_display_(form(routes.CmAccountOverview.delete(), 'id -> "delete_form") {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""
            """),_display_(modal("cm.reallydelete.title", 'id -> "delete_modal") {_display_(Seq[Any](format.raw("""
                """),format.raw("""<p id="delete_prepare_question" data-messagesingular=""""),_display_(Messages("cm.reallydelete", 1)(messages)),format.raw(""""
                data-messageplural=""""),_display_(Messages("cm.reallydelete", 999)(messages)),format.raw("""">"""),_display_(Messages("cm.reallydelete", 999)(messages)),format.raw("""</p>
                """),_display_(hidden( deleteForm("selectionIds") )),format.raw("""
            """)))} {_display_(Seq[Any](format.raw("""
                """),_display_(submitbutton("cm_deletebyaccount_submit", Messages("cm.deleteStatements")(messages), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")(messages)),format.raw("""</button>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished loading delete statements form ...")),format.raw("""
    """)))} else {null} ),format.raw("""


    """),_display_(if(filter != null) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(filter, routes.CmAccountOverview.index_filter(false))),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... start generating accounts table ...")),format.raw("""
    """)))} else {null} ),format.raw("""

    """),_display_(pagingsortingtable(routes.CmAccountOverview.index_pageSize(sorting.getPageNumber, sorting.getPageSize),
    displayedAccounts.size(),
    '_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("cm.pagingSuffix", sorting.getTotalCount)(messages), 'header -> cmOverviewTableHeader(balanceSumHandler))(
    "accountsTable", routes.CmAccountOverview.index_sort(sorting.getSortingColumn, sorting.isSortingAscending) , sorting)(
    0 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.account")),
    1 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.standardName"), 'class -> "d-none d-lg-table-cell"),
    2 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.nameInBankProfile"), 'class -> "d-none d-lg-table-cell"),
    3 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountOwner"), 'class -> "d-none d-lg-table-cell"),
    4 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.statementDate"), '_sortAscending -> false),
    5 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingBalance"), 'class -> "text-right"),
    16 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bookingBalance.convertedEUR"), 'class -> "text-right", '_noSort ->  true, 'tooltip -> Messages("payment.amountconversion.disclaimer.sum")(messages)),
    6 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creditLimit"), 'class -> "text-right d-none d-lg-table-cell"),
    7 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.freeLiquidity"), 'class -> "text-right d-none d-lg-table-cell"),
    8 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalance.today"), 'class -> "text-right d-none d-sm-table-cell"),
    17 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalance.today.convertedEUR"), 'class -> "text-right d-none d-sm-table-cell", '_noSort -> true, 'tooltip -> Messages("payment.amountconversion.disclaimer.sum")(messages)),
    9 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalance.tomorrow"), 'class -> "text-right d-none d-md-table-cell"),
    10 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.valueBalance.dayAfterTomorrow"), 'class -> "text-right d-none d-md-table-cell"),
    11 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.openingBalance"), 'class -> "text-right d-none d-md-table-cell"),
    12 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumDebits"), 'class -> "text-right d-none d-md-table-cell"),
    13 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.sumCredits"), 'class -> "text-right d-none d-md-table-cell"),
    14 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountGroup"),  'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn ),
    15 -> List('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.tenant"), '_hidden -> hideTenantColumn)
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for(account <- displayedAccounts) yield {_display_(Seq[Any](format.raw("""
            """),_display_(defining(newClass(accountHasNewStatements(account))) { hasNewStatementsClass => _display_(Seq[Any](format.raw("""
                """),_display_(sortingtablerow("accountsTable", account.getAccount.getId, routes.Bookings.bookings(account.getAccount.getId, null, null, null, null), sorting = sorting)(
                    0 -> List('_label -> bankiconandaccount(account.getAccount, true), 'class -> hasNewStatementsClass),
                    1 -> List('_label -> Account.getCmDisplayName( account.getAccount ), 'class -> ("d-none d-lg-table-cell"+hasNewStatementsClass), 'noBreak -> true),
                    2 -> List('_label -> account.getAccount.getDescription, 'class -> ("d-none d-lg-table-cell"+hasNewStatementsClass), 'noBreak -> true),
                    3 -> List('_label -> account.getAccount.getAccountHolder(), 'class -> ("d-none d-lg-table-cell"+hasNewStatementsClass), 'noBreak -> true),
                    4 -> List('_label -> closingDate(account), 'class -> hasNewStatementsClass),
                    5 -> List('_label -> account.getBookingBalanceFormatted, 'class -> ("text-right "+Utils.amountColor(account.getBookingBalance)+hasNewStatementsClass)),
                    16 -> List('_label -> account.getBookingBalanceEURFormatted, 'class -> ("text-right "+Utils.amountColor(account.getBookingBalanceEUR)+hasNewStatementsClass)),
                    6 -> List('_label -> account.getCreditLimitFormatted, 'class -> ("d-none d-lg-table-cell text-right "+Utils.amountColor(account.getAccount.getCreditLimit)+hasNewStatementsClass)),
                    7 -> List('_label -> account.getFreeLiquidityFormatted, 'class -> ("d-none d-lg-table-cell text-right "+Utils.amountColor(account.getFreeLiquidity)+hasNewStatementsClass)),
                    8 -> List('_label -> account.getValueBalanceTodayFormatted, 'class -> ("d-none d-sm-table-cell text-right "+Utils.amountColor(account.getValueBalanceToday)+hasNewStatementsClass)),
                    17 -> List('_label -> account.getValueBalanceTodayEURFormatted, 'class -> ("d-none d-sm-table-cell text-right "+Utils.amountColor(account.getValueBalanceTodayEUR)+hasNewStatementsClass)),
                    9 -> List('_label -> account.getValueBalanceTomorrowFormatted, 'class -> ("d-none d-md-table-cell text-right "+Utils.amountColor(account.getValueBalanceTomorrow)+hasNewStatementsClass)),
                    10 -> List('_label -> account.getValueBalanceDayAfterTomorrowFormatted, 'class -> ("d-none d-md-table-cell text-right "+Utils.amountColor(account.getValueBalanceDayAfterTomorrow)+hasNewStatementsClass)),
                    11 -> List('_label -> account.getOpeningBalanceFormatted, 'class -> ("d-none d-md-table-cell text-right"+hasNewStatementsClass)),
                    12 -> List('_label -> account.getSumDebitFormatted, 'class -> ("d-none d-md-table-cell text-right negativeAmount"+hasNewStatementsClass)),
                    13 -> List('_label -> account.getSumCreditFormatted, 'class -> ("d-none d-md-table-cell text-right"+hasNewStatementsClass)),
                    14 -> List('_label -> (if (account.getAccount.getFolder != null) account.getAccount.getFolder.getName else ""), 'class -> "d-none d-sm-table-cell", '_hidden -> hideFolderColumn),
                    15 -> List('_label -> account.getAccount.getBank.getTenant.getName, '_hidden -> hideTenantColumn )
                )),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if(extraLogs) {_display_(Seq[Any](format.raw("""
        """),_display_(BLLoggerPlay.info("[Request "+requestId+"]: ... finished generating accounts table ...")),format.raw("""
    """)))} else {null} ),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Positional entry point required by the Template20 interface. It takes all twenty inputs in one
  // list and forwards them to apply, passing request and messages explicitly into apply's implicit
  // parameter list. Its argument order must stay identical to apply's, because the values are
  // passed through by position.
  def render(displayedAccounts:java.util.List[CMAccountWithBalances],accountsWithUnreadData:java.util.Set[CMAccountWithBalances],cmFolders:java.util.List[CmFolder],sorting:SortingHandler,folder:CmFolder,balanceSumHandler:BalanceSumHandler,userHasMultipleTenants:Boolean,userHasAnyAutomaticExports:Boolean,userHasAnySchedulers:Boolean,dateRangeForm:Form[CmDateRangeForm],newFolderForm:Form[CmFolderNameForm],renameFolderForm:Form[CmFolderNameForm],moveToFolderForm:Form[CmFolderIdForm],deleteFolderForm:Form[CmFolderNameForm],filterForm:Form[SimpleTextForm],filter:String,exportForm:Form[CmExportForm],deleteForm:Form[DeleteForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(displayedAccounts,accountsWithUnreadData,cmFolders,sorting,folder,balanceSumHandler,userHasMultipleTenants,userHasAnyAutomaticExports,userHasAnySchedulers,dateRangeForm,newFolderForm,renameFolderForm,moveToFolderForm,deleteFolderForm,filterForm,filter,exportForm,deleteForm)(request,messages)

  // The same template as a curried function value. The first call takes the eighteen page
  // parameters and returns a function that takes request and messages, and only then renders
  // through apply. Each access to f builds a new function, and nothing is rendered until both
  // argument lists are supplied.
  def f:((java.util.List[CMAccountWithBalances],java.util.Set[CMAccountWithBalances],java.util.List[CmFolder],SortingHandler,CmFolder,BalanceSumHandler,Boolean,Boolean,Boolean,Form[CmDateRangeForm],Form[CmFolderNameForm],Form[CmFolderNameForm],Form[CmFolderIdForm],Form[CmFolderNameForm],Form[SimpleTextForm],String,Form[CmExportForm],Form[DeleteForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (displayedAccounts,accountsWithUnreadData,cmFolders,sorting,folder,balanceSumHandler,userHasMultipleTenants,userHasAnyAutomaticExports,userHasAnySchedulers,dateRangeForm,newFolderForm,renameFolderForm,moveToFolderForm,deleteFolderForm,filterForm,filter,exportForm,deleteForm) => (request,messages) => apply(displayedAccounts,accountsWithUnreadData,cmFolders,sorting,folder,balanceSumHandler,userHasMultipleTenants,userHasAnyAutomaticExports,userHasAnySchedulers,dateRangeForm,newFolderForm,renameFolderForm,moveToFolderForm,deleteFolderForm,filterForm,filter,exportForm,deleteForm)(request,messages)

  // Returns this template object itself, typed as its own singleton type, so callers can hold and
  // pass around a reference to the template.
  def ref: this.type = this

}
