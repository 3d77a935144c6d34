package views.html.payments

import models.payments.PaymentContextType
import models.{AustrianForeignPaymentForm, SepaPaymentForm}
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.TwirlFeatureImports._, play.twirl.api.TwirlHelperImports._
import views.html.helper.FieldConstructor

/**
 * Eight type arguments: the form, two flags, the payment context and the generic-purpose flag, then
 * the field constructor, request and messages.
 */
object austrianforeignpayment extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Form[AustrianForeignPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,FieldConstructor,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * An Austrian foreign transfer or foreign cheque (ATX). The form is a SEPA payment form, and the
   * SEPA page lays out the ATX types itself (fee types, service levels, payment categories and
   * purpose codes of the Austrian foreign payments), so the fields are rendered by sepapayment
   * with the same arguments.
   */
  def apply(form: Form[AustrianForeignPaymentForm], editable: java.lang.Boolean, isNew: java.lang.Boolean, paymentContextType: PaymentContextType, allowGenericPurpose: java.lang.Boolean)(implicit fieldConstructor: FieldConstructor, request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        Seq[Any](format.raw("""
"""),_display_(sepapayment(form.asInstanceOf[Form[SepaPaymentForm]], editable, isNew, paymentContextType, allowGenericPurpose)(request, messages, fieldConstructor)),format.raw("""
"""))
      }
    }
  }

  def render(form:Form[AustrianForeignPaymentForm],editable:java.lang.Boolean,isNew:java.lang.Boolean,paymentContextType:PaymentContextType,allowGenericPurpose:java.lang.Boolean,fieldConstructor:FieldConstructor,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(fieldConstructor,request,messages)

  def f:((Form[AustrianForeignPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean) => (FieldConstructor,Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,editable,isNew,paymentContextType,allowGenericPurpose) => (fieldConstructor,request,messages) => apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(fieldConstructor,request,messages)

  def ref: this.type = this

}
