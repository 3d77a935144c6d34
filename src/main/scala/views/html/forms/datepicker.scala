/*
 * Renders a datepicker form input by writing a script include for datepicker.js and then passing
 * the field through the input helper. The helper's body renders datepickerfield with the date
 * bounds, the weekend flag and the extra attributes. The render and f members call the same apply
 * from array-based and curried call forms.
 */
package views.html.forms

import views.html.helper._
import views.html.javascript
import play.api.data.Field
import java.util.Date

object datepicker extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Field,Date,Date,Boolean,Array[(Symbol, Any)],FieldConstructor,play.i18n.Messages,play.mvc.Http.Request,play.twirl.api.HtmlFormat.Appendable] {

  /** Render a datepicker input field.
    *
    * @param field The form field.
    * @param args Extra parameters to put on the rendered input
    * @param fieldConstructor The field constructor
    */
  def apply/*10.2*/(
  field: Field, startDate: Date, endDate: Date, allowWeekend: Boolean, args: (Symbol,Any)*
)(implicit fieldConstructor: FieldConstructor, messages: play.i18n.Messages, request: play.mvc.Http.Request):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
// The script include is written before the wrapped field markup. The helper's block ignores its
// own parameters and passes the original field and args to datepickerfield.
Seq[Any](format.raw/*10.92*/("""
"""),_display_(/*12.2*/javascript("datepicker.js")()),format.raw/*12.29*/("""
"""),_display_(/*13.2*/input(field, args:_*)/*13.23*/ { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw/*13.57*/("""
    """),_display_(/*14.6*/datepickerfield(field, startDate, endDate, allowWeekend, args:_*)),format.raw/*14.70*/("""
""")))}))
      }
    }
  }

  // Spreads the args array into apply's varargs and passes the implicits explicitly.
  def render(field:Field,startDate:Date,endDate:Date,allowWeekend:Boolean,args:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,messages:play.i18n.Messages,request:play.mvc.Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(field,startDate,endDate,allowWeekend,args: _*)(fieldConstructor,messages,request)

  // The first call fixes the field, dates, flag and args, and the second supplies the implicits
  // before apply runs.
  def f:((Field,Date,Date,Boolean,Array[(Symbol, Any)]) => (FieldConstructor,play.i18n.Messages,play.mvc.Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (field,startDate,endDate,allowWeekend,args) => (fieldConstructor,messages,request) => apply(field,startDate,endDate,allowWeekend,args: _*)(fieldConstructor,messages,request)

  def ref: this.type = this

}
