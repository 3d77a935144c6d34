/*
 * Renders a read-only HTML summary of an HvtPaymentForm, split into originator, recipient,
 * optional presenter and other-holder cards, and payment details. Every field is drawn with the
 * helper text or select call, marked readonly or disabled, and laid out by the implicit field
 * constructor. Most labels are looked up through BankingApiMessages for the locale of the implicit
 * Messages. Many labels depend on the data: the isCredit flag swaps party names, and regex checks
 * on account and bank-code values choose between IBAN/BIC and domestic wording. The private
 * selectContainsAccountId decides whether the originator appears as an account select or as plain
 * text fields.
 */
package views.html.orders

import play.twirl.api.{BaseScalaTemplate, Format}
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.data._
import play.mvc.Security
import de.businesslogics.banking.api.BankingApiMessages

import views.Utils
import views.html.helper
import views.html.forms._

/**
 * Singleton template taking four parameters (form, request, messages, field constructor), so
 * callers can use it through the generic Template4 interface as well as through apply.
 */
object hvtpayment extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Form[models.HvtPaymentForm],play.mvc.Http.Request,play.i18n.Messages,helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

/**
 * Only the form is passed explicitly, and the request, messages and field constructor are taken
 * implicitly. The request supplies the USERNAME attribute used to list the user's accounts.
 */
