/*
 * Renders the history of signed or rejected EDS orders inside the common frame. The signed flag
 * picks the titles, menu mark, filter type and filter routes. The page loads its script with
 * parameters built by DesHistory, adds a filter modal and an action bar, and shows the active
 * filter when one is set. It then lists the orders in a paging, sorting table whose header cells
 * and row cells use the same column keys.
 */
package views.html.orders

import controllers.DesHistory
import controllers.Sent.getFilterDescription
import controllers.branding.Branding
import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.api.PreferenceUtil
import de.businesslogics.banking.database.vo.{DsOrderDetails, SendFilter, User}
import de.businesslogics.banking.database.vo.SendFilter.SendFilterType
import java.lang.Boolean
import models.SendFilterForm
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports._
import views.Menu
import views.html.{activefilter, amount, bankicon, dateTimeSeconds, javascript, main, navbar, navbarbutton, pagingsortingtable, sortingtablerow}

/**
 * The list of signed or of rejected distributed signature (EDS) orders: five page arguments, then
 * the request and the messages.
 */
object deshistory extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[java.util.List[DsOrderDetails],Boolean,SortingHandler,Form[SendFilterForm],SendFilter,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The table columns are keyed by the sort indexes of DesHistory: 0 order, 1 file name, 2
   * submission time, 3 customer, 4 submitter, 5 signatures, 6 amount, 7 state.
   *
   * @param signed true for the signed orders, false for the rejected ones
   */
  def apply(list: java.util.List[DsOrderDetails], signed: Boolean, sorting: SortingHandler, filterForm: Form[SendFilterForm], filter: SendFilter)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Looked up from the request's login name each time it is used, here twice: for the filter modal
 * and for the settings permission. The request must carry a logged-in name.
 */
def user: User = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

/**
 * Locale for the banking message bundle lookups done through getString.
 */
def locale = messages.lang.locale

/**
 * signed is a java.lang.Boolean, because the import shadows Scala's Boolean. It is unboxed here
 * and in every if below, so it must not be null; the local helpers declare scala.Boolean
 * explicitly for the same reason.
 */
def filterType: SendFilterType = if (signed) SendFilterType.DS_SIGNED else SendFilterType.DS_CANCELLED

/**
 * Reads the active flag that belongs to this list, so a filter set only on the other list does not
 * count here.
 */
def filterActive: scala.Boolean = if (signed) filter.isDsSignedActive else filter.isDsCancelledActive

/**
 * true gives the route handed to the filter modal; false gives the route the active-filter bar
 * uses to switch the filter off.
 */
def filterCall(active: scala.Boolean) = if (signed) routes.DesHistory.filterSigned(active) else routes.DesHistory.filterRejected(active)

/**
 * The preferences shortcut shows only when this permission and the branding's settings menu switch
 * both hold.
 */
def allowSettings: scala.Boolean = PreferenceUtil.doAllowSettings(user)

// The lead message gets 1 for the signed list and 0 for the rejected one, and both lists point to
// the same help page. The exchange button links to the other list and carries that list's title.
// Save and print start with the disabled classes. In the rows, the amount cell falls back to the
// data size in bytes and is empty when neither is set, and credit file types get the
// negativeAmount class. The submitter cell falls back to the user ID, and each row carries its
// zero-based position as rownumber.
Seq[Any](format.raw("""
"""),_display_(main(Messages(if (signed) "deshistory.signed" else "deshistory.cancelled"), Messages("deshistory.lead", if (signed) 1 else 0), if (signed) Menu.DesSigned else Menu.DesCancelled, "orders/signed-orders") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/deshistory.js", "deshistory_js")("params" -> DesHistory.loadIndexJsParameters(messages, signed, list))),format.raw("""

    """),_display_(sendfiltermodal(filterCall(true), "filter_modal", getString(locale, "Filter.veu.title"), user, filterForm, filterType, false)),format.raw("""

    """),_display_(navbar('id -> "deshistory_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton("deshistory.refresh", "fa fa-refresh", 'id -> "navbar-refresh-button")),format.raw("""
        """),_display_(navbarbutton(getString(locale, "Filter.veu.title"), "fa fa-filter", 'modal -> "filter_modal")),format.raw("""
        """),_display_(navbarbutton(Messages(if (signed) "deshistory.cancelled" else "deshistory.signed"), "fa fa-exchange", 'link -> routes.DesHistory.index(!signed))),format.raw("""
        """),_display_(if (Branding.getBranding.showSettingsMenuPref && allowSettings) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton("preferences", "fa fa-wrench", 'link -> routes.Preferences.showPreferencesEdsTab())),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(navbarbutton("general.more", "fa fa-ellipsis",
            'dropdownItems -> Array(Seq(
                '_label -> Messages("general.save"),
                'icon -> "fa fa-download",
                'id -> "deshistory_save_button",
                'linkId -> "deshistory_save_link",
                'class -> "disabled disabled-menu-item",
                'link -> "",
                'data -> List("linktemplate" -> routes.DesHistory.save(signed, "999"))
            ), Seq(
                '_label -> getString(locale, "GeneralMessages.print"),
                'icon -> "fa fa-print",
                'id -> "deshistory_print_button",
                'linkId -> "deshistory_print_link",
                'class -> "disabled disabled-menu-item",
                'link -> "",
                'data -> List("linktemplate" -> routes.DesHistory.print(signed, "999"))
            ))
        )),format.raw("""
    """)))}()),format.raw("""

    """),_display_(if (filterActive) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(getFilterDescription(filter, messages, filterType), filterCall(false))),format.raw("""
    """)))} else null),format.raw("""

    <div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.DesHistory.indexPage(sorting.getPageNumber, sorting.getPageSize, signed), list.size)(
        "deshistory_table",
        routes.DesHistory.indexSort(sorting.getSortingColumn, sorting.isSortingAscending, signed),
        sorting
    )(
        0 -> Seq('_label -> getString(locale, "GeneralMessages.paymentTypeOrder")),
        1 -> Seq('_label -> getString(locale, "GeneralMessages.fileName"), 'class -> "d-none d-lg-table-cell"),
        2 -> Seq('_label -> getString(locale, "GeneralMessages.submissionTime"), '_sortingAscending -> false),
        3 -> Seq('_label -> getString(locale, "GeneralMessages.customerID"), 'class -> "d-none d-sm-table-cell"),
        4 -> Seq('_label -> getString(locale, "GeneralMessages.submitter"), 'class -> "d-none d-sm-table-cell"),
        5 -> Seq('_label -> getString(locale, "GeneralMessages.signatures"), 'class -> "d-none d-md-table-cell"),
        6 -> Seq('_label -> getString(locale, "GeneralMessages.amount"), 'class -> "text-right"),
        7 -> Seq('_label -> getString(locale, "GeneralMessages.state"), 'class -> "d-none d-md-table-cell")
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(list.zipWithIndex.map { case (order, i) =>_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow(
                tableId = "deshistory_table",
                rowId = order.getId,
                target = routes.DesHistory.details(signed, order.getId),
                rowParams = Seq('rownumber -> i.toString, 'role -> "button"),
                sorting = sorting
            )(
                0 -> Seq('_label -> bankicon(order.getBank, true, HtmlFormat.escape(PaymentUtils.getOrderDescription(order.getBank, order.getFileType, order.getOrderId, messages))), 'noBreak -> true),
                1 -> Seq('_label -> order.getFilename, 'class -> "d-none d-lg-table-cell"),
                2 -> Seq('_label -> dateTimeSeconds(order.getSubmissionDate)),
                3 -> Seq('_label -> order.getCustomerId, 'class -> "d-none d-sm-table-cell"),
                4 -> Seq('_label -> (if (order.getUserName != null) order.getUserName else order.getUserId), 'class -> "d-none d-sm-table-cell"),
                5 -> Seq('_label -> DesHistory.getSignatures(order, messages), 'class -> "d-none d-md-table-cell"),
                6 -> Seq('_label -> (if (order.getAmount != null) amount(order.getAmount, order.getAmountCurrency) else if (order.getDatasize != null) Messages("desoverview.filesize.byte", order.getDatasize) else ""), 'class -> (if (PaymentUtils.isCredit(order.getFileType, null)) "text-right negativeAmount" else "text-right")),
                7 -> Seq('_label -> DesHistory.getState(order, messages), 'class -> "d-none d-md-table-cell")
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(list:java.util.List[DsOrderDetails],signed:Boolean,sorting:SortingHandler,filterForm:Form[SendFilterForm],filter:SendFilter,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,signed,sorting,filterForm,filter)(request,messages)

  // Curried function value over apply: page arguments first, then request and messages.
  def f:((java.util.List[DsOrderDetails],Boolean,SortingHandler,Form[SendFilterForm],SendFilter) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,signed,sorting,filterForm,filter) => (request,messages) => apply(list,signed,sorting,filterForm,filter)(request,messages)

  // Returns the template object itself.
  def ref: this.type = this

}
