/*
 * Renders the HTML body of a detail view for one foreign payment held by a DtazvPaymentHandler.
 * The output has an originator card, a recipient card and a details table with dates, amount,
 * purpose lines and coded attributes. Most values come from the payment's first transaction, read
 * through the local transaction helper. Names, extra originator lines, customer number, recipient
 * country and creation date come from the handler or its wrapped payment. Dates and amounts are
 * formatted by the shared date and amount templates, and every label is resolved for the locale of
 * the implicit Messages. render and f are alternative entry points that both delegate to apply.
 */
package views.html.payments

import de.businesslogics.banking.api._
import models.payments.PaymentUtils._
import play.twirl.api.TwirlFeatureImports._
import views.html.{amount, date}

/**
 * The object is the template itself. BaseScalaTemplate bound to HtmlFormat supplies format.raw and
 * _display_, and Template2 fixes the two-argument shape, handler then Messages, that render and f
 * expose. It declares no fields, so one instance serves every call.
 */
object dtazvpaymentmodalcontent extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[models.payments.DtazvPaymentHandler,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the whole fragment in one pass. Literal markup goes out verbatim through format.raw,
   * while each dynamic value passes through _display_, which for HtmlFormat escapes strings so
   * names, purposes and instructions appear as text, not markup. The Messages argument is used
   * only as messages.lang().locale. Labels come from BankingApiMessages.getString with a
   * GeneralMessages.* key, except the counter-value label, which reads COUNTER_VALUE_PAYMENT_IN
   * from GeneralMessages.getInstance for the same locale. When the reference is present it is
   * shown twice: once in the originator card and once in the details table.
   */
  def apply/*1.2*/(payment: models.payments.DtazvPaymentHandler)(implicit messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ flattens the Seq below into one Appendable. An else {null} branch adds nothing, so
    // an absent optional field drops its whole table row instead of leaving an empty one. Each
    // defining block binds its looked-up type once for that block. A payment type of 0 maps
    // straight to TYPE_00, and any other number is looked up by its decimal string, so 11 becomes
    // key "11". The fee type always goes through getByKey, and a null result from either lookup
    // hides that row.
    _display_ {
      {

// the handler's first transaction is the one shown
def /*9.2*/transaction = {{
  // Because transaction is a def, every reference repeats getTransactions().get(0) and the cast
  // instead of reading the list once. Only the first transaction is ever rendered. The cast
  // requires that entry to be a DTAZVTransaction, because any other type throws ClassCastException
  // while the page is being built. The handler must therefore hold at least one transaction of
  // that type before rendering.
  payment.getPayment.getTransactions().get(0).asInstanceOf[de.businesslogics.format.dta.DTAZVTransaction]
}};
Seq[Any](format.raw/*1.76*/("""
"""),format.raw/*7.1*/("""

"""),format.raw/*12.1*/("""<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*15.33*/BankingApiMessages/*15.51*/.getString(messages.lang().locale, "GeneralMessages.originator")),format.raw/*15.118*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*20.26*/BankingApiMessages/*20.44*/.getString(messages.lang().locale, "GeneralMessages.name")),format.raw/*20.105*/("""</td>
                    <td>"""),_display_(/*21.26*/payment/*21.33*/.getOriginator()),format.raw/*21.49*/("""</td>
                </tr>
                """),_display_(if (payment.getPayment.getOriginator2() != null && payment.getPayment.getOriginator2().nonEmpty) /*22.167*/ {_display_(Seq[Any](format.raw/*22.169*/("""
                    """),format.raw/*23.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*25.30*/payment/*25.37*/.getPayment.getOriginator2()),format.raw/*25.65*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*27.18*/("""
                """),_display_(if (payment.getPayment.getOriginator3() != null && payment.getPayment.getOriginator3().nonEmpty) /*28.167*/ {_display_(Seq[Any](format.raw/*28.169*/("""
                    """),format.raw/*29.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*31.30*/payment/*31.37*/.getPayment.getOriginator3()),format.raw/*31.65*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*33.18*/("""
                """),_display_(if (payment.getPayment.getOriginator4() != null && payment.getPayment.getOriginator4().nonEmpty) /*34.167*/ {_display_(Seq[Any](format.raw/*34.169*/("""
                    """),format.raw/*35.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*37.30*/payment/*37.37*/.getPayment.getOriginator4()),format.raw/*37.65*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*39.18*/("""
                """),_display_(if (transaction.getContact != null && transaction.getContact.nonEmpty) /*40.156*/ {_display_(Seq[Any](format.raw/*40.158*/("""
                    """),format.raw/*41.21*/("""<tr>
                        <td>"""),_display_(/*42.30*/BankingApiMessages/*42.48*/.getString(messages.lang().locale, "GeneralMessages.originatorContact")),format.raw/*42.122*/("""</td>
                        <td>"""),_display_(/*43.30*/transaction/*43.41*/.getContact()),format.raw/*43.54*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*45.18*/("""
                """),_display_(if (transaction.getReference != null && transaction.getReference.nonEmpty) /*46.163*/ {_display_(Seq[Any](format.raw/*46.165*/("""
                    """),format.raw/*47.21*/("""<tr>
                        <td>"""),_display_(/*48.30*/BankingApiMessages/*48.48*/.getString(messages.lang().locale, "GeneralMessages.reference")),format.raw/*48.113*/("""</td>
                        <td>"""),_display_(/*49.30*/transaction/*49.41*/.getReference()),format.raw/*49.56*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*51.18*/("""
                """),_display_(if (payment.getPayment.getCustomerNumber > 0) /*52.78*/ {_display_(Seq[Any](format.raw/*52.80*/("""
                    """),format.raw/*53.21*/("""<tr>
                        <td>"""),_display_(/*54.30*/BankingApiMessages/*54.48*/.getString(messages.lang().locale, "GeneralMessages.customerNumber")),format.raw/*54.118*/("""</td>
                        <td>"""),_display_(/*55.30*/String/*55.36*/.valueOf(payment.getPayment.getCustomerNumber)),format.raw/*55.82*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*57.18*/("""
                """),format.raw/*58.17*/("""<tr>
                    <td>"""),_display_(/*59.26*/BankingApiMessages/*59.44*/.getString(messages.lang().locale, "GeneralMessages.accountNumber")),format.raw/*59.113*/("""</td>
                    <td>"""),_display_(/*60.26*/String/*60.32*/.valueOf(transaction.getAccount)),format.raw/*60.64*/("""</td>
                </tr>
                <tr>
                    <td>"""),_display_(/*63.26*/BankingApiMessages/*63.44*/.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")),format.raw/*63.112*/("""</td>
                    <td>"""),_display_(/*64.26*/String/*64.32*/.valueOf(transaction.getBlz)),format.raw/*64.60*/("""</td>
                </tr>
            </tbody>
        </table>
    </div>
</div>

<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*73.33*/BankingApiMessages/*73.51*/.getString(messages.lang().locale, "GeneralMessages.recipient")),format.raw/*73.117*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*79.26*/BankingApiMessages/*79.44*/.getString(messages.lang().locale, "GeneralMessages.name")),format.raw/*79.105*/("""</td>
                    <td>"""),_display_(/*80.26*/payment/*80.33*/.getRecipient),format.raw/*80.46*/("""</td>
                </tr>
                """),_display_(if (transaction.getRecipient2 != null && transaction.getRecipient2.nonEmpty) /*81.155*/ {_display_(Seq[Any](format.raw/*81.157*/("""
                    """),format.raw/*82.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*84.30*/transaction/*84.41*/.getRecipient2),format.raw/*84.55*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*86.18*/("""
                """),_display_(if (transaction.getRecipient3 != null && transaction.getRecipient3.nonEmpty) /*87.155*/ {_display_(Seq[Any](format.raw/*87.157*/("""
                    """),format.raw/*88.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*90.30*/transaction/*90.41*/.getRecipient3),format.raw/*90.55*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*92.18*/("""
                """),_display_(if (transaction.getRecipient4 != null && transaction.getRecipient4.nonEmpty) /*93.155*/ {_display_(Seq[Any](format.raw/*93.157*/("""
                    """),format.raw/*94.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*96.30*/transaction/*96.41*/.getRecipient4),format.raw/*96.55*/("""</td>
                    </tr>
                """)))} else {null} ),format.raw/*98.18*/("""
                """),format.raw/*99.17*/("""<tr>
                    <td>"""),_display_(/*100.26*/BankingApiMessages/*100.44*/.getString(messages.lang().locale, "GeneralMessages.country")),format.raw/*100.108*/("""</td>
                    <td>"""),_display_(/*101.26*/getCountry(messages.lang().locale, payment.getRecipientCountry())),format.raw/*101.94*/("""</td>
                </tr>
            </tbody>
        </table>
    </div>
</div>

<table class="table table-condensed borderless description-table">
    <tbody>
        """),_display_(if (transaction.getReference != null && transaction.getReference.nonEmpty) /*110.160*/ {_display_(Seq[Any](format.raw/*110.162*/("""
            """),format.raw/*111.13*/("""<tr>
                <td>"""),_display_(/*112.22*/BankingApiMessages/*112.40*/.getString(messages.lang().locale, "GeneralMessages.reference")),format.raw/*112.105*/("""</td>
                <td>"""),_display_(/*113.22*/transaction/*113.33*/.getReference),format.raw/*113.46*/("""</td>
            </tr>
        """)))} else {null} ),format.raw/*115.10*/("""
        """),format.raw/*116.9*/("""<tr>
            <td>"""),_display_(/*117.18*/BankingApiMessages/*117.36*/.getString(messages.lang().locale, "GeneralMessages.creationDate")),format.raw/*117.105*/("""</td>
            <td>"""),_display_(/*118.18*/date(payment.getPayment.getCreationDate())),format.raw/*118.60*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*121.18*/BankingApiMessages/*121.36*/.getString(messages.lang().locale, "GeneralMessages.executionDate")),format.raw/*121.106*/("""</td>
            <td>"""),_display_(/*122.18*/date(transaction.getExecutionDate)),format.raw/*122.52*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*125.18*/BankingApiMessages/*125.36*/.getString(messages.lang().locale, "GeneralMessages.amount")),format.raw/*125.98*/("""</td>
            """),_display_(if (transaction.getInstructionCode4 == 91) /*126.65*/ {_display_(Seq[Any](format.raw/*126.67*/("""
                """),format.raw/*127.17*/("""<td class="negativeAmount">"""),_display_(/*127.45*/amount(transaction.getAmount, transaction.getAccountCurrency)),format.raw/*127.107*/("""</td>
            </tr>
        <tr>
            <td>"""),_display_(/*130.18*/de/*130.20*/.businesslogics.banking.api.GeneralMessages.getInstance(messages.lang().locale).COUNTER_VALUE_PAYMENT_IN),format.raw/*130.130*/("""</td>
            <td>"""),_display_(/*131.18*/transaction/*131.29*/.getCurrency),format.raw/*131.41*/("""</td>
            """)))}/*132.15*/else/*132.20*/{_display_(Seq[Any](format.raw/*132.21*/("""
            """),format.raw/*133.13*/("""<td class="negativeAmount">"""),_display_(/*133.41*/amount(transaction.getAmount, transaction.getCurrency)),format.raw/*133.96*/("""</td>
        """)))}),format.raw/*134.10*/("""
        """),format.raw/*135.9*/("""</tr>
        <tr>
            <td>"""),_display_(/*137.18*/BankingApiMessages/*137.36*/.getString(messages.lang().locale, "GeneralMessages.purpose")),format.raw/*137.99*/("""</td>
            <td>"""),_display_(/*138.18*/transaction/*138.29*/.getPurpose),format.raw/*138.40*/("""</td>
        </tr>
        """),_display_(if (transaction.getPurpose2 != null && transaction.getPurpose2.nonEmpty) /*139.147*/ {_display_(Seq[Any](format.raw/*139.149*/("""
            """),format.raw/*140.13*/("""<tr>
                <td>&nbsp;</td>
                <td>"""),_display_(/*142.22*/transaction/*142.33*/.getPurpose2),format.raw/*142.45*/("""</td>
            </tr>
        """)))} else {null} ),format.raw/*144.10*/("""
        """),_display_(if (transaction.getPurpose3 != null && transaction.getPurpose3.nonEmpty) /*145.147*/ {_display_(Seq[Any](format.raw/*145.149*/("""
            """),format.raw/*146.13*/("""<tr>
                <td>&nbsp;</td>
                <td>"""),_display_(/*148.22*/transaction/*148.33*/.getPurpose3),format.raw/*148.45*/("""</td>
            </tr>
        """)))} else {null} ),format.raw/*150.10*/("""
        """),_display_(if (transaction.getPurpose4 != null && transaction.getPurpose4.nonEmpty) /*151.147*/ {_display_(Seq[Any](format.raw/*151.149*/("""
            """),format.raw/*152.13*/("""<tr>
                <td>&nbsp;</td>
                <td>"""),_display_(/*154.22*/transaction/*154.33*/.getPurpose4),format.raw/*154.45*/("""</td>
            </tr>
        """)))} else {null} ),format.raw/*156.10*/("""
        """),_display_(/*157.10*/defining(if(transaction.getPaymentType == 0) de.businesslogics.format.dta.DtazvPaymentType.TYPE_00 else de.businesslogics.format.dta.DtazvPaymentType.getForKey(String.valueOf(transaction.getPaymentType))) { paymentType =>_display_(Seq[Any](format.raw/*157.212*/("""
            """),_display_(if(paymentType != null) /*158.30*/ {_display_(Seq[Any](format.raw/*158.32*/("""
                """),format.raw/*159.17*/("""<tr>
                    <td>"""),_display_(/*160.26*/BankingApiMessages/*160.44*/.getString(messages.lang().locale, "GeneralMessages.paymentMethod")),format.raw/*160.112*/("""</td>
                    <td>"""),_display_(/*161.26*/paymentType/*161.37*/.getDescription(messages.lang().locale)),format.raw/*161.79*/("""</td>
                </tr>
            """)))} else {null} ),format.raw/*163.14*/("""
        """)))}),format.raw/*164.10*/("""
        """),_display_(/*165.10*/defining(de.businesslogics.format.dta.DtazvFeeType.getByKey(String.valueOf(transaction.getFeeType))) { feeType =>_display_(Seq[Any](format.raw/*165.112*/("""
            """),_display_(if(feeType != null) /*166.30*/ {_display_(Seq[Any](format.raw/*166.32*/("""
                """),format.raw/*167.17*/("""<tr>
                    <td>"""),_display_(/*168.26*/BankingApiMessages/*168.44*/.getString(messages.lang().locale, "GeneralMessages.feeType")),format.raw/*168.108*/("""</td>
                    <td>"""),_display_(/*169.26*/feeType/*169.33*/.getDescription(messages.lang().locale)),format.raw/*169.74*/("""</td>
                </tr>
            """)))} else {null} ),format.raw/*171.14*/("""
        """)))}),format.raw/*172.10*/("""
        """),_display_(if (transaction.getInstructions != null && transaction.getInstructions.nonEmpty) /*173.156*/ {_display_(Seq[Any](format.raw/*173.158*/("""
            """),format.raw/*174.13*/("""<tr>
                <td>"""),_display_(/*175.22*/BankingApiMessages/*175.40*/.getString(messages.lang().locale, "GeneralMessages.additionalInformation")),format.raw/*175.118*/("""</td>
                <td>"""),_display_(/*176.22*/transaction/*176.33*/.getInstructions),format.raw/*176.49*/("""</td>
            </tr>
        """)))} else {null} ),format.raw/*178.10*/("""
    """),format.raw/*179.5*/("""</tbody>
</table>
"""))}
    }
  }

  // render is the uncurried Template2 entry point for callers that pass the Messages value
  // explicitly. It hands both arguments straight to apply, so the markup is identical to calling
  // apply.
  def render(payment:models.payments.DtazvPaymentHandler,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment)(messages)

  // f gives the same rendering as a curried function value, handler first and then Messages. It
  // can be partially applied to a handler and passed around before a Messages value is supplied,
  // and each full application calls apply afresh.
  def f:((models.payments.DtazvPaymentHandler) => (play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (messages) => apply(payment)(messages)

  // ref returns this object typed with its own singleton type. A caller holding it as a value
  // keeps access to apply, render and f without any cast.
  def ref: this.type = this

}
