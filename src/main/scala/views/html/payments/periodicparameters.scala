package views.html.payments

import java.util.Date

import de.businesslogics.banking.api.BankingApiMessages
import models.payments.PaymentUtils
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.i18n.Messages
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.Utils
import views.html.forms.{datepicker, select}
import views.html.helper.FieldConstructor

/**
 * Seven type arguments: the form, three flags, then request, messages and field constructor.
 */
object periodicparameters extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template7[Form[_],Boolean,Boolean,Boolean,play.mvc.Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The schedule of a periodic payment: first execution, interval and last execution, plus the
   * next execution and, for a stored payment, the previous one. The form may be any form with the
   * fields firstExecution, previousExecution, nextExecution, lastExecution and executionInterval
   * (a payment form, PeriodicParametersForm, the payment import form).
   *
   * @param newPayment true while the periodic payment is being created; there is no previous
   *                   execution then.
   * @param inEditMode false renders every field read-only.
   * @param showNextExecution false leaves the next execution out, as the dialogs do that turn
   *                          open or signed payments into periodic ones: their next execution is
   *                          the first one.
   */
  def apply(form: Form[_], newPayment: Boolean, inEditMode: Boolean, showNextExecution: Boolean = true)(implicit request: play.mvc.Http.Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        def label(key: String): String = BankingApiMessages.getString(messages.lang.locale, key)

        // Dates are readonly rather than disabled, so their values are still posted.
        def readonlyArg: (Symbol, Any) = if (inEditMode) '_a -> false else 'readonly -> true

        def disabledArg: (Symbol, Any) = if (inEditMode) '_a -> false else 'disabled -> true

        def mandatoryArg: (Symbol, Any) = if (inEditMode) '_class -> "mandatory" else '_class -> ""

        // Without a previous execution the field would only show an empty box.
        def hasPreviousExecution: Boolean = !newPayment && Utils.fieldValue(form, "previousExecution") != null && Utils.fieldValue(form, "previousExecution").nonEmpty

        Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),_display_(datepicker(form("firstExecution", messages.lang()), if (newPayment) new Date() else null, null, false,
    '_label -> label("GeneralMessages.firstExecution"), mandatoryArg, readonlyArg)),format.raw("""

"""),_display_(select(form("executionInterval"), PaymentUtils.getPeriodicPaymentIntervals(messages),
    '_label -> label("GeneralMessages.executionInterval"), mandatoryArg, disabledArg)),format.raw("""
"""),_display_(if (!inEditMode) {_display_(Seq[Any](format.raw("""
    """),format.raw("""<input type="hidden" name="executionInterval" value=""""),_display_(Utils.fieldValue(form, "executionInterval")),format.raw("""">
""")))} else {null}),format.raw("""

"""),_display_(if (hasPreviousExecution) {_display_(Seq[Any](format.raw("""
    """),_display_(datepicker(form("previousExecution", messages.lang()), null, null, false,
        '_label -> label("GeneralMessages.previousExecution"), 'readonly -> true)),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(if (showNextExecution) {_display_(Seq[Any](format.raw("""
    """),_display_(datepicker(form("nextExecution", messages.lang()), new Date(), null, false,
        '_label -> label("GeneralMessages.nextExecution"), readonlyArg,
        'description -> (if (newPayment && inEditMode) play.api.i18n.Messages("payment.periodic.nextexecution.description") else ""))),format.raw("""
""")))} else {null}),format.raw("""

"""),_display_(datepicker(form("lastExecution", messages.lang()), new Date(), null, false,
    '_label -> label("GeneralMessages.lastExecution"), readonlyArg)),format.raw("""
"""))
      }
    }
  }

  def render(form:Form[_],newPayment:Boolean,inEditMode:Boolean,showNextExecution:Boolean,request:play.mvc.Http.Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,newPayment,inEditMode,showNextExecution)(request,messages,fieldConstructor)

  def f:((Form[_],Boolean,Boolean,Boolean) => (play.mvc.Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,newPayment,inEditMode,showNextExecution) => (request,messages,fieldConstructor) => apply(form,newPayment,inEditMode,showNextExecution)(request,messages,fieldConstructor)

  def ref: this.type = this

}
