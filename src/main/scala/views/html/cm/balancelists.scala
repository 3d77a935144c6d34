package views.html.cm

import controllers.routes
import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.User
import views.Utils
import controllers.util.SortingHandler
import models.BalancelistsDatepickerForm
import play.api.i18n.Messages
import play.data.Form
import play.mvc.Security
import play.mvc.Http.Request
import play.twirl.api.Html
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader
import views.html.{globalErrors, javascript, main, modal, navbar, navbarbutton, submitbutton}
import views.html.forms.{datepicker, number, radiogroup}
import views.html.helper
import views.html.helper.form

/**
 * Takes fourteen values: the twelve page arguments, then the request and the messages. The type
 * arguments of Template14 must match render exactly, so adding or reordering a parameter means
 * changing apply, render, f and this list together.
 */
object balancelists extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template14[de.businesslogics.banking.database.vo.CmValueGroup,Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],java.util.Date,Integer,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,controllers.util.SortingHandler,play.data.Form[models.BalancelistsDatepickerForm],play.data.Form[models.NewValueGroupForm],play.data.Form[models.NewValueGroupForm],play.data.Form[models.DeleteBalancelistGroupForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import views.Utils.getFormFieldConstructor

  /**
 * This page shows a number of balance lists for the user selects by the 'group' parameter.
 * The balance list group can be changed by choosing another balance list group in the toolbar of this page
 * Furthermore a range of dates is selected when the user opens this page.
 * The range is defined by the following parameters:
 * @param group					Contains the information about the balance list the user opened this page with
 * @param data					This array contains all important information about each entry in a balance list
 * @param dateFrom		  The date entry which is shown in the first row of each balance list
 * @param dateCount			The number of dates the user wants to see (= number of balance list entries the user wants to see)
 * @param dateAsc			  Sort order of the dates.
 * @param valueBalances	Show all balances and not only the statement free ones.
 * @param balancesWithAdvices Whether the balance list table shows the balances with advices.
 * @param sorting				The sorting of the balance list table
 * @param dateForm			The form contains the information for the start date of the balance list, the number of the
 *                    balance lists and a flag for the sorting of the dates
 * @param newGroupForm The form contains the name for a new balance list group which is given by the user.
 * @param editGroupForm The form contains the name for the new balance list group name which is given by the user.
 * @param deleteGroupForm The form contains a flag that the user is sure he wants to delete the group.
 */
  def apply(
    group: de.businesslogics.banking.database.vo.CmValueGroup,
    data: Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],
    dateFrom: java.util.Date,
    dateCount: java.lang.Integer,
    dateAsc: java.lang.Boolean,
    valueBalances: java.lang.Boolean,
    balancesWithAdvices: java.lang.Boolean,
    sorting: SortingHandler,
    dateForm: Form[models.BalancelistsDatepickerForm],
    newGroupForm: Form[models.NewValueGroupForm],
    editGroupForm: Form[models.NewValueGroupForm],
    deleteGroupForm: Form[models.DeleteBalancelistGroupForm]
  )(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the sequence below into a single HtmlFormat.Appendable that is the whole page.
    _display_ {
      {
        // field constructor used by all form helpers of this page
        implicit def implicitFieldConstructor: views.html.helper.FieldConstructor = getFormFieldConstructor(true)
        def user = User.getUser(request.attrs().get(Security.USERNAME))

// Elements render in this order: the script parameters for the groups, the toolbar, the group
// modals, the date form, the chart and then the table. Every link and the form action carry
// valueBalances, so printing, the export and a date change keep the current balance mode. Text in
// format.raw is written out as it stands, while the other values go through _display_, which
// escapes plain strings as HTML. The CSRF field sits inside the form so that the date submit
// carries the token. The modal gets data-has-error from dateForm.hasErrors, which marks whether
// the last date submit failed. The min 1 and max 20 on dateCount limit the input only in the
// browser. The datepicker and number fields show dateFrom, formatted for the message locale, and
// dateCount as their values.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""


"""),_display_(main(
        Messages("balancelists.title"),
        Messages("balancelists.lead"),
        views.Menu.Balancelists, "statements/balance-lists") {_display_(Seq[Any](format.raw("""

    """),_display_(javascript("cm/balancelists.js", "balancelists_js")("params" -> controllers.BalanceLists.loadJsParametersForGroups(request))),format.raw("""

    """),_display_(navbar('id -> "balanceslist_actions_menu", 'class -> "bl-action-menu") {_display_(Seq[Any](format.raw("""
        """),_display_(navbarbutton("balancelists.dates.change", "fa fa-calendar-days", 'modal -> "datepicker-modal")),format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.print"), "fa fa-print", 'link -> routes.BalanceLists.print(valueBalances))),format.raw("""
        """),_display_(navbarbutton(BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.exportOverview"), "fa fa-file-export", 'link -> routes.BalanceLists.createCSVExport(valueBalances))),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(balancelistsgroupselection(group, valueBalances, false)),format.raw("""
    """)))}),format.raw("""

    """),_display_(balancelistsgroupmodals(newGroupForm, editGroupForm, deleteGroupForm, valueBalances, group)),format.raw("""

    """),_display_(form(action = routes.BalanceLists.balancelists_form(valueBalances)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        """),_display_(modal("balancelists.dates.change", 'id -> "datepicker-modal", Symbol("data-has-error") -> (dateForm.hasErrors)) {_display_(Seq[Any](format.raw("""
            """),_display_(globalErrors(dateForm.globalErrors)),format.raw("""
            """),_display_(datepicker(dateForm("dateFrom", messages.lang()), null, null, true, '_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.openingDate"), 'value -> Utils.getDatePickerFormattedDate(messages.lang().locale, dateFrom))),format.raw("""
            """),_display_(number(dateForm("dateCount"), '_label -> BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.dateCount"), 'value -> dateCount, 'min -> "1", 'max-> "20")),format.raw("""
            """),_display_(radiogroup(dateForm("dateSort"), BalancelistsDatepickerForm.getDateSortOptions(messages), '_label -> messages.at("balancelists.datecol"), 'class -> "form-inline bl-radio-button", 'description -> Html(BalancelistsDatepickerForm.getExample(messages)))),format.raw("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),_display_(submitbutton("balancelists_dates_submit", Messages("general.submit"))),format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
            <button id="balancelists_dates_reset_button" type="button" class="btn btn-secondary">
            """),_display_(BankingApiMessages.getString(messages.lang().locale,"GeneralMessages.reset")),format.raw("""
            """),format.raw("""</button>
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(balancelistchart(data, Messages("balances.graph"), collapsed = true)),format.raw("""
    """),_display_(balanceliststable(data, dateFrom, dateCount, dateAsc, valueBalances, balancesWithAdvices, sorting, false)),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Same as apply, but the request and the messages are passed as plain arguments instead of
  // implicits. The argument order must stay in line with the Template14 type arguments.
  def render(group:de.businesslogics.banking.database.vo.CmValueGroup,data:Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],dateFrom:java.util.Date,dateCount:java.lang.Integer,dateAsc:java.lang.Boolean,valueBalances:java.lang.Boolean,balancesWithAdvices:java.lang.Boolean,sorting:SortingHandler,dateForm:Form[models.BalancelistsDatepickerForm],newGroupForm:Form[models.NewValueGroupForm],editGroupForm:Form[models.NewValueGroupForm],deleteGroupForm:Form[models.DeleteBalancelistGroupForm],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(group,data,dateFrom,dateCount,dateAsc,valueBalances,balancesWithAdvices,sorting,dateForm,newGroupForm,editGroupForm,deleteGroupForm)(request,messages)

  // Curried form of apply: the twelve page arguments first, then the request and the messages.
  def f:((de.businesslogics.banking.database.vo.CmValueGroup,Array[de.businesslogics.banking.mt940.api.ValueBalancesDataProvider#Data],java.util.Date,Integer,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,SortingHandler,Form[models.BalancelistsDatepickerForm],Form[models.NewValueGroupForm],Form[models.NewValueGroupForm],Form[models.DeleteBalancelistGroupForm]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (group,data,dateFrom,dateCount,dateAsc,valueBalances,balancesWithAdvices,sorting,dateForm,newGroupForm,editGroupForm,deleteGroupForm) => (request,messages) => apply(group,data,dateFrom,dateCount,dateAsc,valueBalances,balancesWithAdvices,sorting,dateForm,newGroupForm,editGroupForm,deleteGroupForm)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
