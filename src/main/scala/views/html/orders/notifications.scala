/*
 * Renders the HTML page that lists a user's notifications as a Twirl template object, taking the
 * current page of notifications, the paging and sorting state, the filter form and the active
 * filter. The main body builds one detail modal per notification, a confirmation modal for bulk
 * deletion, an action menu, the filter modal with an optional active-filter banner, and a
 * sortable, paged table. Each table row passes its list index as its row number, and the same
 * index is used in the modal ids. The entry point is apply; render and f only forward to it.
 */
package views.html.orders

import controllers.Notifications.{fileSize, getFilterDescription, getLink, getNotificationDescription, getProtocolMessage, hasNotificationFile, loadJsParameters}
import controllers.util.SortingHandler
import controllers.routes
import de.businesslogics.banking.database.vo.User
import models.NotificationFilterForm
import play.data.Form
import play.mvc.Http.Request
import de.businesslogics.banking.database.vo.{Notification, NotificationFilter}
import de.businesslogics.banking.api.BankingApiMessages
import play.core.j.PlayMagicForJava._
import play.i18n.Messages
import views.Menu
import views.html._

/**
 * Implements Template6, so the four page arguments plus the Request and Messages can be supplied
 * through the uniform render method as well as through apply.
 */
object notifications extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[java.util.List[Notification],SortingHandler,Form[NotificationFilterForm],NotificationFilter,Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

    /**
     * Resolves the logged-in user from the username stored in the request attributes by the
     * security layer; because this is a def, every use in the page calls User.getUser again, once
     * per notification for descriptions and once each for the action menu and filter modal.
     */
    private def user(implicit request: Request) = User.getUser(request.attrs.get(play.mvc.Security.USERNAME))

/**
 * Builds the page by passing a title, lead text, menu entry and page key to the main layout and
 * emitting the body sections in order; the request and messages are implicit so the nested helper
 * templates and message lookups can pick them up.
 */
def apply(list: java.util.List[Notification], sorting: SortingHandler, form: Form[NotificationFilterForm], filter: NotificationFilter)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the sequence of raw fragments and nested template results into a single HTML value.
    _display_ {
        {

// Detail modals are numbered by list position, so with three notifications modal 0 has its back
// button disabled and next pointing to modal 1, while modal 2 has next disabled. The pager appears
// only when the list holds more than one entry. PTK notifications show their protocol message
// inline; every other type gets an empty div keyed by the same index. The bulk delete question
// starts with a count of 0. The fetch button appears only for users who are not local, and the
// delete button starts disabled. Table columns use keys 0 to 3, with rejections and creation time
// sorting descending by default.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(main(
        BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.notifications"),
        play.api.i18n.Messages("notifications.lead"),
        Menu.Notifications,
        "orders/notifications") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("orders/notifications.js", "notifications_js")("params" -> loadJsParameters(messages))),format.raw("""

    """),_display_(for((notification, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
        """),_display_(modal(getNotificationDescription(user, notification, messages), Symbol("id") -> ("notification_modal_" + i), Symbol("titleId") -> ("notification_modal_title_" + notification.getId), Symbol("data-notification-id") -> notification.getId.toString) {_display_(Seq[Any](format.raw("""
            """),_display_(if(list.zipWithIndex.size > 1) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="text-right">
                <div class="btn-group">
                    <button type="button" class="btn btn-outline-secondary """),_display_(if(i == 0) {_display_(Seq[Any](format.raw(""" """),format.raw("""disabled """)))} else {null}),format.raw(""""
                    data-bs-toggle="modal" data-bs-target="#notification_modal_"""),_display_(i - 1),format.raw("""">
                        <span class="fa fa-chevron-left"></span>&nbsp;"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")),format.raw("""
                    """),format.raw("""</button>
                    <button type="button" class="btn btn-outline-secondary """),_display_(if(i >= list.size - 1) {_display_(Seq[Any](format.raw(""" """),format.raw("""disabled""")))} else {null}),format.raw(""""
                    data-bs-toggle="modal" data-bs-target="#notification_modal_"""),_display_(i + 1),format.raw("""">
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.next")),format.raw(""" """),format.raw("""&nbsp;
                        <span class="fa fa-chevron-right"></span>
                    </button>
                </div>
            </div>
            """)))} else {null}),format.raw("""
            """),format.raw("""<table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank")),format.raw("""</td>
                        <td>"""),_display_(bankiconandname(notification.getBank)),format.raw("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creationTime")),format.raw("""</td>
                        <td>"""),_display_(dateTime(notification.getFetched)),format.raw("""</td>
                    </tr>
                </tbody>
            </table>

            """),_display_(if(notification.getType == Notification.Type.PTK) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<label>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.message")),format.raw("""</label>
                <pre class="bl-pre-ticket">"""),_display_(getProtocolMessage(notification)),format.raw("""</pre>
            """)))} else {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div id="notification_details_info_"""),_display_(i),format.raw(""""></div>
            """)))}),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),format.raw("""<a href=""""),_display_(routes.Notifications.print(notification.getId)),format.raw("""" class="btn btn-secondary" role="button" id="print_modal_button_"""),_display_(notification.getId),format.raw("""">
                <span class="fa fa-print bl-button-icon"></span>
                """),_display_(if(notification.isProtocolType) {_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.print"))} else {_display_(Seq[Any](format.raw("""
                    """),_display_(play.api.i18n.Messages("notifications.print")),format.raw("""
                """)))}),format.raw("""
            """),format.raw("""</a>
            """),_display_(if(hasNotificationFile(notification)) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<a href=""""),_display_(routes.Notifications.file(notification.getId)),format.raw("""" class="btn btn-secondary"
                role="button" id="download_modal_button_"""),_display_(notification.getId),format.raw("""" >
                    <span class="fa fa-download bl-button-icon"></span>"""),_display_(play.api.i18n.Messages("notifications.save")),format.raw("""
                """),format.raw("""</a>
            """)))} else {null}),format.raw("""
            """),format.raw("""<a href=""""),_display_(routes.Notifications.deleteNotification(notification.getId)),format.raw("""" class="btn btn-danger"
            role="button" id="delete_modal_button_"""),_display_(notification.getId),format.raw("""">
                <span class="fa fa-remove bl-button-icon"></span>"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete")),format.raw("""
            """),format.raw("""</a>

        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(modal("notifications.delete.title", Symbol("id") -> "notifications_delete_modal") {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p id="notifications_delete_question">"""),_display_(play.api.i18n.Messages("notifications.delete.question", 0)),format.raw("""</p>
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(helper.form(routes.Notifications.delete(), Symbol("id") -> "notifications_delete_form") {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField),format.raw("""
            """),_display_(submitbutton("delete_notifications_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), Symbol("_class") -> "btn btn-danger", Symbol("icon") -> "fa-remove")),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(navbar(Symbol("id") -> "notifications_action_menu", Symbol("class") -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(if(!user.isLocalUser) {_display_(Seq[Any](format.raw("""
            """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.fetchingNotification"), "fa fa-refresh", Symbol("id") -> "navbar_fetch_button")),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.delete"), "fa fa-remove", Symbol("id") -> "notifications_delete_button", Symbol("modal") -> "notifications_delete_modal", Symbol("class") -> "btn-danger disabled")),format.raw("""

        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang.locale, "Filter.notification.title"), "fa fa-filter", Symbol("modal") -> "filter_modal")),format.raw("""

        """),_display_(navbarbutton("general.import", "fa fa-file-import", Symbol("link") -> routes.Notifications.importForm())),format.raw("""
    """)))}()),format.raw("""

    """),_display_(notificationfiltermodal(routes.Notifications.filter(true), "filter_modal", BankingApiMessages.getString(messages.lang.locale, "Filter.notification.title"), user, form)),format.raw("""

    """),_display_(if(filter.isNotificationActive) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(getFilterDescription(filter, messages), routes.Notifications.filter(false))),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(pagingsortingtable(routes.Notifications.indexPage(sorting.getPageNumber, sorting.getPageSize), list.size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> play.api.i18n.Messages("notifications.pagingsuffix", sorting.getTotalCount))("notifications_table", routes.Notifications.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
        0 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.notificationType")),
        2 -> Seq(Symbol("_label") -> play.api.i18n.Messages("notifications.nbOfRjct"), Symbol("sortAscending") -> false),
        1 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.creationTime"), Symbol("sortAscending") -> false),
        3 -> Seq(Symbol("_label") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.size"))) {_display_(Seq[Any](format.raw("""
        """),_display_(for((notification, i) <- list.zipWithIndex) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("notifications_table", notification.getId, getLink(notification), true, false, false, Seq(Symbol("role") -> "button", Symbol("rownumber") -> i.toString), sorting)(
                0 -> Seq(Symbol("_label") -> bankicon(notification.getBank, true, play.twirl.api.HtmlFormat.escape(getNotificationDescription(user, notification, messages))), Symbol("noBreak") -> true),
                2 -> Seq(Symbol("_label") -> notification.getNbOfRjct),
                1 -> Seq(Symbol("_label") -> dateTimeSeconds(notification.getFetched)),
                3 -> Seq(Symbol("_label") -> fileSize(notification, messages.lang.locale)))),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Offers the same page in uncurried form for the Template6 interface: the request and messages
  // are passed explicitly in fifth and sixth position, then handed to apply's implicit parameter
  // list.
  def render(list:java.util.List[Notification],sorting:SortingHandler,form:Form[NotificationFilterForm],filter:NotificationFilter,request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,form,filter)(request,messages)

  // Exposes the template as a curried function, with the page data first and the request and
  // messages second, so callers can supply the data first and the request context later; every
  // call goes straight to apply.
  def f:((java.util.List[Notification],SortingHandler,Form[NotificationFilterForm],NotificationFilter) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,form,filter) => (request,messages) => apply(list,sorting,form,filter)(request,messages)

  // Returns this singleton with its precise type, so callers can refer to the template object
  // itself rather than to one of its render forms.
  def ref: this.type = this

}
