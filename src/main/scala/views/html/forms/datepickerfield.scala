/*
 * Renders a form field as an HTML text input and, unless the field is marked read-only, adds data
 * attributes for a date picker popover: language code, translated "today" text, weekend flag and
 * optional start and end dates. Three local helpers build the value attribute, the date attributes
 * and the read-only test, and the template joins their results. render and f take the extra
 * arguments as an array and pass them on to apply.
 */
package views.html.forms

import java.util.Date
import java.text.SimpleDateFormat
import play.api.data.Field
import play.api.i18n.Messages
import views.html.helper

object datepickerfield extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Field,Date,Date,Boolean,Array[(Symbol, Any)],views.html.helper.FieldConstructor,play.i18n.Messages,play.mvc.Http.Request,play.twirl.api.HtmlFormat.Appendable] {

    /**
     * produce a bootstrap text input with a date picker popover
     */
  def apply/*16.2*/(field: Field, startDate: Date, endDate: Date, allowWeekend: Boolean, args: (Symbol,Any)*)(implicit fieldConstructor: helper.FieldConstructor, messages: play.i18n.Messages, request: play.mvc.Http.Request):play.twirl.api.HtmlFormat.Appendable = {
      // Gives a raw value attribute with the field value HTML-escaped, so quotes in the value
      // cannot end the attribute; for None or an empty string it gives Unit, which adds nothing to
      // the output.
      def valueParam(field : Field) = {
          field.value match {
              case Some(value) if(value.nonEmpty) => {
                  format.raw("value=\"" + format.escape(value).body + "\"")
              }
              case _ => ()
          }
      }
      // A null date gives Unit and so no attribute; otherwise a name of "start" gives
      // data-start-date= followed by the date formatted as yyyy-MM-dd.
      def dateParam(f : String, date : Date) = {
        if (date != null) {
            val d = new SimpleDateFormat("yyyy-MM-dd").format(date)
            "data-"+f+"-date="+d
        }
      }
      // Only the exact pair 'readonly -> true counts; 'readonly -> "true" or a missing key leaves
      // the date picker attributes on.
      def readonly(args : Seq[(Symbol,Any)]) : Boolean = {
          args.exists(x => x._1 == 'readonly && x._2 == true)
      }

    // The opening input-group div and the closing div come from the same '_inputgroupaddon test,
    // so the tags always balance. The addon value goes through toString and Messages as a message
    // key. Arguments whose names start with an underscore go to the template only; the rest become
    // a Map for buildArgs, where a repeated key keeps its last value.
    _display_(Seq[Any](format.raw/*16.124*/("""
"""),format.raw/*17.1*/("""

"""),format.raw/*22.1*/("""

"""),format.raw/*24.1*/("""

"""),_display_(/*36.2*/if(args.exists(_._1 == '_inputgroupaddon))/*36.44*/ {_display_(Seq[Any](format.raw/*36.46*/("""
    """),format.raw/*37.5*/("""<div class="input-group">
        <span class="input-group-text">"""),_display_(/*38.42*/Messages(args.find(_._1 == '_inputgroupaddon).get._2.toString())),format.raw/*38.105*/("""</span>
        """)))}),format.raw/*39.10*/("""
    """),format.raw/*40.5*/("""<input type="text" id=""""),_display_(/*40.29*/field/*40.34*/.id),format.raw/*40.37*/("""" name=""""),_display_(/*40.47*/field/*40.52*/.name),format.raw/*40.57*/("""" """),_display_(/*40.60*/valueParam(field)),format.raw/*40.77*/(""" """),_display_(/*40.79*/if(!readonly(args))/*40.98*/ {_display_(Seq[Any](format.raw/*40.100*/(""" """),format.raw/*40.101*/("""autocomplete="off"
        data-bs-toggle="popover" title="Calendar title"
        data-bs-content="Calendar content" data-bs-placement="bottom" data-bs-trigger="focus" data-lang=""""),_display_(/*41.104*/messages/*41.112*/.lang.code),format.raw/*41.122*/(""""
        data-text-today=""""),_display_(/*42.27*/Messages("general.today")),format.raw/*42.51*/("""" data-allow-weekend=""""),_display_(/*42.74*/allowWeekend),format.raw/*42.85*/("""" """),_display_(/*42.88*/dateParam("start", startDate)),format.raw/*42.117*/("""
        """),_display_(/*43.10*/dateParam("end", endDate))))}),format.raw/*43.45*/("""
    """),_display_(/*44.7*/buildArgs(field, args.filter(x => !x._1.name.startsWith("_")).toMap)),format.raw/*44.76*/(""">
"""),_display_(/*45.2*/if(args.exists(_._1 == '_inputgroupaddon))/*45.44*/ {_display_(Seq[Any](format.raw/*45.46*/("""
"""),format.raw/*46.1*/("""</div>
""")))}),format.raw/*47.2*/("""
""")))
  }

  /**
   * Turns the args array into a sequence and passes the implicits explicitly, so callers without
   * Scala varargs or implicits can call apply.
   */
  def render(field:Field,startDate:Date,endDate:Date,allowWeekend:Boolean,args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messages:play.i18n.Messages,request:play.mvc.Http.Request): play.twirl.api.HtmlFormat.Appendable = apply(field,startDate,endDate,allowWeekend,args.toIndexedSeq: _*)(fieldConstructor,messages,request)

  def f:((Field,Date,Date,Boolean,Array[(Symbol, Any)]) => (helper.FieldConstructor,play.i18n.Messages,play.mvc.Http.Request) => play.twirl.api.HtmlFormat.Appendable) = (field,startDate,endDate,allowWeekend,args) => (fieldConstructor,messages,request) => apply(field,startDate,endDate,allowWeekend,args.toIndexedSeq: _*)(fieldConstructor,messages,request)

  def ref: this.type = this

}
