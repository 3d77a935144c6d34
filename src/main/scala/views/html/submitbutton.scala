package views.html

import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat

/*
Valid values for `args` are:
   * icon         - a Font Awesome class, e.g. "fa-filter" (the "fa " prefix is added if missing)
   * _class       - the classes of the button, "btn btn-primary" if not given
   * labelWorking - the label the page shows while the submitted request is running
   * dismissModal - "true" closes the surrounding modal when the button is clicked
*/
object submitbutton extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[String,String,Array[(Symbol, Any)],Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * A submit button for the form it stands in. The label is shown as given (callers translate it),
   * HTML-escaped. The request and messages are taken like the other form helpers take them; the
   * button itself needs neither.
   */
  def apply/*1.2*/(id: String, label: String, args: (Symbol, Any)*)(implicit request: Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// A key given with null counts as absent; the last entry of a key wins.
def /*3.2*/arg/*3.5*/(key: Symbol): Any = {{
    args.filter(_._1 == key).lastOption.map(_._2).orNull
}};def /*6.2*/buttonClass/*6.13*/: String = {{
    if (arg('_class) != null) arg('_class).toString else "btn btn-primary"
}};def /*9.2*/iconClass/*9.11*/: String = {{
    // "fa-check" becomes "fa fa-check"; a value that already names its style is kept.
    val icon = arg('icon)
    if (icon == null || icon.toString.trim.isEmpty) null
    else if (icon.toString.trim.startsWith("fa ") || icon.toString.contains(" fa-")) icon.toString.trim
    else "fa " + icon.toString.trim
}};def /*17.2*/workingAttr/*17.13*/: Html = {{
    if (arg('labelWorking) != null) Html(" data-label-working=\"" + HtmlFormat.escape(arg('labelWorking).toString).body + "\"") else Html("")
}};def /*20.2*/dismissAttr/*20.13*/: Html = {{
    if (arg('dismissModal) != null && arg('dismissModal).toString.toBoolean) Html(" data-bs-dismiss=\"modal\"") else Html("")
}}
Seq[Any](format.raw/*1.49*/("""
"""),format.raw/*22.1*/("""<button type="submit" id=""""),_display_(/*22.32*/id),format.raw/*22.34*/("""" class=""""),_display_(/*22.43*/buttonClass),format.raw/*22.54*/("""""""),_display_(/*22.56*/workingAttr),_display_(/*22.68*/dismissAttr),format.raw/*22.80*/(""">"""),_display_(/*22.82*/if(iconClass != null)/*22.103*/ {_display_(Seq[Any](format.raw/*22.105*/("""<span class=""""),_display_(/*22.120*/iconClass),format.raw/*22.129*/(""" """),format.raw/*22.130*/("""bl-button-icon" aria-hidden="true"></span> """)))} else {null}),_display_(/*22.185*/label),format.raw/*22.191*/("""</button>
"""))
      }
    }
  }

  // The Array becomes an IndexedSeq so it can be passed as apply's varargs.
  def render(id:String,label:String,args:Array[(Symbol, Any)],request:Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(id,label,args.toIndexedSeq: _*)(request,messages)

  def f:((String,String,Array[(Symbol, Any)]) => (Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (id,label,args) => (request,messages) => apply(id,label,args.toIndexedSeq: _*)(request,messages)

  def ref: this.type = this

}
