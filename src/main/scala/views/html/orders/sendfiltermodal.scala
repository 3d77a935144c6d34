/*
 * Renders a filter dialog as a modal inside a form that posts to action with a CSRF field, and
 * loads sendfiltermodal.js with the dialog id and whether the form has errors. The fields are
 * bank, an originator account only when showAccount is set, payment type, order type and order
 * number, then either a signed select or a state select, then date, an amount range and sender.
 * filterType picks among these: DS_OVERVIEW shows the signed select, every other type shows the
 * state select, and only SENT_FILES adds the state comparator and the sender and sending-time
 * labels. The option lists come from local defs built from the user, the locale and the
 * FilterComparator enums. The footer holds submit, abort and reset buttons whose ids are derived
 * from id.
 */
package views.html.orders

import controllers.util.GeneralUtils
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.{FilterComparator, User}
import de.businesslogics.banking.database.vo.SendFilter.SendFilterType
import models.SendFilterForm
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import views.html.{globalErrors, helper, javascript, modal, submitbutton}
import views.html.forms.{comparePmtType, comparedates, comparetexts, select}

/**
 * Filter dialog of the lists of sent orders and of distributed signature (EDS) orders, taking seven
 * arguments and then the request and the messages.
 */
object sendfiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[play.api.mvc.Call,String,String,User,play.data.Form[SendFilterForm],SendFilterType,Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The filter fields depend on the list: sent orders filter by state with a comparator, signed and
   * rejected EDS orders by their state, open EDS orders by whether they are signed; EDS orders name
   * the sender the submitter. showAccount adds the originator account.
   *
   * @param action the filter action the dialog submits to
   * @param id the id of the dialog, which the button opening it names
   */
  def apply(action: play.api.mvc.Call, id: String, title: String, user: User, form: play.data.Form[SendFilterForm], filterType: SendFilterType, showAccount: Boolean)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // The local defs below are evaluated again at each reference. For example, accounts runs both
    // bank queries every time it is used.
    _display_ {
      {

/**
 * The filter dialog passes true here, while the send file page passes false. The select,
 * comparetexts and helper.input calls below pick up this constructor implicitly.
 */
implicit def implicitFieldConstructor: helper.FieldConstructor = views.Utils.getFormFieldConstructor(true)

/**
 * getString keys such as "GeneralMessages.bank" are resolved with this locale.
 */
def locale = messages.lang.locale

/**
 * This flag decides three things: whether the state comparator select appears, the argument to
 * getStatesForFilter (its negation), and whether the sender and time labels say sender and sending
 * time.
 */
def isSentFiles: Boolean = filterType == SendFilterType.SENT_FILES

/**
 * Only DS_OVERVIEW swaps the state input for the signed select. Any filterType other than
 * SENT_FILES or DS_OVERVIEW gets the state select without a comparator and the submitter labels.
 */
def isDsOverview: Boolean = filterType == SendFilterType.DS_OVERVIEW

// the banks of the user with an empty entry first
def banks = GeneralUtils.getBanks(user.getName, true)

// All accounts of the user's banks; "-1" heads the list and stands for no account.
def accounts: Seq[(String, String)] = {
  // Collects the bank ids passed to SendFilterForm.getAccountsSeq, as a Java list.
  val bankIds = new java.util.ArrayList[String]()
  // "-1" is added before every bank id, so it is always the first element.
  bankIds.add("-1")
  // Only the key of each bank pair, the bank id, is added. The label is dropped.
  for ((bankId, _) <- GeneralUtils.getBanks(user.getName, false)) bankIds.add(bankId)
  // Only the entry under "-1" of the returned map is used. If the call, the lookup or the
  // conversion throws, Try falls back to the single option ("-1" -> ""), so the account select
  // still renders with one empty choice.
  scala.util.Try(SendFilterForm.getAccountsSeq(user.getName, bankIds).get("-1").toSeq).getOrElse(Seq("-1" -> ""))
}

// the option values of the amount comparator are the ordinals of FilterComparator.Amount
def amountComparators: Seq[(String, String)] =
  ("" -> "") +: FilterComparator.Amount.values.toSeq.map(c => c.ordinal.toString -> getString(locale, "Filter.amount." + c.name))

/**
 * Unlike the amount list, this one has no empty entry. When the form holds no comparator value, no
 * option is marked selected and the browser shows the first one. Each option value is the ordinal
 * as a string, and its label comes from "Filter.sendState." plus the constant name.
 */
def stateComparators: Seq[(String, String)] =
  FilterComparator.SendState.values.toSeq.map(c => c.ordinal.toString -> getString(locale, "Filter.sendState." + c.name))

/**
 * The posted isSigned values are "", "false" and "true", with the empty option first.
 */
def signedOptions: Seq[(String, String)] =
  Seq("" -> "", "false" -> Messages("sent.filter.signed"), "true" -> Messages("sent.filter.notSigned"))

/**
 * Only SENT_FILES gets the sender label. DS_OVERVIEW and every other type get the submitter label.
 */
def senderLabel: String = getString(locale, if (isSentFiles) "GeneralMessages.sender" else "GeneralMessages.submitter")

// An option is marked selected when the field's Option value contains its key. For a stored state
// comparator "1", the option with value "1" gets " selected". The state and amountFrom inputs use
// the id, name and value from the helper.input callback, while stateComparator, amountComparator
// and amountTo read the form directly. The block after modal is the footer. With id "x", the
// buttons get the ids "x_submit_button" and "x_reset_button", the names sendfiltermodal.js is
// given through id.
Seq[Any](format.raw("""
"""),_display_(javascript("orders/sendfiltermodal.js", "sendfiltermodal_js")("id" -> id, "has-errors" -> form.hasErrors.toString)),format.raw("""

"""),_display_(helper.form(action) {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal(title, 'id -> id) {_display_(Seq[Any](format.raw("""
        """),_display_(globalErrors(form.globalErrors)),format.raw("""
        """),_display_(select(form("bank"), options = banks, '_label -> getString(locale, "GeneralMessages.bank"))),format.raw("""
        """),_display_(if (showAccount) {_display_(Seq[Any](format.raw("""
        """),_display_(select(form("account"), options = accounts, '_label -> getString(locale, "GeneralMessages.originatorAccount"))),format.raw("""
        """)))} else null),format.raw("""
        """),_display_(comparePmtType(form, "filterPmtType", PaymentUtils.getPaymentTypesForFilter(messages, user.getName), '_label -> getString(locale, "GeneralMessages.paymentType"))),format.raw("""
        """),_display_(comparetexts(form, "orderType", '_label -> getString(locale, "GeneralMessages.orderType"), 'maxlength -> 255)),format.raw("""
        """),_display_(comparetexts(form, "orderNumber", '_label -> getString(locale, "GeneralMessages.orderNumber"))),format.raw("""
        """),_display_(if (isDsOverview) {_display_(Seq[Any](format.raw("""
        """),_display_(select(form("isSigned"), options = signedOptions, '_label -> getString(locale, "GeneralMessages.signed"))),format.raw("""
        """)))} else {_display_(Seq[Any](format.raw("""
        """),_display_(helper.input(form("state"), '_label -> getString(locale, views.Utils.getBranding.getSignedPaymentStateLabel)) { (fieldId, name, value, params) =>_display_(Seq[Any](format.raw("""
            <div class="input-group">
                """),_display_(if (isSentFiles) {_display_(Seq[Any](format.raw("""<select id=""""),_display_(form("stateComparator").id),format.raw("""" name=""""),_display_(form("stateComparator").name),format.raw("""" class="form-control form-select w-25">
                    """),_display_(for ((key, text) <- stateComparators) yield {_display_(Seq[Any](format.raw("""<option value=""""),_display_(key),format.raw("""""""),_display_(if (form("stateComparator").value.contains(key)) " selected" else ""),format.raw(""">"""),_display_(text),format.raw("""</option>
                    """)))}),format.raw("""</select>
                """)))} else null),format.raw("""<select id=""""),_display_(fieldId),format.raw("""" name=""""),_display_(name),format.raw("""" class="form-control form-select">
                    """),_display_(for ((key, text) <- controllers.Sent.getStatesForFilter(!isSentFiles, locale)) yield {_display_(Seq[Any](format.raw("""<option value=""""),_display_(key),format.raw("""""""),_display_(if (value.contains(key)) " selected" else ""),format.raw(""">"""),_display_(text),format.raw("""</option>
                    """)))}),format.raw("""</select>
            </div>
        """)))}),format.raw("""
        """)))}),format.raw("""
        """),_display_(comparedates(form, "date", null, null, false, '_label -> getString(locale, if (isSentFiles) "GeneralMessages.sendingTime" else "GeneralMessages.submissionTime"))),format.raw("""
        """),_display_(helper.input(form("amountFrom"), '_label -> getString(locale, "GeneralMessages.amount")) { (fieldId, name, value, params) =>_display_(Seq[Any](format.raw("""
            <div class="input-group">
                <select id=""""),_display_(form("amountComparator").id),format.raw("""" name=""""),_display_(form("amountComparator").name),format.raw("""" class="form-control form-select w-25">
                    """),_display_(for ((key, text) <- amountComparators) yield {_display_(Seq[Any](format.raw("""<option value=""""),_display_(key),format.raw("""""""),_display_(if (form("amountComparator").value.contains(key)) " selected" else ""),format.raw(""">"""),_display_(text),format.raw("""</option>
                    """)))}),format.raw("""</select>
                <input type="text" inputmode="decimal" id=""""),_display_(fieldId),format.raw("""" name=""""),_display_(name),format.raw("""" class="form-control" value=""""),_display_(value.getOrElse("")),format.raw("""">
                <span class="input-group-text">&ndash;</span>
                <input type="text" inputmode="decimal" id=""""),_display_(form("amountTo").id),format.raw("""" name=""""),_display_(form("amountTo").name),format.raw("""" class="form-control" value=""""),_display_(form("amountTo").value.getOrElse("")),format.raw("""">
            </div>
        """)))}),format.raw("""
        """),_display_(comparetexts(form, "sender", '_label -> senderLabel)),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton(id + "_submit_button", Messages("general.submit"), 'icon -> "fa-filter")),format.raw("""
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        <button id=""""),_display_(id),format.raw("""_reset_button" type="button" class="btn btn-secondary">"""),_display_(getString(locale, "GeneralMessages.reset")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // The same as apply, with the request and the messages passed as the last two arguments.
  def render(action:play.api.mvc.Call,id:String,title:String,user:User,form:play.data.Form[SendFilterForm],filterType:SendFilterType,showAccount:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(action,id,title,user,form,filterType,showAccount)(request,messages)

  // This is apply as a curried function value, taking the seven page arguments first and then the
  // request and messages.
  def f:((play.api.mvc.Call,String,String,User,play.data.Form[SendFilterForm],SendFilterType,Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (action,id,title,user,form,filterType,showAccount) => (request,messages) => apply(action,id,title,user,form,filterType,showAccount)(request,messages)

  // Returns this template object itself.
  def ref: this.type = this

}
