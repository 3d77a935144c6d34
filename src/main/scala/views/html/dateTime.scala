/*
 * Renders a java.util.Date as HTML-escaped text using the JDK's locale-aware DateFormat, with
 * medium date style and short time style, in the locale taken from the implicit Messages. A null
 * date yields only the literal newlines. render and f both delegate to apply.
 */
package views.html

import play.twirl.api._
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._

import java.util._
import play.i18n.Messages

object dateTime extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template2[Date,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(date: Date)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The formatter is built for each call, so the locale follows the current Messages. The null check
// skips it so that no NullPointerException can be raised.
Seq[Any](format.raw/*1.29*/("""
"""),_display_(/*2.2*/if(date != null)/*2.18*/ {_display_(Seq[Any](format.raw/*2.20*/("""
"""),_display_(/*3.2*/java/*3.6*/.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, messages.lang.locale).format(date)),format.raw/*3.129*/("""
""")))}),format.raw/*4.2*/("""
"""))
      }
    }
  }

  def render(date:Date,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(date)(messages)

  // Curried form of apply, for callers that pass the template around as a function value.
  def f:((Date) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (date) => (messages) => apply(date)(messages)

  def ref: this.type = this

}
