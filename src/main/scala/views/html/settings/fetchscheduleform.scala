/*
 * Renders the HTML form for creating, editing or viewing a fetch schedule. It draws on a Play Form
 * of SchedulerForm and on the logged-in user's tenants, banks and bank users. A null scheduler id
 * means a new schedule; otherwise inEditMode chooses between an editable form and a read-only view
 * with disabled fields and only a back link. The single apply method builds the markup as one
 * ordered sequence of fragments: two script includes, error and tenant, bank and user selects,
 * fetch type and range, optional export directory, weekly or monthly rhythm, time settings and
 * footer buttons. render and f both delegate to apply with the same arguments.
 */
package views.html.settings

import controllers.Fetched
import controllers.FetchSchedule
import controllers.Setup
import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.BankSettings
import de.businesslogics.banking.database.vo.Tenant
import de.businesslogics.banking.database.vo.User
import de.businesslogics.banking.transfer.api.HVZPreScheduler
import models.FetchFileForm
import models.SchedulerForm
import play.api.i18n.Messages
import play.api.templates.PlayMagic.toHtmlArgs
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava.`list asScalaBuffer`
import play.data.Form
import play.mvc.Http
import play.mvc.Security
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.fetchordertypefield
import views.html.globalErrors
import views.html.javascript
import views.html.submitbutton
import views.html.tenantSelect
import views.html.timeinput
import views.html.forms.buildArgs
import views.html.forms.free
import views.html.forms.mandatoryDescription
import views.html.forms.select
import views.html.helper.FieldConstructor
import views.html.helper.input

/**
 * The object is the template itself: Template6 fixes its six parameter types, with form,
 * schedulerId and inEditMode passed explicitly and the request, messages and field constructor
 * passed implicitly to apply. The object declares no fields of its own, so every call builds new
 * output only from its arguments and the lookups made inside apply.
 */