def apply/*2.2*/(form: Form[models.HvtPaymentForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
        // Joins the sequence of raw markup and rendered fields, in order, into a single
        // HtmlFormat.Appendable; branches that render nothing contribute null instead of markup.
        _display_ {
        

// Sections come out in this order: originator name (only if non-empty), originator account, a
// rule, recipient fields, a rule, presenter card, other-holder card, amount, purpose, optional
// details and comment, and execution date. For account fields, a value matching
// RegularExpressions.IBAN gets the "iban" label, and any other value, including an empty one, gets
// "accountNumber". Bank codes follow the same pattern with BIC versus "bankleitzahl". When
// isCredit is true the parties are labelled originator and recipient, otherwise payee and payer.
// The date is labelled executionDate only if the form holds a value and isCredit is true,
// otherwise paymentDate. Amount and executionDate are looked up together with the message
// language.
Seq[Any](format.raw/*2.61*/("""
"""),format.raw/*4.1*/("""

"""),_display_(/*6.2*/if(form.get().originatorName != null && form.get().originatorName.nonEmpty) /*6.75*/ {_display_(Seq[Any](format.raw/*6.77*/("""
    """),_display_(/*7.6*/text(form("originatorName"), 'readonly -> true, '_label -> {if (form.get().isCredit) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.originator") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.payee")})),format.raw/*7.159*/("""
""")))} else {null} ),format.raw/*8.2*/("""

"""),_display_(/*10.2*/if(selectContainsAccountId(form, request)) /*10.45*/ {_display_(Seq[Any](format.raw/*10.47*/("""
    """),_display_(/*11.6*/select(form("originatorAccountId"), models.payments.PaymentUtils.getAccountsSeq(request.attrs.get(Security.USERNAME), null, null, true, true), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.account"), 'disabled -> true)),format.raw/*11.238*/("""
""")))}/*12.3*/else/*12.7*/{_display_(Seq[Any](format.raw/*12.8*/("""
    """),_display_(/*13.6*/text(form("originatorAccount"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.IBAN.matches(Utils.fieldValue(form, "originatorAccount"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumber")})),format.raw/*13.183*/("""

    """),_display_(/*15.6*/text(form("originatorBankCode"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.BIC.matches(Utils.fieldValue(form, "originatorBankCode"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")})),format.raw/*15.189*/("""
""")))}),format.raw/*16.2*/("""

<hr>

"""),_display_(/*20.2*/text(form("recipientName"), 'readonly -> true, '_label -> {if (form.get().isCredit) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.recipient") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.payer")})),format.raw/*20.158*/("""

"""),_display_(/*22.2*/text(form("recipientAccount"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.IBAN.matches(Utils.fieldValue(form, "recipientAccount"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumber")})),format.raw/*22.185*/("""

"""),_display_(/*24.2*/text(form("recipientBankCode"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.BIC.matches(Utils.fieldValue(form, "recipientBankCode"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")})),format.raw/*24.191*/("""

<hr>

"""),_display_(/*28.2*/if(Utils.fieldValue(form,"presenterName") != null && Utils.fieldValue(form, "presenterName").nonEmpty) /*28.102*/ {_display_(Seq[Any](format.raw/*28.104*/("""
    """),format.raw/*29.5*/("""<div class="card">
        <div class="card-body">
            """),_display_(/*31.14*/text(form("presenterName"), '_label -> "despaymentdetails.accountholderrole.presenter", 'readonly -> true)),format.raw/*31.117*/("""

            """),_display_(/*33.14*/if(Utils.fieldValue(form,"presenterAccount") != null && Utils.fieldValue(form, "presenterAccount").nonEmpty) /*33.121*/ {_display_(Seq[Any](format.raw/*33.123*/("""
                """),_display_(/*34.18*/text(form("presenterAccount"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.IBAN.matches(Utils.fieldValue(form, "presenterAccount"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumber")})),format.raw/*34.189*/("""
            """)))} else {null} ),format.raw/*35.14*/("""

            """),_display_(/*36.14*/if(Utils.fieldValue(form,"presenterBankcode") != null && Utils.fieldValue(form, "presenterBankcode").nonEmpty) /*36.122*/ {_display_(Seq[Any](format.raw/*36.124*/("""
                """),_display_(/*37.18*/text(form("presenterBankcode"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.BIC.matches(Utils.fieldValue(form, "presenterBankcode"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")})),format.raw/*37.193*/("""
            """)))} else {null} ),format.raw/*38.14*/("""
        """),format.raw/*39.9*/("""</div>
    </div>
""")))} else {null} ),format.raw/*41.2*/("""

"""),_display_(/*43.2*/if(Utils.fieldValue(form,"otherHolderName") != null && Utils.fieldValue(form, "otherHolderName").nonEmpty) /*43.105*/ {_display_(Seq[Any](format.raw/*43.107*/("""
    """),format.raw/*44.5*/("""<div class="card">
        <div class="card-body">
            """),_display_(/*46.14*/text(form("otherHolderName"), '_label -> "despaymentdetails.accountholderrole.other", 'readonly -> true)),format.raw/*46.112*/("""

            """),_display_(/*48.14*/if(Utils.fieldValue(form,"otherHolderAccount") != null && Utils.fieldValue(form, "otherHolderAccount").nonEmpty) /*48.120*/{_display_(Seq[Any](format.raw/*48.121*/("""
                """),_display_(/*49.18*/text(form("otherHolderAccount"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.IBAN.matches(Utils.fieldValue(form, "otherHolderAccount"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.iban") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.accountNumber")})),format.raw/*49.188*/("""
            """)))} else {null} ),format.raw/*50.14*/("""

            """),_display_(/*51.14*/if(Utils.fieldValue(form,"otherHolderBankcode") != null && Utils.fieldValue(form, "otherHolderBankcode").nonEmpty) /*51.121*/{_display_(Seq[Any](format.raw/*51.122*/("""
                """),_display_(/*52.18*/text(form("otherHolderBankcode"), 'readonly -> true, '_label -> {if(de.businesslogics.validation.RegularExpressions.BIC.matches(Utils.fieldValue(form, "otherHolderBankcode"))) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bic") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")})),format.raw/*52.197*/("""
            """)))} else {null} ),format.raw/*53.14*/("""
        """),format.raw/*54.9*/("""</div>
    </div>
""")))} else {null} ),format.raw/*56.2*/("""

"""),_display_(/*58.2*/text(form("amount", messages.lang()), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amount"), 'readonly -> true)),format.raw/*58.88*/("""

"""),_display_(/*60.2*/text(form("purpose"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.purpose"), 'readonly -> true)),format.raw/*60.90*/("""

"""),_display_(/*62.2*/if(Utils.fieldValue(form,"details") != null && Utils.fieldValue(form, "details").nonEmpty) /*62.91*/ {_display_(Seq[Any](format.raw/*62.93*/("""
    """),_display_(/*63.6*/text(form("details"), '_label -> "despaymentdetails.descriptiontype.details", 'readonly -> true)),format.raw/*63.103*/("""
""")))} else {null} ),format.raw/*64.2*/("""

"""),_display_(/*66.2*/if(Utils.fieldValue(form,"comment") != null && Utils.fieldValue(form, "comment").nonEmpty) /*66.90*/ {_display_(Seq[Any](format.raw/*66.92*/("""
    """),_display_(/*67.6*/text(form("comment"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.comment"), 'readonly -> true)),format.raw/*67.93*/("""
""")))} else {null} ),format.raw/*68.2*/("""

"""),_display_(/*70.2*/text(form("executionDate", messages.lang()), 'readonly -> true, '_label -> {if ( form.value.isDefined && form.get().isCredit) BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.executionDate") else BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.paymentDate")})),format.raw/*70.196*/("""
"""))
      }
    }

  // Uncurried entry point required by Template4; it forwards all four arguments unchanged to
  // apply, so both routes produce the same output.
  def render(form:Form[models.HvtPaymentForm],request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages,fieldConstructor)

  // Exposes the template as a curried function value: first the form, then the request, messages
  // and field constructor, which finally call apply.
  def f:((Form[models.HvtPaymentForm]) => (play.mvc.Http.Request,play.i18n.Messages,helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages,fieldConstructor) => apply(form)(request,messages,fieldConstructor)

  // Returns this object itself, typed as its singleton type.
  def ref: this.type = this

  // true if the form's originator account is one of the logged-in user's accounts
  private def selectContainsAccountId(form: Form[models.HvtPaymentForm], request: play.mvc.Http.Request) = {
    // Starts out false. It stays false when the originator id is null or the account sequence is
    // empty, so the template then falls back to the text fields for account and bank code.
    var con: Boolean = false
    // With a null originatorAccountId the account lookup is skipped entirely, and the result is
    // false.
    if(form.get().originatorAccountId != null) {
      // Calls getAccountsSeq with the same arguments as the select in apply, so a true result
      // means the selected id can be found among that select's options.
      for (v <- models.payments.PaymentUtils.getAccountsSeq(request.attrs.get(Security.USERNAME), null, null, true, true).zipWithIndex) {
        // The first element of each entry's pair is compared as a string with the id's toString.
        // The loop does not stop at the first match, and any one match makes the result true, for
        // example an id matching the third entry of five.
        if (v._1._1 == form.get().originatorAccountId.toString) con = true
      }
    }
    // This flag alone decides between the disabled account select and the readonly account and
    // bank-code text fields.
    con
  }

}
