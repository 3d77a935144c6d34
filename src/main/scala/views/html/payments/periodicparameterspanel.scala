/*
 * Renders a card that frames the execution-time settings of a payment. The heading text comes from
 * the message key "payment.executiontime". The body is produced by the periodicparameters
 * template, which gets the form and both flags unchanged. The request, messages and field
 * constructor reach that inner call only as implicits.
 */
package views.html.payments

import play.data.Form
import play.i18n.Messages
import views.html.helper.FieldConstructor

object periodicparameterspanel extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[Form[_],Boolean,Boolean,play.mvc.Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Wraps the fixed card markup around the nested periodicparameters output. Any change to which
   * fields appear belongs in periodicparameters, not here.
   */
  def apply/*5.2*/(form: Form[_], newPayment: Boolean, inEditMode: Boolean)(implicit request: play.mvc.Http.Request, messages: Messages, implicitField: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


        Seq[Any](format.raw/*5.103*/("""
"""),format.raw/*7.1*/("""<div id="periodic_parameters_panel" class="card mb-3">
    <div class="card-header">
        <h4 class="panel-title">"""),_display_(/*9.33*/play/*9.37*/.api.i18n.Messages("payment.executiontime")),format.raw/*9.80*/("""</h4>
    </div>
    <div class="card-body">
        """),_display_(/*12.10*/periodicparameters(form, newPayment, inEditMode)),format.raw/*12.58*/("""
    """),format.raw/*13.5*/("""</div>
</div>
"""))
      }
    }
  }

  /**
   * Takes the same values as apply, all in one flat parameter list, with the implicits passed
   * explicitly.
   */
  def render(form:Form[_],newPayment:Boolean,inEditMode:Boolean,request:play.mvc.Http.Request,messages:Messages,implicitField:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,newPayment,inEditMode)(request,messages,implicitField)

  /**
   * Returns apply as a curried function: first the form and the two flags, then the implicit
   * values.
   */
  def f:((Form[_],Boolean,Boolean) => (play.mvc.Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,newPayment,inEditMode) => (request,messages,implicitField) => apply(form,newPayment,inEditMode)(request,messages,implicitField)

  /**
   * Returns this same singleton object.
   */
  def ref: this.type = this

}
