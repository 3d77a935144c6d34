/*
 * Renders the HTML body of a payment detail modal for an Mt101PaymentHandler. The body has an
 * originator card, a recipient card and a closing table with the reference, execution date,
 * amount, purpose lines, fee type and instruction codes. Label texts are fetched from
 * BankingApiMessages with the locale taken from the implicit Messages, so the same payment renders
 * differently per language. Optional rows appear only when their value is neither null nor empty:
 * the second name line, street, town, sender or receiver BIC, and the extra purpose lines. apply
 * builds the markup, and render and f only forward to apply, so any change to the output belongs
 * in apply.
 */
package views.html.payments

import de.businesslogics.banking.api.mt101.MT101FeeType
import play.i18n.Messages
import de.businesslogics.banking.api.BankingApiMessages
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.TwirlFeatureImports._

/**
 * A singleton template typed by HtmlFormat, so its output is Html. Values shown through _display_
 * are HTML-escaped, while format.raw pieces go out verbatim. Template2 fixes the two inputs: the
 * payment handler and the Messages that supply the locale for every text lookup.
 */
object mt101paymentmodalcontent extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[models.payments.Mt101PaymentHandler,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Builds the fragment by appending literal markup and displayed values in document order.
   * Originator values are shown as returned, while the recipient account goes through
   * IbanUtil.formatIfIBAN before display. The amount is rendered by views.html.amount with the
   * currency code inside a cell styled negativeAmount, and the execution date by views.html.date.
   * The fee type key is resolved with MT101FeeType.getByKey, and its description is localized with
   * the same locale. Instruction codes produce one row each when the array is non-null and
   * non-empty. With two codes, the first row carries the instructionCode label and the second a
   * non-breaking space, so the label appears once.
   */
  def apply/*1.2*/(payment: models.payments.Mt101PaymentHandler)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Folds the sequence of raw markup, looked-up texts and nested blocks into one Html value.
    // Each nested if, for or defining block is wrapped the same way, so it can sit among the
    // literal pieces without breaking their order.
    _display_ {
      {

      // Each optional row checks for null before nonEmpty, so a null field short-circuits and
      // never reaches nonEmpty. An if without else yields nothing to display and leaves no row
      // behind. An account label cell shows the iban text when the value matches
      // RegularExpressions.IBAN and accountNumber otherwise. A bank label cell shows bic on a
      // RegularExpressions.BIC match and bankleitzahl otherwise. The value cell beside either
      // label is printed in both cases, so a mismatch changes only the label text.
      Seq[Any](format.raw("""
"""),format.raw("""<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*7.33*/BankingApiMessages/*7.51*/.getString(messages.lang().locale, "GeneralMessages.originator")),format.raw/*7.117*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*13.26*/BankingApiMessages/*13.44*/.getString(messages.lang().locale, "GeneralMessages.name")),format.raw/*13.104*/("""</td>
                    <td>"""),_display_(/*14.26*/payment/*14.33*/.getOriginator),format.raw/*14.46*/("""</td>
                </tr>
                """),_display_(/*16.18*/if(payment.getPayment().getOriginatorName2() != null && payment.getPayment().getOriginatorName2().nonEmpty)/*16.126*/ {_display_(Seq[Any](format.raw/*16.128*/("""
                    """),format.raw/*17.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*19.30*/payment/*19.37*/.getPayment.getOriginatorName2),format.raw/*19.67*/("""</td>
                    </tr>
                """)))}),format.raw/*21.18*/("""
                """),_display_(/*22.18*/if(payment.getPayment().getOriginatorStreet() != null && payment.getPayment().getOriginatorStreet().nonEmpty)/*22.125*/ {_display_(Seq[Any](format.raw/*22.127*/("""
                    """),format.raw/*23.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*25.30*/payment/*25.37*/.getPayment.getOriginatorStreet),format.raw/*25.68*/("""</td>
                    </tr>
                """)))}),format.raw/*27.18*/("""
                """),_display_(/*28.18*/if(payment.getPayment().getOriginatorTown() != null && payment.getPayment().getOriginatorTown().nonEmpty)/*28.122*/ {_display_(Seq[Any](format.raw/*28.124*/("""
                    """),format.raw/*29.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*31.30*/payment/*31.37*/.getPayment.getOriginatorTown),format.raw/*31.66*/("""</td>
                    </tr>
                """)))}),format.raw/*33.18*/("""
                """),format.raw/*34.17*/("""<tr>
                    <td>
                    """),_display_(/*36.22*/if(de.businesslogics.validation.RegularExpressions.IBAN.matches(payment.getOriginatorAccount))/*36.116*/ {_display_(Seq[Any](format.raw/*36.118*/("""
                        """),_display_(/*37.26*/BankingApiMessages/*37.44*/.getString(messages.lang().locale, "GeneralMessages.iban")),format.raw/*37.104*/("""
                    """)))}/*38.22*/else/*38.27*/{_display_(Seq[Any](format.raw/*38.28*/("""
                        """),_display_(/*39.26*/BankingApiMessages/*39.44*/.getString(messages.lang().locale, "GeneralMessages.accountNumber")),format.raw/*39.113*/("""
                    """)))}),format.raw/*40.22*/("""
                    """),format.raw/*41.21*/("""</td>
                    <td>"""),_display_(/*42.26*/payment/*42.33*/.getOriginatorAccount),format.raw/*42.54*/("""</td>
                </tr>
                <tr>
                    <td>
                    """),_display_(/*46.22*/if(de.businesslogics.validation.RegularExpressions.BIC.matches(payment.getPayment.getOriginatorBic))/*46.120*/ {_display_(Seq[Any](format.raw/*46.122*/("""
                        """),_display_(/*47.26*/BankingApiMessages/*47.44*/.getString(messages.lang().locale, "GeneralMessages.bic")),format.raw/*47.104*/("""
                    """)))}/*48.22*/else/*48.27*/{_display_(Seq[Any](format.raw/*48.28*/("""
                        """),_display_(/*49.26*/BankingApiMessages/*49.44*/.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")),format.raw/*49.112*/("""
                    """)))}),format.raw/*50.22*/("""
                    """),format.raw/*51.21*/("""</td>
                    <td>"""),_display_(/*52.26*/payment/*52.33*/.getPayment.getOriginatorBic),format.raw/*52.61*/("""</td>
                </tr>
                """),_display_(/*54.18*/if(payment.getPayment().getSenderBic != null && payment.getPayment().getSenderBic().nonEmpty)/*54.109*/{_display_(Seq[Any](format.raw/*54.110*/("""
                    """),format.raw/*55.21*/("""<tr>
                        <td>"""),_display_(/*56.30*/BankingApiMessages/*56.48*/.getString(messages.lang().locale, "GeneralMessages.sendingInstitute")),format.raw/*56.120*/("""</td>
                        <td>"""),_display_(/*57.30*/payment/*57.37*/.getPayment.getSenderBic),format.raw/*57.61*/("""</td>
                    </tr>
                """)))}),format.raw/*59.18*/("""
            """),format.raw/*60.13*/("""</tbody>
        </table>
    </div>
</div>

<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*67.33*/BankingApiMessages/*67.51*/.getString(messages.lang().locale, "GeneralMessages.recipient")),format.raw/*67.117*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*72.26*/BankingApiMessages/*72.44*/.getString(messages.lang().locale, "GeneralMessages.name")),format.raw/*72.104*/("""</td>
                    <td>"""),_display_(/*73.26*/payment/*73.33*/.getRecipient),format.raw/*73.46*/("""</td>
                </tr>
                """),_display_(/*75.18*/if(payment.getPayment.getRecipientName2 != null && payment.getPayment.getRecipientName2.nonEmpty)/*75.114*/ {_display_(Seq[Any](format.raw/*75.116*/("""
                    """),format.raw/*76.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*78.30*/payment/*78.37*/.getPayment.getRecipientName2),format.raw/*78.66*/("""</td>
                    </tr>
                """)))}),format.raw/*80.18*/("""
                """),_display_(/*81.18*/if(payment.getPayment.getRecipientStreet != null && payment.getPayment.getRecipientStreet.nonEmpty)/*81.117*/ {_display_(Seq[Any](format.raw/*81.119*/("""
                    """),format.raw/*82.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*84.30*/payment/*84.37*/.getPayment.getRecipientStreet),format.raw/*84.67*/("""</td>
                    </tr>
                """)))}),format.raw/*86.18*/("""
                """),_display_(/*87.18*/if(payment.getPayment.getRecipientTown != null && payment.getPayment.getRecipientTown.nonEmpty)/*87.114*/ {_display_(Seq[Any](format.raw/*87.116*/("""
                    """),format.raw/*88.21*/("""<tr>
                        <td>&nbsp;</td>
                        <td>"""),_display_(/*90.30*/payment/*90.37*/.getPayment.getRecipientTown),format.raw/*90.65*/("""</td>
                    </tr>
                """)))}),format.raw/*92.18*/("""
                """),format.raw/*93.17*/("""<tr>
                    <td>
                    """),_display_(/*95.22*/if(de.businesslogics.validation.RegularExpressions.IBAN.matches(payment.getRecipientAccountNumber))/*95.121*/ {_display_(Seq[Any](format.raw/*95.123*/("""
                        """),_display_(/*96.26*/BankingApiMessages/*96.44*/.getString(messages.lang().locale, "GeneralMessages.iban")),format.raw/*96.104*/("""
                    """)))}/*97.22*/else/*97.27*/{_display_(Seq[Any](format.raw/*97.28*/("""
                        """),_display_(/*98.26*/BankingApiMessages/*98.44*/.getString(messages.lang().locale, "GeneralMessages.accountNumber")),format.raw/*98.113*/("""
                    """)))}),format.raw/*99.22*/("""
                    """),format.raw/*100.21*/("""</td>
                    <td>"""),_display_(/*101.26*/de/*101.28*/.businesslogics.iban.IbanUtil.formatIfIBAN(payment.getRecipientAccountNumber)),format.raw/*101.106*/("""</td>
                </tr>
                <tr>
                    <td>
                    """),_display_(/*105.22*/if(de.businesslogics.validation.RegularExpressions.BIC.matches(payment.getRecipientBankcode))/*105.115*/ {_display_(Seq[Any](format.raw/*105.117*/("""
                        """),_display_(/*106.26*/BankingApiMessages/*106.44*/.getString(messages.lang().locale, "GeneralMessages.bic")),format.raw/*106.104*/("""
                    """)))}/*107.22*/else/*107.27*/{_display_(Seq[Any](format.raw/*107.28*/("""
                        """),_display_(/*108.26*/BankingApiMessages/*108.44*/.getString(messages.lang().locale, "GeneralMessages.bankleitzahl")),format.raw/*108.112*/("""
                    """)))}),format.raw/*109.22*/("""
                    """),format.raw/*110.21*/("""</td>
                    <td>"""),_display_(/*111.26*/payment/*111.33*/.getRecipientBankcode),format.raw/*111.54*/("""</td>
                </tr>
                """),_display_(/*113.18*/if(payment.getPayment().getReceiverBic != null && payment.getPayment().getReceiverBic().nonEmpty)/*113.113*/{_display_(Seq[Any](format.raw/*113.114*/("""
                    """),format.raw/*114.21*/("""<tr>
                        <td>"""),_display_(/*115.30*/BankingApiMessages/*115.48*/.getString(messages.lang().locale, "GeneralMessages.receivingInstitute")),format.raw/*115.123*/("""</td>
                        <td>"""),_display_(/*116.30*/payment/*116.37*/.getPayment.getReceiverBic),format.raw/*116.63*/("""</td>
                    </tr>
                """)))}),format.raw/*118.18*/("""
            """),format.raw/*119.13*/("""</tbody>
        </table>
    </div>
</div>

<table class="table table-condensed borderless description-table">
    <tbody>
        <tr>
            <td>"""),_display_(/*126.18*/BankingApiMessages/*126.36*/.getString(messages.lang().locale, "GeneralMessages.reference")),format.raw/*126.102*/("""</td>
            <td>"""),_display_(/*127.18*/payment/*127.25*/.getReference),format.raw/*127.38*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*130.18*/BankingApiMessages/*130.36*/.getString(messages.lang().locale, "GeneralMessages.executionDate")),format.raw/*130.106*/("""</td>
            <td>"""),_display_(/*131.18*/views/*131.23*/.html.date(payment.getExecutionDate)),format.raw/*131.59*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*134.18*/BankingApiMessages/*134.36*/.getString(messages.lang().locale, "GeneralMessages.amount")),format.raw/*134.98*/("""</td>
            <td class="negativeAmount">"""),_display_(/*135.41*/views/*135.46*/.html.amount(payment.getAmount, payment.getCurrencyCode)),format.raw/*135.103*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*138.18*/BankingApiMessages/*138.36*/.getString(messages.lang().locale, "GeneralMessages.purpose")),format.raw/*138.100*/("""</td>
            <td>"""),_display_(/*139.18*/payment/*139.25*/.getPayment.getPurpose),format.raw/*139.47*/("""</td>
        </tr>
        """),_display_(/*141.10*/if(payment.getPayment.getPurpose2 != null && payment.getPayment.getPurpose2.nonEmpty)/*141.96*/{_display_(Seq[Any](format.raw/*141.97*/("""
            """),format.raw/*142.13*/("""<tr>
                <td>&nbsp;</td>
                <td>"""),_display_(/*144.22*/payment/*144.29*/.getPayment.getPurpose2),format.raw/*144.52*/("""</td>
            </tr>
        """)))}),format.raw/*146.10*/("""
        """),_display_(/*147.10*/if(payment.getPayment.getPurpose3 != null && payment.getPayment.getPurpose3.nonEmpty)/*147.96*/{_display_(Seq[Any](format.raw/*147.97*/("""
            """),format.raw/*148.13*/("""<tr>
                <td>&nbsp;</td>
                <td>"""),_display_(/*150.22*/payment/*150.29*/.getPayment.getPurpose3),format.raw/*150.52*/("""</td>
            </tr>
        """)))}),format.raw/*152.10*/("""
        """),_display_(/*153.10*/if(payment.getPayment.getPurpose4 != null && payment.getPayment.getPurpose4.nonEmpty)/*153.96*/{_display_(Seq[Any](format.raw/*153.97*/("""
            """),format.raw/*154.13*/("""<tr>
                <td>&nbsp;</td>
                <td>"""),_display_(/*156.22*/payment/*156.29*/.getPayment.getPurpose4),format.raw/*156.52*/("""</td>
            </tr>
        """)))}),format.raw/*158.10*/("""
        """),_display_(/*159.10*/defining(MT101FeeType.getByKey(payment.getPayment.getFeeType))/*159.71*/ { feeType =>_display_(Seq[Any](format.raw/*159.83*/("""
            """),format.raw/*160.13*/("""<tr>
                <td>"""),_display_(/*161.22*/BankingApiMessages/*161.40*/.getString(messages.lang().locale, "GeneralMessages.feeType")),format.raw/*161.104*/("""</td>
                <td>"""),_display_(/*162.22*/feeType/*162.29*/.getDescription(messages.lang().locale)),format.raw/*162.70*/("""</td>
            </tr>
        """)))}),format.raw/*164.10*/("""
        """),_display_(/*165.10*/defining(payment.getPayment.getInstructionCodeArray() ) { instructionCodes =>_display_(Seq[Any](format.raw/*165.88*/("""
            """),_display_(/*166.14*/if(instructionCodes != null && instructionCodes.length > 0)/*166.73*/ {_display_(Seq[Any](format.raw/*166.75*/("""
                """),_display_(/*167.18*/for((instructionCode, i) <- instructionCodes.zipWithIndex) yield /*167.75*/ {_display_(Seq[Any](format.raw/*167.77*/("""
                    """),format.raw/*168.21*/("""<tr>
                        <td>"""),_display_(/*169.30*/if(i == 0)/*169.40*/ {_display_(_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.instructionCode")))}/*169.136*/else/*169.141*/{_display_(Seq[Any](format.raw/*169.142*/("""&nbsp;""")))}),format.raw/*169.149*/("""</td>
                        <td>"""),_display_(/*170.30*/instructionCode),format.raw/*170.44*/("""</td>
                    </tr>
                """)))}),format.raw/*172.18*/("""
            """)))}),format.raw/*173.14*/("""
        """)))}),format.raw/*174.10*/("""
    """),format.raw/*175.5*/("""</tbody>
</table>
"""))}
    }
  }

  /**
   * Uncurried entry point required by Template2. It takes the Messages as an ordinary argument and
   * hands it to the implicit parameter list of apply, for callers that have no implicit Messages
   * in scope.
   */
  def render(payment:models.payments.Mt101PaymentHandler,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment)(messages)

  /**
   * Exposes the template as a curried function value, taking the payment first and then the
   * Messages, so it can be passed around and applied in two steps. Each full application ends in a
   * call to apply.
   */
  def f:((models.payments.Mt101PaymentHandler) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (messages) => apply(payment)(messages)

  /**
   * Returns this singleton with its precise type, so callers can refer to the template object
   * itself rather than to the result of one rendering.
   */
  def ref: this.type = this

}
