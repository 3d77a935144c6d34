/*
 * Renders a form field as a group of inline radio buttons, one per (key, label) pair in options,
 * in the given order. The input helper wraps the markup using the implicit field constructor and
 * supplies the id, name, current value and HTML args. Each radio gets the id "<id>_<key>" and the
 * value key, and its label shows the message for the label key. A radio is marked checked when the
 * field's current value equals its key.
 */
package views.html.forms

import play.api.i18n.Messages
import play.api.i18n.MessagesProvider
import views.html.helper
import views.html.helper.input

object radiogroup extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[play.api.data.Field,Seq[(String, String)],Array[(Symbol, Any)],helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(field: play.api.data.Field, options:Seq[(String, String)], args: (Symbol, Any)*)
          (implicit fieldConstructor: helper.FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // Returns "checked" only on an exact match. For key "m", Some("m") yields checked, while
        // Some("f") or None yields an empty string, leaving the radio unchecked.
        def /*6.2*/checkedValue/*6.14*/(key: String, value: Option[String]) = {{
          if(value.isDefined && value.get == key) "checked" else ""
        }};

        Seq[Any](format.raw/*2.1*/("""
"""),_display_(/*4.2*/input(field, args:_*)/*4.23*/ { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw/*4.56*/("""
    """),format.raw/*5.5*/("""<div id=""""),_display_(/*5.15*/id),format.raw/*5.17*/("""_options">
        """),_display_(/*7.10*/for((k, v) <- options) yield {_display_(Seq[Any](format.raw/*7.34*/("""
            """),format.raw/*8.13*/("""<div class="form-check form-check-inline">
                <input class="form-check-input" type="radio" name=""""),_display_(/*9.70*/name),format.raw/*9.74*/("""" id=""""),_display_(/*9.81*/id),format.raw/*9.83*/("""_"""),_display_(/*9.85*/k),format.raw/*9.86*/("""" value=""""),_display_(/*9.96*/k),format.raw/*9.97*/("""" """),_display_(/*9.100*/checkedValue(k, value)),format.raw/*9.122*/("""
                    """),_display_(buildArgs(field, htmlArgs)),format.raw/*10.42*/(""">
                <label class="form-check-label" for=""""),_display_(/*11.55*/id),format.raw/*11.57*/("""_"""),_display_(/*11.59*/k),format.raw/*11.60*/("""">"""),_display_(/*11.63*/Messages(v)),format.raw/*11.74*/("""</label>
            </div>
        """)))}),format.raw/*13.10*/("""
    """),format.raw/*14.5*/("""</div>
""")))}))
      }
    }
  }

  /**
   * Converts the args array to an IndexedSeq so it can be passed as varargs to apply; f does the
   * same in curried form.
   */
  def render(field:play.api.data.Field,options:Seq[(String, String)],args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,options,args.toIndexedSeq:_*)(fieldConstructor,messagesProvider)

  def f:((play.api.data.Field,Seq[(String, String)],Array[(Symbol, Any)]) => (helper.FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,options,args) => (fieldConstructor,messagesProvider) => apply(field,options,args.toIndexedSeq:_*)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
