/*
 * Renders the purpose text of a booking and links collective bookings to the address from
 * CmUtils.getDTILink. For a collective booking, an anchor wraps an info icon and either the
 * purpose overview or the full purpose, chosen by overview. When that text is null or empty, it
 * falls back to CMUtil.getDTIText in the messages' locale. Other bookings render plain text from
 * the same two fields, and additionalInfoOnEmpty can replace an empty field with the additional
 * information.
 */
package views.html.cm

import de.businesslogics.banking.api.CMUtil
import de.businesslogics.banking.database.vo.CmBooking
import models.cm.CmUtils
import play.i18n.Messages

object bookingDtiLink extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template4[CmBooking,java.lang.Boolean,java.lang.Boolean,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Both Boolean parameters are unboxed in conditions, so they must not be null.
   * additionalInfoOnEmpty is read only for bookings that are not collective.
   */
  def apply/*1.2*/(booking: CmBooking,
                    overview: java.lang.Boolean,
                    additionalInfoOnEmpty: java.lang.Boolean
            )(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // A booking that is not collective, with overview false, additionalInfoOnEmpty true and a null
    // purpose, shows its additional information. With the flag false, it shows the purpose field
    // as it is.
    _display_ {
      {

// Each null test comes before isEmpty, and && stops at the first false operand, so a null field
// never reaches isEmpty. Example: a collective booking with overview true and an empty purpose
// overview shows the localized DTI text.
Seq[Any](format.raw/*5.2*/("""
"""),_display_(/*6.2*/if(booking.isCollective())/*6.28*/ {_display_(Seq[Any](format.raw/*6.30*/("""
    """),format.raw/*7.5*/("""<a href=""""),_display_(CmUtils.getDTILink(booking)),format.raw/*7.55*/("""">
        <span class="fa fa-circle-info" aria-hidden="true"></span>&nbsp;
    """),_display_(/*9.6*/if(overview)/*9.18*/ {_display_(Seq[Any](format.raw/*9.20*/("""
        """),_display_(/*10.10*/if(booking.getPurposeOverview != null && !booking.getPurposeOverview.isEmpty)/*10.88*/ {_display_(Seq[Any](format.raw/*10.90*/("""
            """),_display_(/*11.14*/booking/*11.21*/.getPurposeOverview),format.raw/*11.39*/("""
        """)))}/*12.11*/else/*12.16*/{_display_(Seq[Any](format.raw/*12.17*/("""
            """),_display_(/*13.14*/CMUtil/*13.20*/.getDTIText(booking, messages.lang().toLocale)),format.raw/*13.66*/("""
        """)))}),format.raw/*14.10*/("""
    """)))}/*15.7*/else/*15.12*/{_display_(Seq[Any](format.raw/*15.13*/("""
        """),_display_(/*16.10*/if(booking.getPurpose != null && !booking.getPurpose.isEmpty)/*16.71*/ {_display_(Seq[Any](format.raw/*16.73*/("""
            """),_display_(/*17.14*/booking/*17.21*/.getPurpose),format.raw/*17.32*/("""
        """)))}/*18.11*/else/*18.16*/{_display_(Seq[Any](format.raw/*18.17*/("""
            """),_display_(/*19.14*/CMUtil/*19.20*/.getDTIText(booking, messages.lang().toLocale)),format.raw/*19.66*/("""
        """)))}),format.raw/*20.10*/("""
    """)))}),format.raw/*21.6*/("""
    """),format.raw/*22.5*/("""</a>
""")))}/*23.3*/else/*23.8*/{_display_(Seq[Any](format.raw/*23.9*/("""
    """),_display_(/*23.13*/if(overview)/*23.25*/ {_display_(Seq[Any](format.raw/*23.27*/("""
        """),_display_(/*24.10*/if(additionalInfoOnEmpty && (booking.getPurposeOverview == null || booking.getPurposeOverview.isEmpty))/*24.112*/ {_display_(Seq[Any](format.raw/*24.114*/("""
            """),_display_(/*25.14*/booking/*25.21*/.getAdditionalInformation),format.raw/*25.46*/("""
        """)))}/*26.11*/else/*26.16*/{_display_(Seq[Any](format.raw/*26.17*/("""
            """),_display_(/*27.14*/booking/*27.21*/.getPurposeOverview),format.raw/*27.39*/("""
        """)))}),format.raw/*28.10*/("""
    """)))}/*29.7*/else/*29.12*/{_display_(Seq[Any](format.raw/*29.13*/("""
        """),_display_(/*30.10*/if(additionalInfoOnEmpty && (booking.getPurpose == null || booking.getPurpose.isEmpty))/*30.96*/ {_display_(Seq[Any](format.raw/*30.98*/("""
            """),_display_(/*31.14*/booking/*31.21*/.getAdditionalInformation),format.raw/*31.46*/("""
        """)))}/*32.11*/else/*32.16*/{_display_(Seq[Any](format.raw/*32.17*/("""
            """),_display_(/*33.14*/booking/*33.21*/.getPurpose),format.raw/*33.32*/("""
        """)))}),format.raw/*34.10*/("""
    """)))}),format.raw/*35.6*/("""
""")))}))
      }
    }
  }

  // Passes messages explicitly in place of the implicit parameter list.
  def render(booking:CmBooking,overview:java.lang.Boolean,additionalInfoOnEmpty:java.lang.Boolean,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(booking,overview,additionalInfoOnEmpty)(messages)

  // Curried form that takes the booking and both flags first, then messages.
  def f:((CmBooking,java.lang.Boolean,java.lang.Boolean) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (booking,overview,additionalInfoOnEmpty) => (messages) => apply(booking,overview,additionalInfoOnEmpty)(messages)

  def ref: this.type = this

}
