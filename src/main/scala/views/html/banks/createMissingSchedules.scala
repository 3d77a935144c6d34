/*
 * Renders the HTML page where a user chooses which missing fetch schedules to create, one card
 * section per bank. `apply` walks the map of bank settings to missing scheduler details and, for
 * each pair, emits a checkbox and a frequency select. These are named under
 * `selectedSchedules[<bankId>_<schedulerTypeId>]`, so that posting to
 * `routes.FetchSchedule.createMissingSchedules` binds them back into `CreateMissingSchedulesForm`.
 * The same form object feeds both the pre-filled values and the error display, so re-rendering a
 * rejected submission restores the user's choices. `render` and `f` are alternative entry points
 * that all end in `apply`.
 */
package views.html.banks

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import controllers.routes

import play.data.{Form => JavaForm}
import play.mvc.{Call, Http}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.BankSettings
import models.CreateMissingSchedulesForm
import views.Utils
import views.html.{bankiconandname, cardheaderinfo, globalErrors, helper, javascript, main, submitbutton}
import views.html.forms.free

/**
 * Template singleton taking five values: the per-bank map, the bound form, the cancel target, the
 * request and the messages.
 */
object createMissingSchedules extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[java.util.Map[BankSettings, java.util.List[controllers.FetchSchedule.MissingSchedulerDetails]],JavaForm[CreateMissingSchedulesForm],Call,Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the whole page in one pass. The request is needed for the CSRF token and the messages
   * for every label. `redirectTo` is only used as the href of the cancel link, so leaving the page
   * never submits the form.
   */
  def apply(missingSchedulerTypesPerBank: java.util.Map[BankSettings, java.util.List[controllers.FetchSchedule.MissingSchedulerDetails]], form:JavaForm[CreateMissingSchedulesForm], redirectTo: Call)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Wraps the sequence built below into one HTML appendable. Each fragment is HTML-escaped
    // except those passed through `format.raw` or wrapped in `Html`.
    _display_ {
      {
/**
 * Implicit field constructor that `helper.input` picks up further down to wrap each schedule row
 * with its label. Changing the argument changes the markup around every row.
 */
implicit def implicitField: helper.FieldConstructor = Utils.getFormFieldConstructor(false)

// Marks an option as selected when it equals the current value of the given form field
def selectOptionSelectedValue(fieldHtmlId: String, optionKey: String)= {{
    // Example: if the submitted form holds `x` for `selectedSchedules[5_7].frequency`, only the
    // option whose key is `x` gets the attribute.
    if(form(fieldHtmlId).value().isPresent() && optionKey.equals(form(fieldHtmlId).value().get())) {
        // Emits the boolean `selected=""` attribute unescaped; wrapping it in `Html` keeps the
        // quotes from being escaped.
        Html("""selected=""""")
    } else {
        // Empty fragment, so non-matching options get no extra attribute.
        Html("")
    }
}}


// Body layout: a CSRF field and global errors come first, then one list item per bank with "all"
// and "none" buttons, then one row per missing scheduler type. The buttons' ids end in the bank
// id, e.g. `select_all_button_5`, so the loaded script can find them. For bank 5 and scheduler
// type `bka`, the key is `5_bka`. The checkbox is then named `<name>.selected` with value `true`,
// and the select `<name>.frequency` with id `<id>_frequency`. The checkbox is pre-checked only
// when the form's `.selected` value reads as true, with a missing value counting as false. Only
// keys ending in `_bka` get the extra warning div, which starts with class `hidden`. Its id,
// `selectedSchedules_<key>_frequency_warning`, is what ties it to that row's frequency select.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("fetchschedule.createMissing.header"), Messages("fetchschedule.createMissing.lead")) {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("settings/createMissingSchedules.js", "createmissingschedules_js")()),format.raw("""

    """),_display_(free() {_display_(Seq[Any](format.raw("""
        """),_display_(helper.form(routes.FetchSchedule.createMissingSchedules, Symbol("id") -> "createMissingSchedules_form") {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField(request.asScala)),format.raw("""

            """),_display_(globalErrors(form.globalErrors())),format.raw("""

            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(Messages("fetchschedule.createMissing.header"), Messages("fetchschedule.createMissing.lead"))),format.raw("""
                """),format.raw("""<div class="card-body">
                    <p>"""),_display_(Html(Messages("fetchschedule.createMissing.instruction"))),format.raw("""</p>
                </div>
                <ul class="list-group list-group-flush">
                """),_display_(for(missingSchedulerTypesForBankUser <- missingSchedulerTypesPerBank) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(defining(missingSchedulerTypesForBankUser._1) { bankSettings =>_display_(Seq[Any](format.raw("""
                        """),format.raw("""<li class="list-group-item">
                            """),_display_(free(Symbol("_class") -> "form-header") {_display_(Seq[Any](format.raw("""
                                """),format.raw("""<h4>"""),_display_(bankiconandname(bankSettings)),format.raw("""</h4>
                            """)))}),format.raw("""

                        """),format.raw("""<div class="row mb-3 ">
                            <label class="col-sm-3 col-form-label text-end fw-bold"></label>
                            <div class="col-sm-8 col-md-7 col-lg-6">
                                <div class="input-group">
                                    <button type="button" class="btn btn-secondary bl-button-icon" id="select_all_button_"""),_display_(bankSettings.getBankId),format.raw("""">
                                    """),_display_(Messages("general.all")),format.raw("""
                                    """),format.raw("""</button>

                                    <button type="button" class="btn btn-secondary" id="select_none_button_"""),_display_(bankSettings.getBankId),format.raw("""">
                                    """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.none")),format.raw("""
                                    """),format.raw("""</button>
                                </div>
                            </div>
                        </div>

                            """),_display_(for(missingSchedulerType <- missingSchedulerTypesForBankUser._2) yield {_display_(Seq[Any](format.raw("""
                                """),_display_(defining(s"${bankSettings.getBankId}_${missingSchedulerType.getSchedulerType.getId}") { scheduleKey =>_display_(Seq[Any](format.raw("""
                                    """),_display_(helper.input(form("selectedSchedules[" + scheduleKey + "]"), Symbol("_label") -> missingSchedulerType.getSchedulerType.getLabel(messages)) { (id, name, value, args) =>_display_(Seq[Any](format.raw("""
                                        """),format.raw("""<div class="input-group mb-3" title=""""),_display_(messages.at("bankdetails.ordertypefetch")),format.raw(""": """),_display_(missingSchedulerType.getOrderOrFileTypesAsString),format.raw("""">
                                        """),_display_(defining(CreateMissingSchedulesForm.ScheduleParameters.fromString(value.get)) { inputs =>_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<div class="input-group-text">
                                                <input type="checkbox" id=""""),_display_(id),format.raw("""" name=""""),_display_(name + ".selected"),format.raw("""" value="true" class="form-check-input mt-0"
                                                    """),_display_(if(form("selectedSchedules[" + scheduleKey + "].selected").value().getOrElse("false").toBoolean) {_display_(Seq[Any](format.raw("""
                                                        """),format.raw("""checked=""""")))} else null),format.raw(""">
                                            </div>
                                            <select id=""""),_display_(id),format.raw("""_frequency" name=""""),_display_(name + ".frequency"),format.raw("""" class="form-control form-select">
                                            """),_display_(for((k, v) <- CreateMissingSchedulesForm.getSelectableFrequencyTypes(messages)) yield {_display_(Seq[Any](format.raw("""
                                                """),format.raw("""<option value=""""),_display_(k),format.raw("""" """),_display_(selectOptionSelectedValue("selectedSchedules[" + scheduleKey + "].frequency", k)),format.raw(""">"""),_display_(v),format.raw("""</option>
                                            """)))}),format.raw("""
                                            """),format.raw("""</select>
                                        """),_display_(if(scheduleKey.endsWith("_bka")) {_display_(Seq[Any](format.raw("""
                                            """),format.raw("""<div id="selectedSchedules_"""),_display_(scheduleKey),format.raw("""_frequency_warning" class="invalid-feedback hidden">
                                            """),_display_(Messages("fetchschedule.createMissing.bkaWarning")),format.raw("""
                                            """),format.raw("""</div>
                                        """)))} else null),format.raw("""
                                        """)))}),format.raw("""
                                        """),format.raw("""</div>
                                    """)))}),format.raw("""
                                """)))}),format.raw("""
                            """)))}),format.raw("""
                        """),format.raw("""</li>
                    """)))}),format.raw("""
                """)))}),format.raw("""
                """),format.raw("""</ul>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("submit-button", Messages("fetchschedule.createMissing.submit"), Symbol("icon") -> "fa-tasks")),format.raw("""
                    """),format.raw("""<a href=""""),_display_(redirectTo),format.raw("""" class="btn btn-secondary" role="button" id="cancel-button">
                    """),_display_(Messages("general.abort")),format.raw("""
                    """),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same as `apply`, but with the request and messages passed explicitly instead of implicitly.
  def render(missingSchedulerTypesPerBank:java.util.Map[BankSettings, java.util.List[controllers.FetchSchedule.MissingSchedulerDetails]],form:JavaForm[CreateMissingSchedulesForm],redirectTo:Call,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(missingSchedulerTypesPerBank,form,redirectTo)(request,messages)

  // Curried function form of `apply`: the first call fixes the map, form and cancel target, and
  // the second supplies the request and messages.
  def f:((java.util.Map[BankSettings, java.util.List[controllers.FetchSchedule.MissingSchedulerDetails]],JavaForm[CreateMissingSchedulesForm],Call) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (missingSchedulerTypesPerBank,form,redirectTo) => (request,messages) => apply(missingSchedulerTypesPerBank,form,redirectTo)(request,messages)

  // Returns this same template object with its singleton type.
  def ref: this.type = this

}
