/*
 * Renders a Play form field as an HTML select wrapped by the helper input field constructor.
 * Arguments prefixed option_ are kept off the select and routed to individual options. The
 * supplied class is merged with form-select. Option labels are translated through Messages. The
 * option whose key equals the field value is marked selected. When a disabled argument is given, a
 * hidden input follows the select. The render, f and ref members expose the same apply through the
 * Twirl template interfaces.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.api.templates.PlayMagic.toHtmlArgs
import play.twirl.api.{BaseScalaTemplate, Format}
import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import views.html.helper.{FieldConstructor, input}

object select extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Field,Seq[(String, String)],Array[(Symbol, Any)],FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  /*
 * Prints a select (dropdown) input.
 *
 * Example:
 *
 * @select(
 *     userForm("country"),
 *     options = Seq("AU"->"Australia", "FR"->"France", "DE"-> "Germany", "US"->"United States")
 * )
 *
 * @param field The form field.
 * @param options The sequence of key -> value pairs composing the options to display.
 * @param args A list of extra attributes. Attributes named option_<key>_<attr> are put on the option with that key.
 */
  def apply/*24.2*/(
  field: Field,
  options: Seq[(String,String)],
  args: (Symbol, Any)*
)(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

    // Yields "selected" only for a non-null key equal to the field's current value. For example,
    // with value "FR", key "FR" gives "selected" and "AU" gives an empty string. The sibling
    // optionParams cuts optionId.length + 8 characters, covering "option_" plus the trailing
    // underscore, so option_FR_disabled with key "FR" yields 'disabled.
    def selected(key: String) = if (key != null && field.value.isDefined && key == field.value.get) "selected" else ""

    // Collects the option_<optionId>_<attr> arguments as <attr> attributes of that option
    def optionParams(optionId: String) = {
        (for ((k, v) <- args.filter(_._1.name.startsWith(s"option_${optionId}_"))) yield Symbol(k.name.substring(optionId.length + 8)) -> v).toMap
    }

    // Appends form-select to any caller class: a class of "wide" becomes "wide form-select", and
    // no class gives just "form-select".
    def buildDropdownToggleClass(params: Map[Symbol, Any]) = {
        if (params.exists(_._1 == 'class)) params('class).toString + " form-select" else "form-select"
    }

    // Drops the original class entry before adding the merged one, so the resulting map holds a
    // single class attribute.
    def injectDropdownToggleClass(params: Map[Symbol, Any]) = {
        params.filter(_._1 != 'class) ++ List('class -> buildDropdownToggleClass(params))
    }

Seq[Any](format.raw("""
    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(/*35.2*/input(field, args.filter(_._1.name.startsWith("option_") == false):_*) { (id, name, value, htmlArgs2) =>_display_(Seq[Any](format.raw/*35.125*/("""
        """),format.raw/*36.9*/("""<select id=""""),_display_(/*36.22*/id),format.raw/*36.24*/("""" name=""""),_display_(/*36.33*/name),format.raw/*36.37*/("""" """),_display_(/*36.40*/buildArgs(field, injectDropdownToggleClass(htmlArgs2))),format.raw/*36.119*/(""">
        """),_display_(/*37.10*/if(options != null)/*37.29*/ {_display_(Seq[Any](format.raw/*37.31*/("""
            """),_display_(/*38.14*/for((k, v) <- options) yield /*38.36*/ {_display_(Seq[Any](format.raw/*38.38*/("""
                """),_display_(/*39.18*/if(k == "OPTION_DIVIDER")/*39.43*/{_display_(Seq[Any](format.raw/*39.44*/("""
                    """),format.raw/*40.21*/("""<optgroup class="bl-optiondivider"></optgroup>
                """)))}/*41.19*/else/*41.24*/{_display_(Seq[Any](format.raw/*41.25*/("""
                    """),format.raw/*42.21*/("""<option value=""""),_display_(/*42.37*/k),format.raw/*42.38*/("""" """),_display_(/*42.41*/selected(k)),format.raw/*42.52*/(""" """),_display_(/*42.54*/toHtmlArgs(optionParams(k))),format.raw/*42.75*/(""">"""),_display_(/*42.77*/Messages(v)),format.raw/*42.88*/("""</option>
                """)))}),format.raw/*43.18*/("""
            """)))}),format.raw("""
        """)))}),format.raw/*46.10*/("""
        """),format.raw/*47.9*/("""</select>
    """)))}),format.raw/*48.6*/("""
    """),format.raw/*50.5*/("""
    """),_display_(/*51.6*/if(args.exists(_._1 == 'disabled))/*51.40*/ {_display_(Seq[Any](format.raw/*51.42*/("""
        """),_display_(/*52.10*/defining((field.id + "_hidden")) { id =>_display_(Seq[Any](format.raw/*52.49*/("""
            """),_display_(/*53.14*/defining((if(field.value.isDefined) field.value else "")) { value =>_display_(Seq[Any](format.raw/*53.79*/("""
                """),format.raw/*54.17*/("""<input type="hidden" id=""""),_display_(/*54.43*/id),format.raw/*54.45*/("""" name=""""),_display_(/*54.54*/field/*54.59*/.name),format.raw/*54.64*/("""" value=""""),_display_(/*54.75*/value),format.raw/*54.80*/("""">
            """)))}),format.raw/*55.14*/("""
        """)))}),format.raw/*56.10*/("""
    """)))}),format.raw/*57.6*/("""
"""))}
  }

  // Adapts the Template5 signature by spreading the args array into apply's varargs.
  def render(field:Field,options:Seq[(String, String)],args:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,options,args: _*)(fieldConstructor,messagesProvider)

  // Curried function form of apply, taking the field arguments first and the implicits second.
  def f:((Field,Seq[(String, String)],Array[(Symbol, Any)]) => (FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,options,args) => (fieldConstructor,messagesProvider) => apply(field,options,args: _*)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
