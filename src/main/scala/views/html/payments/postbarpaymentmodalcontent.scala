/*
 * Renders the body of a modal that describes a Postbar payment. An originator card shows name,
 * optional ultimate originator, IBAN and BIC. A recipient card shows name, optional address and
 * post code. A closing table shows execution date, amount, and optional purpose and reference.
 * Most labels are looked up through BankingApiMessages in the locale of the implicit Messages; the
 * ultimate-name label uses play.api.i18n.Messages instead. The local definitions address1,
 * address2 and address feed only the recipient address row, and every optional row is left out
 * when its value is null or empty.
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import models.payments.PostbarPaymentHandler
import play.i18n.Messages
import play.twirl.api.TwirlFeatureImports._
import views.html.amount
import views.html.date

object postbarpaymentmodalcontent extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template2[PostbarPaymentHandler,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Only the payment handler and the implicit Messages are needed. Each displayed value is read
   * from the handler's getters at render time, with nothing stored between calls.
   */
  def apply/*5.2*/(payment: PostbarPaymentHandler)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Being a def, this calls the getter again at every use, so a single evaluation of address may
 * read it up to three times.
 */
def /*9.2*/address1/*9.10*/ = {{ payment.getAddress1 }};

def /*10.2*/address2/*10.10*/ = {{ payment.getAddress2 }};

/**
 * Joins the two address lines with ", " when both are non-null and non-empty, or returns the one
 * that is set. For example, "Hauptstr. 1" and "Hinterhaus" give "Hauptstr. 1, Hinterhaus", while a
 * null first line with "Hinterhaus" gives just "Hinterhaus". Because this is a def, the recipient
 * row below evaluates it again for its check and again for its display.
 */
def /*12.2*/address/*12.9*/ = {{
    // Stays null when neither line has text. The null-or-empty test in the recipient card then
    // drops the whole address row instead of printing an empty cell.
    var address: String = null;
    if (address1 != null && !address1.isEmpty) {
        if (address2 != null && !address2.isEmpty) {
            address = address1 + ", " + address2;
        } else {
            address = address1;
        }
    } else if (address2 != null && !address2.isEmpty) {
        address = address2;
    } 
    
    address
}};

