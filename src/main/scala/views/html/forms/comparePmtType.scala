/*
 * Renders a Bootstrap input group with two selects for a payment type filter. The left select
 * lists every FilterComparator.PaymentType value and binds to the field named fieldName plus
 * "Comparator". The right select lists the given options and binds to fieldName itself. The helper
 * input(...) supplies the id and name of the right select, and each select marks its option
 * "selected" by matching it against the form's current value. render and f take the extra
 * arguments as an Array and forward them to apply.
 */
package views.html.forms

import de.businesslogics.banking.api.Filter
import de.businesslogics.banking.database.vo.FilterComparator

import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.TwirlFeatureImports._
import play.api.templates.PlayMagic._
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.data.Form
import play.i18n._
import views.html.helper._

object comparePmtType extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[_], String, Seq[(String,String)], Array[(Symbol,Any)], FieldConstructor, Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Inserted filter dropdown to compare field in sub-control.
   */
  
  /**
   * Generate a payment type comparator dropdown next to a select of the given options.
   * @param form The form.
   * @param fieldName The field name.
   * @param args Additional field arguments (will be automatically rendered as HTML attributes).
   */
def apply/*2.2*/(form: Form[_], fieldName: String, options: Seq[(String,String)], args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
  _display_ {

/**
 * Keeps only args named "option_<optionId>_<attr>" and cuts the prefix; the offset optionId.length
 * + 8 counts "option_" (7) plus the trailing "_" (1). Example: optionId "A1" with arg
 * 'option_A1_disabled gives 'disabled.
 */
def /*11.2*/optionParams/*11.14*/(optionId: String) = {{
    (for ((k, v) <- args.filter(_._1.name.startsWith("option_" + optionId + "_"))) yield Symbol(k.name.substring(optionId.length + 8)) -> v).toMap
}};def /*7.2*/selected/*7.10*/(key: String) = {{
    // An option is selected only when its key is non-null and equals the bound value of fieldName;
    // with no value set, nothing is selected.
    if (key != null && form(fieldName).value.isDefined && key == form(fieldName).value.get) "selected" else ""
}};def /*17.2*/buildDropdownToggleClass/*17.25*/(params: Map[Symbol, Any]) = {{
	if (params.exists(x => x._1=='class)) params('class).toString + " form-select" else "form-select"
}};def /*3.2*/invalidClass/*3.14*/(fieldHtmlId: String) = {{
	// Adds is-invalid to the group when fieldName has errors, so the error styling covers both
	// selects.
	if (form(fieldHtmlId).hasErrors) "is-invalid" else ""
}};
// For the comparator select, a comparator's option is marked when its ordinal, as a decimal
// string, equals the comparator field's value; a missing value falls back to "-1", which matches
// no ordinal. For the right select, an options key of "OPTION_DIVIDER" renders an empty optgroup
// as a separator, and other labels are resolved through Messages. If options is null, the right
// select has no options.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(/*1.2*/input(form(fieldName), args:_*)/*1.33*/ { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(/*4.29*/invalidClass(fieldName)),format.raw("""">
        """),_display_(/*5.10*/defining(form(fieldName+"Comparator")) { comparatorField =>_display_(Seq[Any](format.raw("""
            """),format.raw("""<select id=""""),_display_(/*6.25*/comparatorField/*6.40*/.id),format.raw("""" name=""""),_display_(/*6.49*/comparatorField/*6.64*/.name),format.raw("""" class="form-control form-select w-25">
            """),_display_(/*7.14*/for(c <- FilterComparator.PaymentType.values()) yield /*7.61*/ {_display_(Seq[Any](format.raw("""
                """),_display_(/*8.18*/defining((if(Integer.toString(c.ordinal).equals(comparatorField.value().getOrElse("-1"))) "selected" else "") ) { s =>_display_(Seq[Any](format.raw("""
                    """),format.raw("""<option value=""""),_display_(/*9.36*/c/*9.37*/.ordinal()),format.raw("""" """),_display_(/*9.47*/s),format.raw(""">"""),_display_(/*9.65*/Filter/*9.71*/.getPaymentTypeComparatorText(c, messages.lang.locale)),format.raw("""</option>
                """)))}),format.raw("""
            """)))}),format.raw("""
            """),format.raw("""</select>
        """)))}),format.raw("""
        """),format.raw("""<select id=""""),_display_(/*12.21*/id),format.raw("""" name=""""),_display_(/*12.30*/name),format.raw("""" class="form-control form-select w-75" >
        """),_display_(/*13.10*/if(options != null)/*13.29*/ {_display_(Seq[Any](format.raw("""
            """),_display_(/*14.14*/for((k,v) <- options) yield /*14.35*/ {_display_(Seq[Any](format.raw("""
                """),_display_(/*15.18*/if(k == "OPTION_DIVIDER")/*15.43*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<optgroup class="bl-optiondivider"></optgroup>
                """)))}/*17.19*/else/*17.24*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<option value=""""),_display_(/*18.36*/k),format.raw("""" """),_display_(/*18.42*/selected(k)),format.raw(""" """),_display_(/*18.57*/toHtmlArgs(optionParams(k))),format.raw(""">"""),_display_(/*18.76*/play.api.i18n.Messages(v)),format.raw("""</option>
                """)))}),format.raw("""
            """)))}),format.raw("""
        """)))}),format.raw("""</select>
    </div>
""")))}))
  }
}

  // Converts the Array of args into varargs for apply, passing the implicits explicitly.
  def render(form:Form[_],fieldName:String,options:Seq[(String,String)],args:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,fieldName,options,args.toIndexedSeq: _*)(fieldConstructor,messages)

  // Curried form of render: the first call takes the template arguments and returns a function
  // that takes the field constructor and messages.
  def f:((Form[_],String,Seq[(String,String)],Array[(Symbol, Any)]) => (FieldConstructor,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,fieldName,options,args) => (fieldConstructor,messages) => apply(form,fieldName,options,args.toIndexedSeq: _*)(fieldConstructor,messages)

  // Returns this singleton template object.
  def ref: this.type = this

}