object fetchscheduleform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[SchedulerForm],Integer,java.lang.Boolean,Http.Request,play.i18n.Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  import Utils._

  /**
   * @param form The form with its inital data and any errors
   * @param schedulerId The scheduler id or null if it is a new scheduler
   * @param inEditMode Whether or not the form is in editable state or just for display
   */
  def apply(form: Form[SchedulerForm], schedulerId: Integer, inEditMode: java.lang.Boolean)(implicit request: Http.Request, messages: play.i18n.Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ turns the fragment sequence built below into one Html appendable. The helpers here
    // are defs, not vals, so each reference recomputes them: loggedInUser calls User.getUser again
    // wherever it is named, and banksForUser(t) runs once for a tenant's bank select options and
    // again for that tenant's per-bank user loop.
    _display_ {
      // Reads the user name that Play's Security authentication stored in the request attributes.
      // Every user, tenant, bank and script-parameter lookup below starts from this one value.
      def loggedInUserName = request.attrs().get(Security.USERNAME)
      // Resolves the user name to a User. Its visible tenants, its isAdminOrTenantAdmin flag for
      // tenantSelect, the selectable banks and users, and the parameters passed to the fetch
      // schedule script all come from this object.
      def loggedInUser = User.getUser(loggedInUserName)
      // Each visible tenant gets its own bank select, named bankId[tenantId] with element id
      // bankId_tenantId. For example, a tenant with id 7 yields field bankId[7] and id bankId_7.
      // When the user sees no tenants, neither bank nor user selects are emitted.
      def tenantsForUser = loggedInUser.getVisibleTenants()
      // Returns the tenant's selectable banks as pairs whose first element is the bank id as a
      // string. The same pairs serve as the bank select's options. The id also names one user
      // select per bank, so bank id 12 gives field user[12], and it is passed to bank to load the
      // settings those user options are built from.
      def banksForUser(forTenant: Tenant) = SchedulerForm.getSelectableBanks(loggedInUser, forTenant)
      // Parses the string id and loads its BankSettings. Integer.parseInt throws
      // NumberFormatException for any id that is not a decimal integer, and that exception would
      // abort rendering of the whole form.
      def bank(id: String) = BankSettings.getById(Integer.parseInt(id))
      // A null schedulerId means a new schedule. The two mode helpers reduce to simple conditions:
      // disableArg disables only when the schedule exists and inEditMode is false, while
      // mandatoryField adds the mandatory class when the schedule is new or inEditMode is true.
      // Traced through all three cases: a new schedule gives no disabling and class mandatory; an
      // existing one with inEditMode true gives the same; an existing one with inEditMode false
      // gives disabled fields and an empty class. The same split is repeated inline for the
      // checkboxes, the export directory input, the mandatory description, the order type field
      // and the footer.
      def isNew = schedulerId == null
      // disables the field for an existing scheduler that is only displayed
      def disableArg = if (!isNew && (isNew || !inEditMode)) 'disabled -> true else '_a -> false
      // marks the field as mandatory while the scheduler can be edited
      def mandatoryField = if ((!isNew && inEditMode) || isNew) '_class -> "mandatory" else '_class -> ""
      // Fragments are emitted in this fixed order, starting with the two script includes whose
      // parameters come from FetchFileForm. The export directory input appears only when
      // Setup.AUTOMATIC_EXPORT_PATH is null or empty. A weekday, calendar-day or month checkbox is
      // checked only when fieldValue returns exactly "true" for its name. Months loop from 0 to 11
      // but post as month1 to month12, while getMonthName receives the zero-based index. Minute
      // inputs always carry disabled, and the start minute is given the value 00. The footer shows
      // only a back link for a read-only schedule; otherwise it shows submit and abort, plus a
      // link to edit(schedulerId) when an existing schedule is being edited.
      Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(javascript("settings/fetchscheduleform.js", "fetch_schedule_js")("params" -> FetchFileForm.loadJsParameters(loggedInUser, isNew))),format.raw("""
"""),_display_(javascript("btfmodal.js", "btf_modal_js")("params" -> FetchFileForm.loadBtfModalJsParameters("fetchordertype_btf_modal", "orderType", "fetchordertype_btf_modify_button"))),format.raw("""

"""),_display_(globalErrors(form.globalErrors())),format.raw("""

    """),_display_(if(isNew || (!isNew && inEditMode)) {_display_(Seq[Any](format.raw("""
        """),_display_(mandatoryDescription()),format.raw("""
    """)))} else {null}),format.raw("""

    """),_display_(tenantSelect(form("tenantId"), loggedInUser.isAdminOrTenantAdmin(), omitIfSingleTenant = false)(mandatoryField, disableArg)),format.raw("""

    """),_display_(for(t <- tenantsForUser) yield {_display_(Seq[Any](format.raw("""
        """),_display_(select(field = form("bankId[" + t.getId() + "]"),
            options = banksForUser(t),
            'id -> ("bankId_" + t.getId()),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bank"),
            mandatoryField,
            disableArg
        )),format.raw("""

        """),_display_(for(b <- banksForUser(t)) yield {_display_(Seq[Any](format.raw("""
            """),_display_(select(field = form("user[" + b._1 + "]"),
                options = SchedulerForm.getSelectableUsersForPossibleTenantAdmin(messages, bank(b._1), loggedInUser),
                '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.user"),
                disableArg
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(select(form("schedulerType"),
        options = FetchSchedule.getSchedulers(messages, false),
        '_label -> "fetchschedule.fetchType",
        mandatoryField,
        disableArg
    )),format.raw("""

    """),format.raw("""<div id="free-scheduler">
        """),_display_(fetchordertypefield(form("orderType"), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.orderType"), "bankId", isNew || (!isNew && inEditMode), !isNew && (isNew || !inEditMode))),format.raw("""
        """),_display_(select(form("fromToFetch"),
            options = Fetched.getFetchModes(messages),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchStrategy"),
            disableArg
        )),format.raw("""
        """),_display_(input(form("fromDate"),
            '_label -> "",
            disableArg) {(id, name, value, params) => _display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group"""),_display_(if(form("fromDate").hasErrors) {_display_(Seq[Any](format.raw(""" """),format.raw("""is-invalid""")))} else {null}),format.raw("""">
                <div class="input-group-text">"""),_display_(Messages("fetchschedule.fromToday")),format.raw("""</div>
                <input type="number" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" class="form-control text-right" value=""""),_display_(value),format.raw("""" min="0" """),_display_(toHtmlArgs(params)),format.raw(""">
                <div class="input-group-text">"""),_display_(Messages("fetchschedule.toToday")),format.raw("""</div>
                <input type="number" id="toDate" name="toDate" class="form-control text-right" value=""""),_display_(form("toDate").value()),format.raw("""" min="0" """),_display_(toHtmlArgs(params)),format.raw(""">
                <div class="input-group-text">"""),_display_(Messages("fetchschedule.days")),format.raw("""</div>
            </div>
        """)))}),format.raw("""
    """),format.raw("""</div>
    <div id="export-dir">
        """),_display_(if(Setup.AUTOMATIC_EXPORT_PATH == null || Setup.AUTOMATIC_EXPORT_PATH.isEmpty) {_display_(Seq[Any](format.raw("""
            """),_display_(input(form("exportDir"),
                '_label -> Messages("fetchschedule.exportFile")) {(id, name, value, params) => _display_(Seq[Any](format.raw("""
                """),format.raw("""<input type="text" id=""""),_display_(id),format.raw("""" """),_display_(if(!isNew && (isNew || !inEditMode)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""disabled="true"
                """)))} else {null}),format.raw(""" """),format.raw("""name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))} else {null}),format.raw("""
                    """),_display_(buildArgs(form("exportDir"), params)),format.raw(""">
                <p class="form-text" id="exportDir-example"
                data-linktemplate=""""),_display_(routes.FetchSchedule.getExampleExportDir(null, null)),format.raw(""""
                data-successmessage=""""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exampleAppend", "")),format.raw(""""
                data-incorrectpatternmessage=""""),_display_(Messages("fetchschedule.exportDir.error.incorrectPattern")),format.raw(""""
                data-patternerrormessage=""""),_display_(Messages("fetchschedule.exportDir.error.incorrectPattern")),format.raw(""""></p>
                <span id="exportDirHelpFree" class="form-text">"""),_display_(Html(Messages("fetchschedule.exportDir.explanation"))),format.raw("""</span>
                <span id="exportDirHelpHVZ" class="form-text">"""),_display_(Html(Messages("fetchschedule.exportDir.hvz.explanation", HVZPreScheduler.EXPORT_PATH))),format.raw("""</span>
            """)))}),format.raw("""
        """)))} else {null}),format.raw("""

    """),format.raw("""</div>

    """),_display_(select(form("weekOrMonth"),
        options = FetchSchedule.getExecutionTypeOptions(messages),
        '_label -> "fetchschedule.executetype",
        mandatoryField,
        disableArg,
        '_hidden -> true
    )),format.raw("""

    """),format.raw("""<div id="fetch-rhythm-week">
    """),_display_(input(form("monday"),
        '_label -> "fetchschedule.weekdays",
        mandatoryField) {(id, name, value, params) => _display_(Seq[Any](format.raw("""
        """),format.raw("""<div """),_display_(buildArgs(form("monday"), params ++ List('noformcontrol -> true))),format.raw(""">
            """),_display_(for(d <- Array("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")) yield {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="form-check form-check-inline">
                    """),_display_(defining("true" == fieldValue(form, d)) {v => _display_(Seq[Any](format.raw("""
                        """),_display_(defining(if(v) "checked" else "") {checkedValue => _display_(Seq[Any](format.raw("""
                            """),format.raw("""<input class="form-check-input" type="checkbox" id=""""),_display_(d),format.raw("""" value="true" name=""""),_display_(d),format.raw("""" """),_display_(checkedValue),format.raw("""
                                """),_display_(if(!isNew && (isNew || !inEditMode)) {_display_(Seq[Any](format.raw("""
                                    """),format.raw("""disabled="true"""")))} else {null}),format.raw(""">
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                """),format.raw("""<p class="form-check-label-inline">"""),_display_(Messages("general.weekday.short." + d)),format.raw("""</p>
                </div>
            """)))}),format.raw("""
        """),format.raw("""</div>
    """),_display_(if(isNew || (!isNew && inEditMode)) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<div>
            <button type="button" class="btn btn-secondary" id="select_all_button">
            """),_display_(Messages("general.all")),format.raw("""
            """),format.raw("""</button>
            <button type="button" class="btn btn-secondary" id="select_weekdays_button">
            """),_display_(Messages("fetchschedule.selectWeekDays")),format.raw("""
            """),format.raw("""</button>
        </div>
    """)))} else {null}),format.raw("""
    """)))}),format.raw("""
    """),format.raw("""</div>

    <div id="fetch-rhythm-month">
        """),_display_(input(form("caldays"),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.days"),
            mandatoryField) {(id, name, value, params) => _display_(Seq[Any](format.raw("""
            """),format.raw("""<div """),_display_(buildArgs(form("caldays"), params ++ List('noformcontrol -> true))),format.raw(""">
                """),_display_(for(d <- (1 to 31).toArray) yield {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div class="form-check form-check-inline">
                        """),_display_(defining("true" == fieldValue(form, "day" + String.valueOf(d))) {v => _display_(Seq[Any](format.raw("""
                            """),_display_(defining(if(v) "checked" else "") {checkedValue => _display_(Seq[Any](format.raw("""
                                """),format.raw("""<input class="form-check-input" type="checkbox" id="day"""),_display_(d),format.raw("""" value="true" name="day"""),_display_(d),format.raw("""" """),_display_(checkedValue),format.raw("""
                                    """),_display_(if(!isNew && (isNew || !inEditMode)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""disabled="true"""")))} else {null}),format.raw(""">
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """),format.raw("""<p class="form-check-label-inline">"""),_display_(String.valueOf(d)),format.raw("""</p>
                    </div>
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}),format.raw("""

        """),_display_(input(form("months"),
            '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.taxoffice.periodType.MONTH"),
            mandatoryField) {(id, name, value, params) => _display_(Seq[Any](format.raw("""
            """),format.raw("""<div """),_display_(buildArgs(form("months"), params ++ List('noformcontrol -> true))),format.raw(""">
                """),_display_(for(d <- (0 to 11).toArray) yield {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div class="form-check form-check-inline">
                        """),_display_(defining("true" == fieldValue(form, "month" + String.valueOf(d + 1))) {v => _display_(Seq[Any](format.raw("""
                            """),_display_(defining(if(v) "checked" else "") {checkedValue => _display_(Seq[Any](format.raw("""
                                """),format.raw("""<input class="form-check-input" type="checkbox" id="month"""),_display_(d + 1),format.raw("""" value="true" name="month"""),_display_(d + 1),format.raw("""" """),_display_(checkedValue),format.raw("""
                                    """),_display_(if(!isNew && (isNew || !inEditMode)) {_display_(Seq[Any](format.raw("""
                                        """),format.raw("""disabled="true"""")))} else {null}),format.raw(""">
                            """)))}),format.raw("""
                        """)))}),format.raw("""
                    """),format.raw("""<p class="form-check-label-inline">"""),_display_(SchedulerForm.getMonthName(d, messages.lang().locale)),format.raw("""</p>
                    </div>
                """)))}),format.raw("""
                """),_display_(if(isNew || (!isNew && inEditMode)) {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<div>
                        <button type="button" class="btn btn-secondary" id="select_all_month_button">
                        """),_display_(Messages("general.all")),format.raw("""
                        """),format.raw("""</button>
                        <button type="button" class="btn btn-secondary" id="select_all_quarter_button">
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.taxoffice.periodType.QUARTER")),format.raw("""
                        """),format.raw("""</button>
                    </div>
                """)))} else {null}),format.raw("""
            """),format.raw("""</div>
        """)))}),format.raw("""
    """),format.raw("""</div>


    """),_display_(select(form("onceADay"),
        options = FetchSchedule.getRepeatOptions(messages),
        '_label -> "fetchschedule.fetchtime",
        mandatoryField,
        disableArg
    )),format.raw("""

    """),format.raw("""<div id="fetch-rhythm-daily">
    """),_display_(timeinput(form("dailyHours"),
        disableArg)(form("dailyMins"),
        'disabled -> true)('_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.timeOfDay"),
        mandatoryField
    )),format.raw("""
    """),format.raw("""</div>

    <div id="fetch-rhythm-interval">
        """),_display_(select(form("interval"),
            options = FetchSchedule.getIntervals(messages, false),
            '_label -> "fetchschedule.intervalSize",
            mandatoryField,
            disableArg
        )),format.raw("""

        """),_display_(timeinput(form("startHours"),
            disableArg)(form("startMinute"),
            'disabled -> true,
            'value -> "00")('_label -> Messages("fetchschedule.startTime"),
            mandatoryField
        )),format.raw("""

        """),_display_(timeinput(form("endHours"),
            disableArg)(form("endMinute"),
            'disabled -> true)('_label -> Messages("fetchschedule.lastFetch"),
            mandatoryField
        )),format.raw("""
    """),format.raw("""</div>

    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),_display_(if(!inEditMode && !isNew) {_display_(Seq[Any](format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" id="back-button" href=""""),_display_(routes.FetchSchedule.index()),format.raw("""">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.back")),format.raw("""</a>
        """)))} else {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("scheduleform_submit", Messages("general.submit"))),format.raw("""
            """),_display_(if(inEditMode && !isNew) {_display_(Seq[Any](format.raw("""
                """),format.raw("""<a class="btn btn-secondary" role="button" href=""""),_display_(routes.FetchSchedule.edit(schedulerId)),format.raw("""" id="no_edit_button">
                """),_display_(Messages("bank.edit.reject")),format.raw("""
                """),format.raw("""</a>
            """)))} else {null}),format.raw("""
            """),format.raw("""<a class="btn btn-secondary" role="button" id="back-button" href=""""),_display_(routes.FetchSchedule.index()),format.raw("""">"""),_display_(Messages("general.abort")),format.raw("""</a>
        """)))}),format.raw("""
    """)))}),format.raw("""
"""))
    }
  }

  /**
   * Uncurried entry point that takes all six values explicitly, including request, messages and
   * fieldConstructor, and hands them to apply unchanged. Because nothing is implicit here, callers
   * without those values in implicit scope can still produce the same markup apply would.
   */
  def render(form:Form[SchedulerForm],schedulerId:Integer,inEditMode:java.lang.Boolean,request:Http.Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,schedulerId,inEditMode)(request,messages,fieldConstructor)

  /**
   * Exposes the template as a curried function value. The first call takes form, schedulerId and
   * inEditMode, the second takes the request, messages and field constructor, and only the second
   * call runs apply. For example, f(form, null, true) returns a function that, given its three
   * context values, produces the new-schedule form with mandatory markers and no disabled fields.
   */
  def f:((Form[SchedulerForm],Integer,java.lang.Boolean) => (Http.Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,schedulerId,inEditMode) => (request,messages,fieldConstructor) => apply(form,schedulerId,inEditMode)(request,messages,fieldConstructor)

  /**
   * Returns this same object typed as its own singleton type, so a caller holding ref can reach
   * apply, render and f without naming the object again.
   */
  def ref: this.type = this

}