// Output is assembled as one sequence in document order; the first raw pieces hold only
// whitespace. The ultimate originator is bound once with defining, so its getter runs once and the
// value serves both the test and the cell. The date and amount cells are rendered by the date and
// amount templates, with the amount cell always carrying the negativeAmount class. Purpose and
// reference rows are each added only when their getter returns a non-null, non-empty string, while
// name, IBAN, BIC, post code, date and amount rows always appear.
Seq[Any](format.raw/*4.1*/("""
    """),format.raw/*5.1*/("""
    """),format.raw/*6.5*/("""
    """),format.raw/*14.2*/("""

    """),format.raw/*16.5*/("""<div class="card mb-3">
        <div class="card-header">
            <h5 class="card-title">"""),_display_(/*18.37*/BankingApiMessages/*18.55*/.getString(messages.lang.locale, "GeneralMessages.originator")),format.raw/*18.119*/("""</h5>
        </div>
        <div class="card-body">
            <table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>"""),_display_(/*24.30*/BankingApiMessages/*24.48*/.getString(messages.lang.locale, "GeneralMessages.name")),format.raw/*24.106*/("""</td>
                        <td>"""),_display_(/*25.30*/payment/*25.37*/.getOriginator),format.raw/*25.51*/("""</td>
                    </tr>
                    """),_display_(/*27.22*/defining(payment.getPayment.getUltimateOriginator)/*27.72*/ { ultimateOriginator =>_display_(Seq[Any](format.raw/*27.95*/("""
                        """),_display_(/*28.26*/if(ultimateOriginator != null && !ultimateOriginator.isEmpty)/*28.88*/ {_display_(Seq[Any](format.raw/*28.90*/("""
                            """),format.raw/*29.29*/("""<tr>
                                <td>"""),_display_(/*30.38*/play/*30.42*/.api.i18n.Messages("sepapayment.ultimatename")),format.raw/*30.88*/("""</td>
                                <td>"""),_display_(/*31.38*/ultimateOriginator),format.raw/*31.56*/("""</td>
                            </tr>
                        """)))}),format.raw/*33.26*/("""
                    """)))}),format.raw/*34.22*/("""
                    """),format.raw/*35.21*/("""<tr>
                        <td>"""),_display_(/*36.30*/BankingApiMessages/*36.48*/.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw/*36.106*/("""</td>
                        <td>"""),_display_(/*37.30*/payment/*37.37*/.getOriginatorAccount),format.raw/*37.58*/("""</td>
                    </tr>
                    <tr>
                        <td>"""),_display_(/*40.30*/BankingApiMessages/*40.48*/.getString(messages.lang.locale, "GeneralMessages.bic")),format.raw/*40.106*/("""</td>
                        <td>"""),_display_(/*41.30*/payment/*41.37*/.getPayment.getOriginatorBic),format.raw/*41.65*/("""</td>
                    </tr>
                </tbody>
            </table>
        </div>
    </div>

    <div class="card mb-3">
        <div class="card-header">
            <h5 class="card-title">"""),_display_(/*50.37*/BankingApiMessages/*50.55*/.getString(messages.lang.locale, "GeneralMessages.recipient")),format.raw/*50.118*/("""</h5>
        </div>
        <div class="card-body">
            <table class="table table-condensed borderless description-table">
                <tbody>
                    <tr>
                        <td>"""),_display_(/*56.30*/BankingApiMessages/*56.48*/.getString(messages.lang.locale, "GeneralMessages.name")),format.raw/*56.106*/("""</td>
                        <td>"""),_display_(/*57.30*/payment/*57.37*/.getRecipient),format.raw/*57.50*/("""</td>
                    </tr>
                    """),_display_(/*59.22*/if(address != null && !address.isEmpty)/*59.61*/ {_display_(Seq[Any](format.raw/*59.63*/("""
                        """),format.raw/*60.25*/("""<tr>
                            <td>"""),_display_(/*61.34*/BankingApiMessages/*61.52*/.getString(messages.lang.locale, "GeneralMessages.address")),format.raw/*61.113*/("""</td>
                            <td>"""),_display_(/*62.34*/address),format.raw/*62.41*/("""</td>
                        </tr>
                    """)))}),format.raw/*64.22*/("""
                    """),format.raw/*65.21*/("""<tr>
                        <td>"""),_display_(/*66.30*/BankingApiMessages/*66.48*/.getString(messages.lang.locale, "GeneralMessages.postCode")),format.raw/*66.110*/("""</td>
                        <td>"""),_display_(/*67.30*/payment/*67.37*/.getPlz),format.raw/*67.44*/("""</td>
                    </tr>
                </tbody>
            </table>
        </div>
    </div>

    <table class="table table-condensed borderless description-table">
        <tbody>
            <tr>
                <td>"""),_display_(/*77.22*/BankingApiMessages/*77.40*/.getString(messages.lang.locale, "GeneralMessages.executionDate")),format.raw/*77.107*/("""</td>
                <td>"""),_display_(/*78.22*/date(payment.getExecutionDate)),format.raw/*78.52*/("""</td>
            </tr>
            <tr>
                <td>"""),_display_(/*81.22*/BankingApiMessages/*81.40*/.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw/*81.100*/("""</td>
                <td class="negativeAmount">"""),_display_(/*82.44*/amount(payment.getAmount, payment.getCurrencyCode)),format.raw/*82.94*/("""</td>
            </tr>
            """),_display_(/*84.14*/if(payment.getPurpose != null && !payment.getPurpose.isEmpty)/*84.75*/ {_display_(Seq[Any](format.raw/*84.77*/("""
                """),format.raw/*85.17*/("""<tr>
                    <td>"""),_display_(/*86.26*/BankingApiMessages/*86.44*/.getString(messages.lang.locale, "GeneralMessages.purpose")),format.raw/*86.105*/("""</td>
                    <td>"""),_display_(/*87.26*/payment/*87.33*/.getPurpose),format.raw/*87.44*/("""</td>
                </tr>
            """)))}),format.raw/*89.14*/("""
            """),_display_(/*90.14*/if(payment.getReference != null && !payment.getReference.isEmpty)/*90.79*/ {_display_(Seq[Any](format.raw/*90.81*/("""
                """),format.raw/*91.17*/("""<tr>
                    <td>"""),_display_(/*92.26*/BankingApiMessages/*92.44*/.getString(messages.lang.locale, "GeneralMessages.cashInstructionReference")),format.raw/*92.122*/("""</td>
                    <td>"""),_display_(/*93.26*/payment/*93.33*/.getReference),format.raw/*93.46*/("""</td>
                </tr>
            """)))}),format.raw/*95.14*/("""
        """),format.raw/*96.9*/("""</tbody>
    </table>
"""))
      }
    }
  }

  // Takes the payment handler and the Messages in one flat parameter list, passing the Messages
  // explicitly to apply.
  def render(payment:PostbarPaymentHandler,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment)(messages)

  // Returns apply as a curried function: first the handler, then the Messages.
  def f:((PostbarPaymentHandler) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (messages) => apply(payment)(messages)

  // Returns this same singleton object.
  def ref: this.type = this

}
