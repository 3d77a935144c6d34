/*
 * Renders a Play form field as an HTML select with form-select styling, optional hidden options
 * and divider rows. Arguments whose names start with option_ are removed before the rest go to the
 * input helper. That helper's field constructor supplies the select's id, name and attributes,
 * while those per-option arguments are matched back to options by value. An option is marked
 * selected when its value equals the field's current value, and its label is resolved through
 * Messages. When a disabled argument is given, a hidden input named after the field follows the
 * select, because browsers do not submit disabled controls.
 */
package views.html.forms

import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.TwirlFeatureImports._
import views.html.helper.input

object select3 extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[play.api.data.Field,Seq[(String, String, Boolean)],Array[(Symbol, Any)],views.html.helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * Format a `select` dropdown list for a form field
 *
 * Example:
 
 {{{
 @select3(form("gender"), Seq(("M", "Male", false), ("F", "Female", false)))
 }}}
 *
 * @param field the form field
 * @param options the options to include in the list (value, label, hidden)
 * @param args the set of HTML attributes (Symbol -> Any) that will be added to the `select` tag; attributes named option_<value>_<attribute> go to the option with that value
 */
  def apply/*5.2*/(field: play.api.data.Field, options: Seq[(String, String,Boolean)], args: (Symbol,Any)*)(implicit fieldConstructor: views.html.helper.FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    // The helper definitions below are declared inside the rendering block, so they close over
    // this call's field and args.
    _display_ {import play.api.templates.PlayMagic._

/**
 * Returns "selected" only for a non-null key equal to the field's current value. With the field
 * holding "F", only the "F" option is selected; an empty field selects none.
 */
def /*7.2*/selected/*7.10*/(key: String):String = {
      if(key != null && field.value.isDefined && key == field.value.get) "selected" else ""
  }

// Attributes for the option with the given value, taken from the args named option_<value>_<attribute>
/*20.2*/def /*20.6*/optionParams/*20.18*/(optionId: String) = {
  (for((k, v) <- args.filter(_._1.name.startsWith(s"option_${optionId}_"))) yield Symbol(k.name.substring(optionId.length + 8)) -> v).toMap
}


// Appends form-select to the class attribute of the select tag
/*28.2*/def /*28.6*/buildDropdownToggleClass(params: Map[Symbol, Any]): String = {
  // Keeps any caller class and appends form-select. For example, class -> "wide" gives "wide
  // form-select", and no class gives plain "form-select".
  if(params.exists(_._1 == 'class)) s"${params('class)} form-select" else "form-select"
}

/*33.2*/def /*33.6*/injectDropdownToggleClass(params: Map[Symbol, Any]): Map[Symbol, Any] = {
  // Removes the original class entry before adding the merged one, so the select gets a single
  // class attribute that always contains form-select.
  params.filter(_._1 != 'class) ++ List('class -> buildDropdownToggleClass(params))
}

// Options whose key is OPTION_DIVIDER render as an empty optgroup with class bl-optiondivider
// instead of an option. A null options list renders a select with no rows. The hidden flag adds
// the hidden attribute to either kind of row.
_display_(Seq[Any](format.raw/*2.166*/("""
"""),format.raw/*4.1*/("""

"""),format.raw/*18.4*/("""

"""),format.raw/*26.4*/("""

"""),format.raw/*31.4*/("""

"""),_display_(/*35.2*/input(field, args.filter(arg => !arg._1.name.startsWith("option_")): _*)/*35.73*/ { (id, name, _, htmlArgs) =>_display_(Seq[Any](format.raw/*35.103*/("""
    """),format.raw/*36.5*/("""<select id=""""),_display_(/*36.18*/id),format.raw/*36.20*/("""" name=""""),_display_(/*36.29*/name),format.raw/*36.39*/("""" """),_display_(/*36.42*/buildArgs(field, injectDropdownToggleClass(htmlArgs))),format.raw/*36.89*/(""">
    """),_display_(/*37.6*/if(options != null)/*37.25*/ {_display_(Seq[Any](format.raw/*37.27*/("""
        """),_display_(/*38.10*/for((key, label, hidden) <- options) yield /*38.21*/ {_display_(Seq[Any](format.raw/*38.49*/("""
            """),_display_(/*39.14*/if(key == "OPTION_DIVIDER")/*39.41*/ {_display_(Seq[Any](format.raw/*39.43*/("""
                """),format.raw/*40.17*/("""<optgroup class="bl-optiondivider" """),_display_(/*40.53*/if(hidden)/*40.63*/ {_display_(Seq[Any](format.raw/*40.65*/("""hidden""")))}),format.raw/*40.73*/("""></optgroup>
            """)))}/*41.15*/else/*41.20*/{_display_(Seq[Any](format.raw/*41.21*/("""
                """),format.raw/*42.17*/("""<option value=""""),_display_(/*42.33*/key),format.raw/*42.36*/("""" """),_display_(/*42.39*/selected(key)),format.raw/*42.51*/(""" """),_display_(/*42.53*/toHtmlArgs(optionParams(key))),format.raw/*42.82*/(""" """),_display_(/*42.84*/if(hidden)/*42.94*/{_display_(Seq[Any](format.raw/*42.95*/("""hidden""")))}),format.raw/*42.103*/(""">"""),_display_(/*42.106*/Messages(label)),format.raw/*42.120*/("""</option>
            """)))}),format.raw/*43.14*/("""
        """)))}),format.raw/*44.10*/("""
    """)))}),format.raw/*47.6*/("""
    """),format.raw/*48.5*/("""</select>
""")))}),format.raw/*49.22*/("""
"""),format.raw/*51.1*/("""
"""),_display_(/*53.2*/if(args.exists(_._1 == 'disabled))/*53.36*/ {_display_(Seq[Any](format.raw/*53.38*/("""
    """),_display_(/*54.6*/defining(field.id + "_hidden") { id =>_display_(Seq[Any](format.raw/*54.44*/("""
        """),_display_(/*55.10*/defining(if(field.value.isDefined) field.value else "") { value =>_display_(Seq[Any](format.raw/*55.57*/("""
            """),format.raw/*56.13*/("""<input type="hidden" id=""""),_display_(/*56.38*/id),format.raw/*56.40*/("""" name=""""),_display_(/*56.49*/field/*56.54*/.name),format.raw/*56.59*/("""" value=""""),_display_(/*56.70*/value),format.raw/*56.75*/("""">
        """)))}),format.raw/*57.10*/("""
    """)))}),format.raw/*58.6*/("""
""")))}),format.raw/*59.2*/("""
""")))}
  }

  // Takes the attribute pairs as an Array and spreads them into apply's varargs, passing the
  // implicits explicitly.
  def render(field:play.api.data.Field,options:Seq[(String, String,Boolean)],args:Array[(Symbol,Any)],fieldConstructor:views.html.helper.FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,options,args.toIndexedSeq:_*)(fieldConstructor,messagesProvider)

  // Gives the same call as a curried function: the field, options and args first, then the field
  // constructor and messages provider.
  def f:((play.api.data.Field,Seq[(String, String,Boolean)],Array[(Symbol,Any)]) => (views.html.helper.FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,options,args) => (fieldConstructor,messagesProvider) => apply(field,options,args.toIndexedSeq:_*)(fieldConstructor,messagesProvider)

  // Returns this object itself, typed as its singleton type.
  def ref: this.type = this

}
