/*
 * Renders a time entry made of an hours text box and a minutes text box joined by a colon, after
 * including the timeinput.js script. The hours Field drives the surrounding input helper, so the
 * field constructor's wrapping and the hours box's id, name and value come from it. The minutes
 * box reads its id, name and value straight from the minutes Field. render and f give the same
 * call in flat and curried shapes.
 */
package views.html

import play.api.data.Field
import play.twirl.api.{BaseScalaTemplate, Format}
import views.html.helper._
import views.html.forms._

object timeinput extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Field,Array[(Symbol, Any)],Field,Array[(Symbol, Any)],Array[(Symbol, Any)],FieldConstructor,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * globalArgs reach only the input helper that builds the wrapper, while hourArgs are merged into
   * the hours box's attributes.
   */
  def apply(hours: Field, hourArgs: (Symbol,Any)*)(minutes: Field, minuteArgs: (Symbol,Any)*)(globalArgs: (Symbol,Any)*)(implicit fieldConstructor: FieldConstructor, request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        import scala.collection.JavaConverters._

// hourArgs come first in the concatenation and toMap keeps the last value for a key, so the fixed
// class, pattern, min and max win. Passing 'class -> "wide" still yields "form-control time-picker
// hours". The wrapper gets is-invalid only when the hours field has errors.
Seq[Any](format.raw("""    """),_display_(javascript("timeinput.js")()),format.raw("""
    """),_display_(input(hours, globalArgs:_*) { (id, name, value, params) =>_display_(Seq[Any](format.raw("""
        """),format.raw("""<div class="input-group bl-timepicker-wrapper  """),_display_(if(hours.hasErrors) {_display_(Seq[Any](format.raw("""is-invalid""")))} else {null}),format.raw("""">
            <input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(value.get),format.raw(""""
                """)))} else {null}),format.raw(""" """),_display_(buildArgs(hours, (hourArgs ++ List(
                'class -> "form-control time-picker hours",
                'pattern -> "[0-9]*",
                'min -> "0",
                'max -> "23")).map(a => a._1 -> a._2).toMap)),format.raw(""">
            <div class="input-group-text">:</div>
            <input type="text" id=""""),_display_(minutes.id),format.raw("""" name=""""),_display_(minutes.name),format.raw("""" """),_display_(if(minutes.value.isDefined) {_display_(Seq[Any](format.raw("""
                """),format.raw("""value=""""),_display_(minutes.value.get),format.raw(""""
            """)))} else {null}),format.raw(""" """),format.raw("""class="form-control time-picker minutes" pattern="[0-9]*" min="0" max="59">
        </div>
    """)))}),format.raw("""
"""))}}
}

    // Same output as apply, with the varargs passed as arrays to fit the Template8 signature.
    def render(hours:Field,hourArgs:Array[(Symbol, Any)],minutes:Field,minuteArgs:Array[(Symbol, Any)],globalArgs:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(hours, hourArgs: _*)(minutes, minuteArgs: _*)(globalArgs: _*)(fieldConstructor,request,messages)

    // Curried function value that forwards every argument unchanged to apply.
    def f:((Field,Array[(Symbol, Any)]) => (Field,Array[(Symbol, Any)]) => (Array[(Symbol, Any)]) => (FieldConstructor,play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (hours,hourArgs) => (minutes,minuteArgs) => (globalArgs) => (fieldConstructor,request,messages) => apply(hours, hourArgs: _*)(minutes, minuteArgs: _*)(globalArgs: _*)(fieldConstructor,request,messages)

    def ref: this.type = this

}
