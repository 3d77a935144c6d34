/*
 * Renders a payment filter dialog inside a form that posts to action with a CSRF token, preceded
 * by the dialog's script. The context string is turned into the flags isOpen, isSigned and
 * isPeriodic, and these decide which criteria after the amount appear. Account, payment type, text
 * and amount are rendered for every context. The amount criterion is built by hand within
 * helper.input, as a comparator select and a lower and an upper amount in one input group. The
 * script is told the context and whether the form has errors.
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.api.Filter
import de.businesslogics.banking.database.vo.{FilterComparator, User}
import models.PaymentFilterForm
import models.payments.PaymentUtils
import play.api.i18n.Messages
import play.api.mvc.Call
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.Utils
import views.html.{globalErrors, javascript, modal, submitbutton}
import views.html.forms.{buildArgs, comparePmtType, comparedates, comparetexts, select}
import views.html.helper
import views.html.helper.FieldConstructor

/**
 * Five type arguments: the filter form, the action and the list name, then request and messages.
 */
object paymentfiltermodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[Form[PaymentFilterForm],Call,String,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The filter dialog of a payments list, with the id payment_filter_modal that the lists' filter
   * buttons open. It posts to action.
   *
   * @param context The list the filter belongs to: "open", "signed", "periodic" or "template". It
   *                decides which criteria are offered, the same ones PaymentFilterForm stores for
   *                that list: execution dates only for open and signed payments, the creating user
   *                for all but templates, the locking user only for open payments, the submitting
   *                user and the state only for signed payments.
   */
  def apply(paymentFilterForm: Form[PaymentFilterForm], action: Call, context: String)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Field constructor passed implicitly to select, comparePmtType, comparetexts,
        // comparedates and helper.input.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(true)

        // The raw username from the request. getPaymentTypesForFilter and getUsers take this name
        // and not a User.
        def username: String = request.attrs.get(play.mvc.Security.USERNAME)

        // Looked up from username on each call. Only the account select uses it.
        def user: User = User.getUser(username)

        // An exact, case-sensitive match. "template" or any other value leaves all three flags
        // false, which limits the dialog to account, payment type, text and amount.
        def isOpen: Boolean = context == "open"

        def isSigned: Boolean = context == "signed"

        def isPeriodic: Boolean = context == "periodic"

        // Texts come from BankingApiMessages in the locale of the current messages.
        def label(key: String): String = getString(messages.lang.locale, key)

        // Marks the input group when one of the amount fields has an error.
        def amountInvalidClass: String =
          // One class covers the whole group, so an error on amountTo alone still marks the group
          // that also holds amountFrom.
          if (paymentFilterForm("amountFrom").hasErrors || paymentFilterForm("amountTo").hasErrors) "is-invalid" else ""

        // "has-errors" reaches the script as "true" or "false". Global form errors are listed at
        // the top of the dialog. Both amounts are bound with messages.lang() so their values are
        // formatted for that locale. amountFrom gets the helper's params plus class w-25 through
        // buildArgs, while amountTo is written with only its id, name, value and a fixed class.
        // The reset button has type button, so it submits nothing by itself.
        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(javascript("payments/paymentfiltermodal.js", "paymentfiltermodal_js")("context" -> context, "has-errors" -> paymentFilterForm.hasErrors.toString)),format.raw("""

"""),_display_(helper.form(action, 'id -> "payment_filter_form") {_display_(Seq[Any](format.raw("""
    """),_display_(helper.CSRF.formField),format.raw("""
    """),_display_(modal(label("Filter.payment.title"), 'id -> "payment_filter_modal") {_display_(Seq[Any](format.raw("""
        """),_display_(globalErrors(paymentFilterForm.globalErrors())),format.raw("""
        """),format.raw("""<p>"""),_display_(label("Filter.payment.description")),format.raw("""</p>

        """),_display_(select(paymentFilterForm("account"), PaymentUtils.getAccountsSeq(user, null, null, true, true),
            '_label -> label("GeneralMessages.account"))),format.raw("""

        """),_display_(comparePmtType(paymentFilterForm, "filterPmtType", PaymentUtils.getPaymentTypesForFilter(messages, username),
            '_label -> label("GeneralMessages.paymentType"))),format.raw("""

        """),_display_(comparetexts(paymentFilterForm, "text",
            '_label -> label("GeneralMessages.text"), 'placeholder -> Messages("payment.filter.text.placeholder"))),format.raw("""

        """),_display_(helper.input(paymentFilterForm("amountFrom", messages.lang()), '_label -> label("GeneralMessages.amount")) { (id, name, value, params) =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="input-group """),_display_(amountInvalidClass),format.raw("""">
                """),_display_(defining(paymentFilterForm("amountComparator"): play.api.data.Field) { comparatorField =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<select id=""""),_display_(comparatorField.id),format.raw("""" name=""""),_display_(comparatorField.name),format.raw("""" class="form-control form-select w-25">
                    """),_display_(for (c <- FilterComparator.Amount.values) yield {
                        // Compares the comparator's ordinal, as text, with the stored field value.
                        // With no value the fallback "-1" matches no ordinal, so nothing is marked
                        // and the browser shows the first option. For example, a stored "1"
                        // selects the constant with ordinal 1. Because options post ordinals,
                        // stored values depend on the order of FilterComparator.Amount's
                        // constants.
                        _display_(defining(if (c.ordinal.toString == comparatorField.value.getOrElse("-1")) "selected" else "") { selected =>
                            // Each option posts the ordinal and shows the text from
                            // Filter.getAmountComparatorText in the request's locale.
                            _display_(Seq[Any](format.raw("""
                        """),format.raw("""<option value=""""),_display_(c.ordinal),format.raw("""" """),_display_(selected),format.raw(""">"""),_display_(Filter.getAmountComparatorText(c, messages.lang.locale)),format.raw("""</option>""")))
                        })
                    }),format.raw("""
                    """),format.raw("""</select>
                """)))}),format.raw("""
                """),format.raw("""<input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if (value.isDefined) {_display_(Seq[Any](format.raw("""value=""""),_display_(value.get),format.raw("""" """)))} else {null}),_display_(buildArgs(paymentFilterForm("amountFrom"), params + ('class -> "w-25"))),format.raw(""">
                <span class="input-group-text">&ndash;</span>
                """),_display_(defining(paymentFilterForm("amountTo", messages.lang()): play.api.data.Field) { toField =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<input type="text" id=""""),_display_(toField.id),format.raw("""" name=""""),_display_(toField.name),format.raw("""" class="form-control w-25" """),_display_(if (toField.value.isDefined) {_display_(Seq[Any](format.raw("""value=""""),_display_(toField.value.get),format.raw("""" """)))} else {null}),format.raw(""">
                """)))}),format.raw("""
            """),format.raw("""</div>
        """)))}),format.raw("""

        """),_display_(if (isOpen || isSigned) {_display_(Seq[Any](format.raw("""
            """),_display_(comparedates(paymentFilterForm, "executionDate", null, null, true, '_label -> label("GeneralMessages.executionDate"))),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if (isOpen || isSigned || isPeriodic) {_display_(Seq[Any](format.raw("""
            """),_display_(select(paymentFilterForm("filterUser"), PaymentUtils.getUsers(username, true), '_label -> Messages("payment.creator"))),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if (isOpen) {_display_(Seq[Any](format.raw("""
            """),_display_(select(paymentFilterForm("lockingUser"), PaymentUtils.getUsers(username, true), '_label -> label("GeneralMessages.lockedBy"))),format.raw("""
        """)))} else {null}),format.raw("""

        """),_display_(if (isSigned) {_display_(Seq[Any](format.raw("""
            """),_display_(select(paymentFilterForm("submittingUser"), PaymentUtils.getUsers(username, true), '_label -> label("GeneralMessages.submitter"))),format.raw("""
            """),_display_(select(paymentFilterForm("filterState"), PaymentUtils.getStatesForFilter(messages.lang.locale), '_label -> label(Utils.getBranding.getSignedPaymentStateLabel))),format.raw("""
        """)))} else {null}),format.raw("""
    """)))} {_display_(Seq[Any](format.raw("""
        """),_display_(submitbutton("apply_payment_filter", Messages("general.submit"), 'icon -> "fa-filter")),format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw("""</button>
        """),format.raw("""<button id="payment_filter_reset_button" type="button" class="btn btn-secondary">"""),_display_(label("GeneralMessages.reset")),format.raw("""</button>
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * The uncurried form of apply, with request and messages as plain parameters.
   */
  def render(paymentFilterForm:Form[PaymentFilterForm],action:Call,context:String,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(paymentFilterForm,action,context)(request,messages)

  /**
   * A curried function value: form, action and context first, then request and messages.
   */
  def f:((Form[PaymentFilterForm],Call,String) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (paymentFilterForm,action,context) => (request,messages) => apply(paymentFilterForm,action,context)(request,messages)

  /**
   * Returns the template object itself.
   */
  def ref: this.type = this

}
