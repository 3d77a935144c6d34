/*
 * Renders the fetch schedule list inside the main layout. It starts with hidden forms for fetching
 * and deleting the selected rows, the delete form holding its confirmation modal. Then come the
 * filter modal, an action bar with a tenant selector, and notices for an active filter and for the
 * queue statistics. Last is a paging and sorting table with one row per schedule, each row linking
 * to FetchSchedule.edit. The local helper defs turn each Scheduler into the text of its cells, and
 * nextScheduleMap supplies the next run shown in column 5. Admins and tenant admins get a menu to
 * create missing schedules and adjust assigned users, and only admins also get the reset entry.
 */
package views.html.settings

import controllers.FetchSchedule
import controllers.FetchSchedule.SchedulerType
import controllers.routes
import controllers.util.SortingHandler
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.{FetchScheduleFilter, Scheduler, Tenant, User}
import de.businesslogics.banking.transfer.api.FetchScheduler
import java.util.Date
import models.FetchScheduleFilterForm
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.Http.Request
import play.mvc.Security
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._
import views.{Menu, Utils}
import views.html._
import views.html.helper.{CSRF, FieldConstructor, form}

/**
 * The list of fetch schedules with paging, sorting, tenant selection and filter, and the actions
 * on the selected schedules. The nine type parameters are the seven page arguments followed by
 * the request and the Java Messages.
 */
