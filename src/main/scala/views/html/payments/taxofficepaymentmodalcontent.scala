/*
 * Renders the HTML body of a tax office payment modal from one TaxOfficePaymentHandler. The output
 * has an originator card, a recipient card and a table with the tax number, execution date, amount
 * and single booking flag. Most labels come from BankingApiMessages.getString, using the locale of
 * the implicit Messages, so their language follows the caller's Messages. The work is done in
 * apply; render and f only pass their arguments on to it. The ultimate originator row and the
 * recipient BIC row are left out when their value is null or empty.
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import models.payments.TaxOfficePaymentHandler
import play.i18n.Messages
import play.twirl.api._
import TwirlFeatureImports._
import TwirlHelperImports._
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.html.{amount, date}

/**
 * Mixing in Template2 with two parameter types lets Play call this object through render with a
 * payment and a Messages, while BaseScalaTemplate supplies the HtmlFormat used to build the
 * output.
 */
object taxofficepaymentmodalcontent extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[TaxOfficePaymentHandler,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The Messages is used only through messages.lang.locale for BankingApiMessages lookups, so two
   * calls with the same payment but different locales give the same markup with different label
   * text.
   */
  def apply/*1.2*/(payment: TaxOfficePaymentHandler)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the sequence below into one Appendable. Pieces passed to format.raw go out unchanged,
    // while values passed to _display_, such as originator names and account numbers, are
    // HTML-escaped by HtmlFormat.
    _display_ {
      {

// Fragments appear in the output in sequence order. The defining block reads getUltimateOriginator
// once and adds its row only if the value is non-null and non-empty; for example, an empty string
// adds nothing. Its label is looked up through play.api.i18n.Messages rather than
// BankingApiMessages. The recipient BIC row follows the same rule using getRecipientBankcode, but
// the originator BIC row is always written. Dates and amounts go through the imported date and
// amount views, and the amount cell always has the negativeAmount class. The last row picks its
// message key from displayAsSingleBooking: true gives "GeneralMessages.yes", false gives
// "GeneralMessages.no".
Seq(format.raw/*1.67*/("""
"""),format.raw/*4.1*/("""<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*6.33*/BankingApiMessages/*6.50*/.getString(messages.lang.locale, "GeneralMessages.originator")),format.raw/*6.112*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*12.26*/BankingApiMessages/*12.43*/.getString(messages.lang.locale, "GeneralMessages.name")),format.raw/*12.99*/("""</td>
                    <td>"""),_display_(/*13.26*/payment/*13.33*/.getOriginator),format.raw/*13.47*/("""</td>
                </tr>
                """),_display_(/*15.18*/defining(payment.getPayment.getUltimateOriginator)/*15.68*/ { ultimateOriginator =>_display_(Seq(format.raw/*15.105*/("""
                    """),_display_(if(ultimateOriginator!=null && ultimateOriginator.nonEmpty)/*16.87*/ {_display_(Seq(format.raw/*16.89*/("""
                        """),format.raw/*17.25*/("""<tr>
                            <td>"""),_display_(/*18.34*/play.api.i18n.Messages("sepapayment.ultimatename")),format.raw/*18.70*/("""</td>
                            <td>"""),_display_(/*19.34*/ultimateOriginator),format.raw/*19.52*/("""</td>
                        </tr>
                    """)))}),format.raw/*21.22*/("""
                """)))}),format.raw/*22.18*/("""
                """),format.raw/*23.17*/("""<tr>
                    <td>"""),_display_(/*24.26*/BankingApiMessages/*24.43*/.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw/*24.99*/("""</td>
                    <td>"""),_display_(/*25.26*/payment/*25.33*/.getOriginatorAccount),format.raw/*25.54*/("""</td>
                </tr>
                <tr>
                    <td>"""),_display_(/*28.26*/BankingApiMessages/*28.43*/.getString(messages.lang.locale, "GeneralMessages.bic")),format.raw/*28.98*/("""</td>
                    <td>"""),_display_(/*29.26*/payment/*29.33*/.getPayment.getOriginatorBic),format.raw/*29.61*/("""</td>
                </tr>
            </tbody>
        </table>
    </div>
</div>

<div class="card mb-3">
    <div class="card-header">
        <h5 class="card-title">"""),_display_(/*38.33*/BankingApiMessages/*38.50*/.getString(messages.lang.locale, "GeneralMessages.recipient")),format.raw/*38.111*/("""</h5>
    </div>
    <div class="card-body">
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>"""),_display_(/*44.26*/BankingApiMessages/*44.43*/.getString(messages.lang.locale, "GeneralMessages.name")),format.raw/*44.99*/("""</td>
                    <td>"""),_display_(/*45.26*/payment/*45.33*/.getRecipient),format.raw/*45.46*/("""</td>
                </tr>
                <tr>
                    <td>"""),_display_(/*48.26*/BankingApiMessages/*48.43*/.getString(messages.lang.locale, "GeneralMessages.iban")),format.raw/*48.99*/("""</td>
                    <td>"""),_display_(/*49.26*/payment/*49.33*/.getRecipientAccount),format.raw/*49.53*/("""</td>
                </tr>
                """),_display_(/*51.18*/if(payment.getRecipientBankcode!=null && payment.getRecipientBankcode.nonEmpty)/*51.99*/ {_display_(Seq(format.raw/*51.101*/("""
                    """),format.raw/*52.21*/("""<tr>
                        <td>"""),_display_(/*53.30*/BankingApiMessages/*53.47*/.getString(messages.lang.locale, "GeneralMessages.bic")),format.raw/*53.102*/("""</td>
                        <td>"""),_display_(/*54.30*/payment/*54.37*/.getRecipientBankcode),format.raw/*54.58*/("""</td>
                    </tr>
                """)))}),format.raw/*56.18*/("""
            """),format.raw/*57.13*/("""</tbody>
        </table>
    </div>
</div>

<table class="table table-condensed borderless description-table">
    <tbody>
        <tr>
            <td>"""),_display_(/*65.18*/BankingApiMessages/*65.35*/.getString(messages.lang.locale, "GeneralMessages.taxNumber")),format.raw/*65.96*/("""</td>
            <td>"""),_display_(/*66.18*/payment/*66.25*/.getReference),format.raw/*66.38*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*69.18*/BankingApiMessages/*69.35*/.getString(messages.lang.locale, "GeneralMessages.executionDate")),format.raw/*69.100*/("""</td>
            <td>"""),_display_(/*70.18*/date/*70.22*/(payment.getExecutionDate)),format.raw/*70.48*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*73.18*/BankingApiMessages/*73.35*/.getString(messages.lang.locale, "GeneralMessages.amount")),format.raw/*73.93*/("""</td>
            <td class="negativeAmount">"""),_display_(/*74.41*/amount(payment.getAmount, payment.getCurrencyCode)),format.raw/*74.91*/("""</td>
        </tr>
        <tr>
            <td>"""),_display_(/*77.18*/BankingApiMessages/*77.35*/.getString(messages.lang.locale, "GeneralMessages.singleBooking")),format.raw/*77.100*/("""
            """),format.raw/*78.13*/("""<span class="fa fa-circle-info" title=""""),_display_(/*78.53*/BankingApiMessages/*78.70*/.getString(messages.lang.locale, "GeneralMessages.displayAsSingleBooking")),format.raw/*78.144*/("""" aria-hidden="true"></span>
            </td>
            <td>
                """),_display_(/*81.18*/BankingApiMessages/*81.35*/.getString(messages.lang.locale, if(payment.getPayment.displayAsSingleBooking) "GeneralMessages.yes" else "GeneralMessages.no")),format.raw/*81.166*/("""
            """),format.raw/*82.13*/("""</td>
        </tr>
    </tbody>
</table>
"""))
      }
    }
  }

  // Takes both arguments in one parameter list, as Template2 requires, and passes messages
  // explicitly to apply's implicit list.
  def render(payment:TaxOfficePaymentHandler,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(payment)(messages)

  // Curried form of apply. Nothing renders until both arguments are given, and each full call
  // renders again.
  def f:((TaxOfficePaymentHandler) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (payment) => (messages) => apply(payment)(messages)

  // Returns this singleton, so callers can hold the template object itself instead of invoking it.
  def ref: this.type = this

}
