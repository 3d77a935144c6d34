/*
 * Renders the log list page as HTML inside the main layout. It adds a filter modal, a navbar
 * button that opens that modal, and a banner for the active filter, which is shown only when a
 * filter with an expression is set. A paging and sorting table then gets one row per log entry.
 * Header labels come from BankingApiMessages for the request locale, and rows show the timestamp,
 * the actor name and the message as resolved for the current user.
 */
package views.html.settings

import controllers.util.SortingHandler
import controllers.{Logs, routes}
import de.businesslogics.banking.api.{BankingApiMessages, Logger}
import de.businesslogics.banking.database.vo.{Log, LogFilter, User}
import models.LogFilterForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import views.Menu
import views.html._

object logs extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[java.util.List[Log],Form[LogFilterForm],LogFilter,SortingHandler,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The request and messages are implicit, so nested templates such as main and the table helpers
   * can reach them without passing them by hand.
   */
  def apply(list: java.util.List[Log], logFilterForm: Form[LogFilterForm],  filter : LogFilter, sorting : SortingHandler)(implicit request : Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

      {
        // user logged in for the current request
        def user = {
          // Because user is a def, the lookup runs again each time it is used: once for the filter
          // description and once for every table row.
          User.getUser(request.attrs.get(Security.USERNAME))
        }

        // Rows whose log the Logger treats as an error get the failed-cell class on their message
        // cell; all other logs get an empty string.
        def getMessageClass(log : Log) : String = log match {
          case l : Log if Logger.isErrorLog(l) => "bl-table-cell-failed"
          case _ => ""
        }

// The banner branch yields null when filter or its expression is null, so nothing is rendered
// there. Rows are numbered from 0 via zipWithIndex. The message column is flagged _noSort, so only
// the timestamp and actor columns can be sorted.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("logs.title"), Messages("logs.lead"), Menu.Logs) {_display_(Seq[Any](format.raw("""

    """),_display_(logfiltermodal(logFilterForm, routes.Logs.filterForm(true))),format.raw("""

    """),_display_(navbar('id -> "logs_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(Messages("logs.filter"), "fa fa-filter", 'modal -> "log_filter_modal")),format.raw("""
    """)))}()),format.raw("""

    """),_display_(if(filter != null && filter.getExpression != null) {_display_(Seq[Any](format.raw("""
        """),_display_(activefilter(Logs.getFilterDescription(filter, user, messages), routes.Logs.filterForm())),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(pagingsortingtable(routes.Logs.indexPage(sorting.getPageNumber(), sorting.getPageSize()),list.size(),'_labelprefix -> "general.pagingPrefix", '_labelsuffix -> Messages("general.pagingSuffix",sorting.getTotalCount()))("logs_table",routes.Logs.indexSort(sorting.getSortingColumn(),sorting.isSortingAscending()),sorting,false,false)(
        0 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.logs.timestamp")),
        1 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.logs.actor")),
        2 -> Seq('_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.logs.message"), '_noSort -> true)) {_display_(Seq[Any](format.raw("""
        """),_display_(for((log, i) <- list.zipWithIndex) yield _display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("log_detail_"+log.getId,log.getId,null,false,false,false,Seq('role -> "button", 'rownumber -> i.toString),sorting)(
                0 -> Seq('_label -> dateTimeSeconds(log.getLogTime)), 1 -> Seq('_label -> log.getActor.getName),
                2 -> Seq('_label -> Logger.getMessage(user,log,messages.lang.toLocale), 'class -> getMessageClass(log)))),format.raw("""
        """)))),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same as apply, but request and messages are passed explicitly instead of implicitly.
  def render(list: java.util.List[Log], logFilterForm: Form[LogFilterForm], filter: LogFilter, sorting: SortingHandler, request: Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,logFilterForm,filter,sorting)(request,messages)

  // Curried form of apply: the four page arguments first, then request and messages.
  def f:((java.util.List[Log],Form[LogFilterForm],LogFilter,SortingHandler) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,logFilterForm,filter,sorting) => (request,messages) => apply(list,logFilterForm,filter,sorting)(request,messages)

  def ref: this.type = this

}