object fetchschedule extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[java.util.List[Scheduler],java.util.Map[Scheduler, Date],SortingHandler,Tenant,Form[FetchScheduleFilterForm],FetchScheduleFilter,FetchScheduler.QueueStatistics,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param list the schedules of the current page
   * @param nextScheduleMap the next run of each schedule, as computed by the cluster scheduler
   * @param sorting the sorting of the table
   * @param tenant the selected tenant, or null for all tenants
   * @param filterForm the filter values
   * @param filter the stored filter
   * @param queueStatistics the fetch queue of this node, shown to admins; null for other users
   */
  def apply/*1.2*/(list: java.util.List[Scheduler], nextScheduleMap: java.util.Map[Scheduler, Date], sorting: SortingHandler, tenant: Tenant,
                    filterForm: Form[FetchScheduleFilterForm], filter: FetchScheduleFilter, queueStatistics: FetchScheduler.QueueStatistics)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Every helper below is a def, so it runs again at each call. For example, nextFetch is
    // evaluated twice for a row that has a next run, once for the null check and once for the
    // value.
    _display_ {
      {
        // Not implicit here; it is passed explicitly to fetchschedulefiltermodal together with
        // request and messages.
        def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // Looked up through the username in the request attributes on every reference: for the
        // filter modal, the admin checks and the visible tenants of the tenant selector.
        def user: User = User.getUser(request.attrs.get(Security.USERNAME))

        // Keys passed to msg are read from BankingApiMessages in the request locale, while the
        // other labels go through Play's Messages or messages.at.
        def msg(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // The fetch type, followed by the order types of a free schedule.
        def fetchType(s: Scheduler): String = {
          // The schedule's order or file type name selects the SchedulerType via getByClassname.
          val schedulerType = SchedulerType.getByClassname(s.getOrderOrFileType)
          // A free schedule shows its label followed by the text of
          // FetchSchedule.getOrderTypesString in brackets, as in "label (order types)"; every
          // other type shows its label alone.
          if (schedulerType == SchedulerType.FREE) schedulerType.getLabel(messages) + " (" + FetchSchedule.getOrderTypesString(s) + ")"
          else schedulerType.getLabel(messages)
        }

        // Four intervals get a count in their message. The wildcard also catches a null interval,
        // because the stable identifier patterns compare with == and so never throw on null.
        def interval(s: Scheduler): String = s.getInterval match {
          // Int.box turns the count into an object for the Java varargs of messages.at, so 5, 15
          // and 30 fill the minutes message.
          case Scheduler.Interval.FIVE_MINUTES => messages.at("fetchschedule.intervalMinutes", Int.box(5))
          case Scheduler.Interval.FIFTEEN_MINUTES => messages.at("fetchschedule.intervalMinutes", Int.box(15))
          case Scheduler.Interval.THIRTY_MINUTES => messages.at("fetchschedule.intervalMinutes", Int.box(30))
          // Hourly uses the hours message with the count 1 rather than the minutes message with
          // 60.
          case Scheduler.Interval.HOURLY => messages.at("fetchschedule.intervalHours", Int.box(1))
          // Any other interval, including null, is shown as once a day.
          case _ => messages.at("fetchschedule.onceADay")
        }

        // Turns null into an empty string so a missing part leaves its placeholder blank;
        // java.text.MessageFormat would otherwise print the word null.
        def orEmpty(s: String): String = if (s == null) "" else s

        // The time pattern: weekdays, or calendar days of the given months, and hours and minutes.
        def schedule(s: Scheduler): String = {
          // A null or empty month selects the weekday message with days, hour and minute. Any
          // other month selects the calendar day message, which takes the month as its second
          // argument.
          if (s.getMonth == null || s.getMonth.isEmpty) messages.at("fetchschedule.schedule.weekdays", orEmpty(s.getDays), orEmpty(s.getHour), orEmpty(s.getMinute))
          else messages.at("fetchschedule.schedule.calendardays", orEmpty(s.getDays), orEmpty(s.getMonth), orEmpty(s.getHour), orEmpty(s.getMinute))
        }

        def fetcher(s: Scheduler): String = {
          // Without a login user the cell does not name a user and instead says the user is
          // assigned automatically.
          if (s.getLoginUser != null) s.getLoginUser.getName else messages.at("fetchschedule.userAssignedAutomatically")
        }

        // A schedule missing from nextScheduleMap gives null, which is passed to
        // nextFetchForSchedule as it is. A null result leaves the next fetch cell empty.
        def nextFetch(s: Scheduler): Date = FetchSchedule.nextFetchForSchedule(nextScheduleMap.get(s))

        // The selected rows' ids are put into "text" of the action forms, comma separated.
        def selectionForm(action: play.api.mvc.Call, id: String): Html = {
          // For the id "fetch_selected_form" the hidden field gets the id
          // "fetch_selected_form_ids". The delete form is written out in full because it also
          // holds the modal, but it keeps the same naming, "delete_selected_form_ids".
          form(action, 'id -> id) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        <input type="hidden" name="text" id=""""),_display_(id),format.raw("""_ids" value="">
    """)))}
        }

        // Columns 6 (customer) and 7 (tenant) are hidden by the table handler where the branding
        // does not show them; a selected tenant hides the tenant column as well.
        Seq[Any](format.raw("""
"""),_display_(main(Messages("fetchschedule.title"), Messages("fetchschedule.lead"), Menu.FetchSchedule, "settings/fetch-schedule") {_display_(Seq[Any](format.raw("""

    """),_display_(selectionForm(routes.FetchSchedule.fetch(), "fetch_selected_form")),format.raw("""

    """),_display_(form(routes.FetchSchedule.delete(), 'id -> "delete_selected_form") {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
        <input type="hidden" name="text" id="delete_selected_form_ids" value="">
        """),_display_(modal("fetchschedule.delete.title", 'id -> "delete_schedules_modal") {_display_(Seq[Any](format.raw("""
            <p id="delete_question" data-template=""""),_display_(Messages("fetchschedule.delete.label", "COUNT")),format.raw("""">"""),_display_(Messages("fetchschedule.delete.question")),format.raw("""</p>
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("delete_schedules_submit", msg("GeneralMessages.delete"), '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
            <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(fetchschedulefiltermodal(routes.FetchSchedule.index_filter(true), "filter_modal", Messages("fetchschedule.filter.title"), user, filterForm)(request, messages, implicitField)),format.raw("""

    """),_display_(navbar('id -> "fetchschedule_action_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(Messages("fetchschedule.new"), "fa fa-plus", 'id -> "new_schedule_button", 'link -> routes.FetchSchedule.newSchedulerForm())),format.raw("""
        """),_display_(navbarbutton(Messages("fetchschedule.fetch"), "fa fa-play", 'id -> "fetch_selected_button", 'class -> "bl-selection-action")),format.raw("""
        """),_display_(navbarbutton(msg("GeneralMessages.delete"), "fa fa-remove", 'id -> "delete_selected_button", 'modal -> "delete_schedules_modal", 'class -> "btn-danger bl-selection-action")),format.raw("""
        """),_display_(navbarbutton(msg("Filter.title"), "fa fa-filter", 'id -> "filter_button", 'modal -> "filter_modal")),format.raw("""
        """),_display_(if (user.isAdminOrTenantAdmin) {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton(Messages("fetchschedule.more"), "fa fa-ellipsis", 'id -> "more_button", 'dropdownItems -> (Seq(
            Seq('_label -> "fetchschedule.createMissing.header", 'link -> routes.FetchSchedule.createMissingSchedulesPage("", if (tenant != null) tenant.getId else null)),
            Seq('_label -> "fetchschedule.adjustUsers", 'link -> routes.FetchSchedule.adjustAssignedUsers(if (tenant != null) tenant.getId else null))
          ) ++ (if (user.isAdmin) Seq(Seq('_label -> "fetchschedule.reset", 'link -> routes.FetchSchedule.resetSchedulers())) else Nil)).toArray)),format.raw("""
        """)))} else null),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(defining(user.getVisibleTenantsSorted.map(t => t.getName -> (routes.FetchSchedule.index_tenant(t.getId): play.mvc.Call))) { tenants =>_display_(Seq[Any](format.raw("""
            """),_display_(tenantSelectButton(tenant, routes.FetchSchedule.index_tenant(0), tenants.toSeq)),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(if (filter != null && filter.isScheduleActive) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-info" role="alert" id="active_filter_info">
        """),_display_(Messages("fetchschedule.filter.active")),format.raw("""
        <form method="POST" action=""""),_display_(routes.FetchSchedule.index_filter(false)),format.raw("""" class="d-inline">
            """),_display_(CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
            <button type="submit" class="btn btn-link">"""),_display_(msg("GeneralMessages.reset")),format.raw("""</button>
        </form>
    </div>
    """)))} else null),format.raw("""

    """),_display_(if (queueStatistics != null) {_display_(Seq[Any](format.raw("""
    <div class="alert alert-secondary" role="status" id="queue_statistics">"""),_display_(Messages("fetchschedule.queue", queueStatistics.getQueued, queueStatistics.getRunning)),format.raw("""</div>
    """)))} else null),format.raw("""

    <div class="alert alert-info" role="alert" id="selection_info"></div>

    """),_display_(pagingsortingtable(routes.FetchSchedule.indexPageSize(sorting.getPageNumber, sorting.getPageSize), list.size, Symbol("_labelprefix") -> "general.pagingPrefix", Symbol("_labelsuffix") -> Messages("general.pagingSuffix", sorting.getTotalCount))("fetchschedule_table", routes.FetchSchedule.indexSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting)(
        0 -> Seq('_label -> "fetchschedule.fetchType"),
        6 -> Seq('_label -> msg("GeneralMessages.customerID"), 'class -> "d-none d-md-table-cell"),
        1 -> Seq('_label -> "fetchschedule.fetchInterval"),
        2 -> Seq('_label -> "fetchschedule.schedule", 'class -> "d-none d-lg-table-cell", '_noSort -> true),
        3 -> Seq('_label -> msg("GeneralMessages.user")),
        4 -> Seq('_label -> "fetchschedule.lastFetch", '_sortAscending -> false, 'class -> "d-none d-sm-table-cell"),
        5 -> Seq('_label -> "fetchschedule.nextFetch"),
        7 -> Seq('_label -> msg("GeneralMessages.tenant"), '_hidden -> (tenant != null))
    ) {_display_(Seq[Any](format.raw("""
        """),_display_(for (s <- list) yield {_display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("fetchschedule_table", s.getId, routes.FetchSchedule.edit(s.getId), true, sorting = sorting)(
                0 -> Seq('_label -> fetchType(s)),
                6 -> Seq('_label -> (if (s.getBank != null) s.getBank.getCustomerId else ""), 'class -> "d-none d-md-table-cell"),
                1 -> Seq('_label -> interval(s)),
                2 -> Seq('_label -> schedule(s), 'class -> "d-none d-lg-table-cell"),
                3 -> Seq('_label -> fetcher(s)),
                4 -> Seq('_label -> (if (s.getLastFetch != null) dateTime(s.getLastFetch) else ""), 'class -> "d-none d-sm-table-cell"),
                5 -> Seq('_label -> (if (nextFetch(s) != null) dateTime(nextFetch(s)) else "")),
                7 -> Seq('_label -> (if (s.getBank != null && s.getBank.getTenant != null) s.getBank.getTenant.getName else ""), '_hidden -> (tenant != null))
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
  def render(list:java.util.List[Scheduler],nextScheduleMap:java.util.Map[Scheduler, Date],sorting:SortingHandler,tenant:Tenant,filterForm:Form[FetchScheduleFilterForm],filter:FetchScheduleFilter,queueStatistics:FetchScheduler.QueueStatistics,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,nextScheduleMap,sorting,tenant,filterForm,filter,queueStatistics)(request,messages)

  /**
   * Curried form of apply, taking the seven page arguments and then request and messages.
   */
  def f:((java.util.List[Scheduler],java.util.Map[Scheduler, Date],SortingHandler,Tenant,Form[FetchScheduleFilterForm],FetchScheduleFilter,FetchScheduler.QueueStatistics) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,nextScheduleMap,sorting,tenant,filterForm,filter,queueStatistics) => (request,messages) => apply(list,nextScheduleMap,sorting,tenant,filterForm,filter,queueStatistics)(request,messages)

  /**
   * Returns this template object, typed as its own singleton type.
   */
  def ref: this.type = this

}
