package views.html.forms

import play.api.data.Field
import play.api.i18n.MessagesProvider
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports._
import views.html.helper
import views.html.searchBox

/*
Besides the HTML attributes (maxlength, readonly, placeholder, ...) `args` may hold:
   * _label, _class, description - read by the field constructor
   * _hiddenFieldName            - true leaves out the name attribute, so the value is shown but not submitted
   * dropdownItems                - Array[Seq[(Symbol, Any)]]: a dropdown button after the input (see textFieldDropdownButton)
   * searchboxId                  - the id of a search box rendered below the input (see searchBox)
   * data                         - Seq[(Symbol, Any)]: data-* attributes of the input
*/
object text extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Field,Array[(Symbol, Any)],helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  // Renders a text input wrapped by the field constructor
  def apply/*1.2*/(field: Field, args: (Symbol,Any)*)(implicit fieldConstructor: helper.FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// The arguments this template handles itself; they never become attributes of the input.
def /*3.2*/ownArgs/*3.9*/: Set[Symbol] = {{ Set('dropdownItems, 'searchboxId, 'data, 'linkId, 'description) }};def /*4.2*/arg/*4.5*/(key: Symbol): Any = {{
    // The last entry of a key wins; a key given with null counts as absent.
    args.filter(_._1 == key).lastOption.map(_._2).orNull
}};def /*8.2*/hideName/*8.10*/: Boolean = {{ arg('_hiddenFieldName) != null && arg('_hiddenFieldName).toString.toBoolean }};def /*9.2*/dropdownItems/*9.15*/: Array[Seq[(Symbol, Any)]] = {{
    arg('dropdownItems) match {
        case items: Array[Seq[(Symbol, Any)]] @unchecked => items
        case _ => null
    }
}};def /*15.2*/dataAttrs/*15.11*/: Html = {{
    // Seq('pattern -> "x") gives data-pattern="x"; a 'data value of another type adds nothing.
    arg('data) match {
        case data: Seq[_] => Html(data.collect { case (k: Symbol, v) if v != null =>
            " data-" + HtmlFormat.escape(k.name).body + "=\"" + HtmlFormat.escape(v.toString).body + "\"" }.mkString)
        case _ => Html("")
    }
}}
Seq[Any](format.raw/*1.123*/("""
"""),_display_(/*23.2*/helper.input(field, args: _*)/*23.31*/ { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw/*23.65*/("""
    """),_display_(/*24.6*/if(dropdownItems != null)/*24.31*/ {_display_(Seq[Any](format.raw/*24.33*/("""<div class="input-group">""")))} else {null}),format.raw/*24.63*/("""
    """),format.raw/*25.5*/("""<input type="text" id=""""),_display_(/*25.33*/id),format.raw/*25.35*/("""" """),_display_(/*25.38*/if(!hideName)/*25.51*/ {_display_(Seq[Any](format.raw/*25.53*/("""name=""""),_display_(/*25.63*/name),format.raw/*25.67*/("""" """)))} else {null}),format.raw/*25.76*/("""value=""""),_display_(/*25.88*/value),format.raw/*25.93*/("""""""),_display_(/*25.95*/dataAttrs),format.raw/*25.104*/(""" """),_display_(/*25.106*/buildArgs(field, htmlArgs.filter(a => !ownArgs.contains(a._1)))),format.raw/*25.170*/(""">
    """),_display_(/*26.6*/if(dropdownItems != null)/*26.31*/ {_display_(Seq[Any](format.raw/*26.33*/("""
        """),_display_(/*27.10*/textFieldDropdownButton(id + "_dropdown", dropdownItems)),format.raw/*27.66*/("""
    </div>""")))} else {null}),format.raw/*28.20*/("""
    """),_display_(/*29.6*/if(arg('searchboxId) != null)/*29.35*/ {_display_(Seq[Any](format.raw/*29.37*/("""
        """),_display_(/*30.10*/searchBox(arg('searchboxId).toString)),format.raw/*30.47*/("""
    """)))} else {null}),format.raw/*31.6*/("""
""")))}))
      }
    }
  }

  /**
   * The Array becomes an IndexedSeq so it can be spread as apply's varargs.
   */
  def render(field:Field,args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)(fieldConstructor,messagesProvider)

  /**
   * Curried render: field and args first, then the field constructor and messages provider.
   */
  def f:((Field,Array[(Symbol, Any)]) => (helper.FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (fieldConstructor,messagesProvider) => apply(field,args.toIndexedSeq: _*)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
