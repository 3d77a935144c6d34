package views.html.payments

import de.businesslogics.banking.payments.core.PreferenceConstants
import models.payments.PaymentContextType
import models.SepaPaymentForm
import play.data.Form
import play.mvc.Http.Request
import play.twirl.api.{ BaseScalaTemplate, Format }
import views.html.helper.FieldConstructor

object sepapayment extends BaseScalaTemplate[play.twirl.api.Html,Format[play.twirl.api.Html]](play.twirl.api.HtmlFormat) with play.twirl.api.Template8[Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean,Request,play.i18n.Messages,FieldConstructor,play.twirl.api.Html] {

    /**
     * Splits the eight flat arguments into apply's two parameter lists: five form arguments, then
     * the request, messages and field constructor.
     */
    override def render(form:Form[SepaPaymentForm],editable:java.lang.Boolean,isNew:java.lang.Boolean,paymentContextType:PaymentContextType,allowGenericPurpose:java.lang.Boolean,request:Request,messages:play.i18n.Messages,fieldConstructor:FieldConstructor):play.twirl.api.Html = apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(request,messages,fieldConstructor)

    /**
     * Same call as render, but curried so callers can supply the two argument groups separately.
     */
    def f:((Form[SepaPaymentForm],java.lang.Boolean,java.lang.Boolean,PaymentContextType,java.lang.Boolean) => (Request,play.i18n.Messages,FieldConstructor) => play.twirl.api.Html) = (form,editable,isNew,paymentContextType,allowGenericPurpose) => (request,messages,fieldConstructor) => apply(form,editable,isNew,paymentContextType,allowGenericPurpose)(request,messages,fieldConstructor)

    def ref: this.type = this

    // Recipient data may be overwritten for new payments, debits, or when the user preference allows it
    private def overwriteRecipientData1(isNew: java.lang.Boolean, form: Form[SepaPaymentForm], request: Request): Boolean =
        // Both || operators short-circuit, so the preference store is read only for existing
        // payments that are not debits. Putting the preference check earlier would read it on
        // every render.
        isNew || isDebit1(form) || paymentsPreferenceStore1(request).getBoolean(PreferenceConstants.OVERWRITE_RECIPIENT_DATA)

}
