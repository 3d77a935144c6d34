/*
 * Renders the HTML for viewing or editing a payment, choosing each section from the payment
 * context type and from whether the payment is editable. The apply method writes the page in a
 * fixed order. First come the editing script and the global errors. Then come the mandatory-fields
 * note, the folder dropdown, the periodic parameters and the template name field. After these it
 * writes one sub-form picked by the form's backed class, then the submit, reject and back buttons.
 * Private helpers look up the user from the request's username attribute and read the stored
 * database id from the bound form value, and several sections depend on both.
 */
package views.html.payments

import java.lang._

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.core.j.PlayMagicForJava._
import play.core.j.PlayFormsMagicForJava._
import play.mvc.Http
import play.i18n.Messages
import models.AustrianForeignPaymentForm
import models.DtazvPaymentForm
import models.Mt101PaymentForm
import models.PaymentForm
import models.PostbarPaymentForm
import models.SepaPaymentForm
import models.TaxOfficePaymentForm
import models.payments.PaymentContextType
import views.html.globalErrors
import views.html.javascript
import views.html.submitbutton
import views.html.forms.free
import views.html.forms.mandatoryDescription
import views.html.forms.select
import views.html.forms.text
import views.html.helper.FieldConstructor

/**
 * Takes eight arguments: the form, the context type, three flags, the request, the messages and
 * the field constructor. The last three are implicit in apply and explicit in render.
 */
object paymentform extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template8[play.data.Form[_ <: PaymentForm],PaymentContextType,Boolean,Boolean,Boolean,Http.Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

    /**
     * Each call looks the user up again from the username attribute set on the request. Callers
     * invoke it several times per page and do not share a result.
     */
    private def user(request: Http.Request) =
        de.businesslogics.banking.database.vo.User.getUser(request.attrs.get(play.mvc.Security.USERNAME));

    private def allowGenericPurpose(paymentContextType: PaymentContextType) =
        PaymentForm.isGenericPurposeAllowed(paymentContextType)
    
    /**
     * Requires the form to hold a value, because calling get on an empty Optional throws. The
     * returned id is null when the payment has not been stored yet.
     */
    private def paymentDatabaseId(form: play.data.Form[_ <: PaymentForm]): Integer = form.value.get.getDatabaseId
   
    /**
     * A null id counts as new. The result decides the last flag passed to the folder lookup in
     * availableFolders.
     */
    private def isNewPayment(form: play.data.Form[_ <: PaymentForm]) = paymentDatabaseId(form) == null
    	
    	// Always yields exactly one key-value pair, so a call site can pass it as a fixed
    	// argument. When the condition is false, it yields an underscore-prefixed pair, which
    	// Play's field helpers treat as meta rather than as an HTML attribute.
    	private def disabledArg(condition: Boolean)= if (condition) 'disabled -> true else '_a -> false
    
    	// Only sent payments get an id from getSendId; every other context yields null. The back
    	// link for sent payments is the only caller that uses this value.
    	private def sentId(paymentContextType: PaymentContextType, form: play.data.Form[_ <: PaymentForm]) = if (paymentContextType == PaymentContextType.SENT_PAYMENT) models.payments.PaymentUtils.getSendId(paymentDatabaseId(form)) else null
    
    /**
     * True for exactly three contexts: PERIODIC_PAYMENT, OPEN_TO_PERIODIC_PAYMENT and
     * SIGNED_TO_PERIODIC_PAYMENT. These contexts show the periodic panel, and the mandatory-fields
     * note is hidden for them.
     */
    private def showPeriodicPaymentParameters(paymentContextType: PaymentContextType) =
    	paymentContextType == PaymentContextType.PERIODIC_PAYMENT || paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT || paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT

    /**
     * Builds pairs for the editing script only when the user has more than one tenant. For
     * example, folder 7 owned by tenant 3 becomes "foldertenant_7" -> "3". With one tenant or
     * none, the result is an empty buffer, so the script gets only its params entry.
     */
    private def folderTenants(request: Http.Request) =
        if (user(request).getTenants.size > 1)
            for (folder <- de.businesslogics.banking.database.vo.PaymentFolder.findAll(user(request))) yield { "foldertenant_" + folder.getId -> folder.getTenant().getId().toString }
        else collection.mutable.ListBuffer.empty	
            
    /**
     * Lists the dropdown options with the third flag set to true and the fourth set only for
     * stored payments. Whether the dropdown appears at all depends on a separate call with both
     * flags set to false.
     */
    private def availableFolders(messages: Messages, request: Http.Request, form: play.data.Form[_ <: PaymentForm]) =
    	models.payments.PaymentUtils.getFolders(user(request), messages, true, !isNewPayment(form))
    
    private def showFolderDropdown(messages: Messages, request: Http.Request): Boolean =
        models.payments.PaymentUtils.getFolders(user(request), messages, false, false).nonEmpty
     
    /**
     * The locked flag is accepted here, but the shown body does not read it.
     */
    def apply/*1.2*/(form: play.data.Form[_ <: PaymentForm], paymentContextType: PaymentContextType, newPayment: Boolean, locked: Boolean, inEditMode: Boolean)(implicit request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
        _display_ {
            {
                
              // Declared with def, so it is evaluated again at each use. Each evaluation repeats
              // the user lookup and the id read.
              def /*28.2*/editable/*28.10*/ = {{ PaymentForm.isEditable(paymentContextType, paymentDatabaseId(form), user(request), inEditMode) }};
// The pieces are concatenated in sequence order, and the plain strings between them are only
// whitespace in the output.
Seq[Any](format.raw/*5.35*/("""
    """),format.raw/*15.7*/("""

    """),format.raw/*19.7*/("""

    """),format.raw/*24.7*/("""

    """),format.raw/*28.80*/("""

    """),format.raw/*40.7*/("""

    """),format.raw/*50.64*/("""

    """),format.raw/*100.114*/("""

    """),format.raw/*101.116*/("""

    """),format.raw/*104.34*/("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(/*107.6*/if(editable)/*107.18*/ {_display_(Seq[Any](format.raw/*107.20*/("""
        """),_display_(/*108.10*/javascript("payments/payment_editable.js", "payment_editable_js")(List("params" -> PaymentForm.loadJsParameters(messages)) ++ folderTenants(request): _*)),format.raw/*108.144*/("""
    """)))}),format.raw/*109.6*/("""

    """),_display_(/*111.6*/globalErrors(form.globalErrors())(messages)),format.raw/*111.49*/("""

    """),_display_(/*113.6*/if (editable && ! showPeriodicPaymentParameters(paymentContextType) && !((form.getBackedType  == classOf[DtazvPaymentForm] || form.getBackedType == classOf[Mt101PaymentForm]) && paymentContextType != PaymentContextType.PAYMENT_TEMPLATE))/*113.265*/ {_display_(Seq[Any](format.raw/*113.267*/("""
        """),_display_(/*114.10*/mandatoryDescription()(fieldConstructor, messages)),format.raw/*114.58*/("""
    """)))}),format.raw/*115.6*/("""

    """),_display_(/*117.6*/if (showFolderDropdown(messages, request))/*117.48*/ {_display_(Seq[Any](format.raw/*117.50*/("""
        """),_display_(/*118.10*/defining(if (paymentContextType == PaymentContextType.PERIODIC_PAYMENT 
                      || paymentContextType == PaymentContextType.OPEN_TO_PERIODIC_PAYMENT 
                      || paymentContextType == PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT) {
                      "payment.periodic.targetfolder"
                  } else {
                      // Periodic contexts pass a message key string as the label. Every other
                      // context passes text already looked up for the locale.
                      de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.folder")
                  }) { label =>_display_(Seq[Any](format.raw/*118.52*/("""
            """),_display_(/*119.14*/select(
              field = form("targetFolder"), 
              options = availableFolders(messages, request, form), 
              '_label -> label,
              disabledArg(! editable)
          )),format.raw/*124.12*/("""
        """)))}),format.raw/*125.10*/("""
    """)))}),format.raw/*126.6*/("""

    """),_display_(/*128.6*/if(showPeriodicPaymentParameters(paymentContextType))/*128.59*/ {_display_(Seq[Any](format.raw/*128.61*/("""
        """),_display_(/*129.10*/periodicparameterspanel(form, newPayment, editable)),format.raw/*129.61*/("""
        """),format.raw/*130.17*/("""<br>
    """)))}),format.raw/*131.6*/("""

    """),_display_(/*133.6*/if (paymentContextType == PaymentContextType.PAYMENT_TEMPLATE)/*133.68*/ {_display_(Seq[Any](format.raw/*133.70*/("""
        """),_display_(/*134.10*/text(form("templateName"), '_label -> "paymenttemplates.name", if (newPayment || inEditMode) '_class -> "mandatory" else '_class -> "", 'maxlength -> 80, disabledArg(! inEditMode && ! newPayment))),format.raw/*134.185*/("""
    """)))}),format.raw/*135.6*/("""

    """),_display_(/*137.6*/{if (form.getBackedType  == classOf[SepaPaymentForm]) {
		// Dispatches on the form's exact backed class, not on subclasses, and casts the form to
		// match the chosen sub-form. SEPA, Postbar, tax office and Austrian foreign forms receive
		// allowGenericPurpose for the context.
		sepapayment(form.asInstanceOf[play.data.Form[SepaPaymentForm]], editable, newPayment, paymentContextType, allowGenericPurpose(paymentContextType)) 
	} else if (form.getBackedType == classOf[DtazvPaymentForm]) {
        // DTAZV and MT101 forms get true as the last argument unless the context is
        // PAYMENT_TEMPLATE. These same two types skip the mandatory-fields note outside templates.
        dtazvpayment(form.asInstanceOf[play.data.Form[DtazvPaymentForm]], editable, newPayment, paymentContextType, paymentContextType != PaymentContextType.PAYMENT_TEMPLATE)
    }else if (form.getBackedType == classOf[Mt101PaymentForm]) {
        mt101payment(form.asInstanceOf[play.data.Form[Mt101PaymentForm]], editable, newPayment, paymentContextType, paymentContextType != PaymentContextType.PAYMENT_TEMPLATE)
	} else if (form.getBackedType == classOf[PostbarPaymentForm]) {
		postbarpayment(form.asInstanceOf[play.data.Form[PostbarPaymentForm]], editable, newPayment, paymentContextType, allowGenericPurpose(paymentContextType))
	} else if (form.getBackedType == classOf[TaxOfficePaymentForm]) {
		taxofficepayment(form.asInstanceOf[play.data.Form[TaxOfficePaymentForm]], editable, newPayment, paymentContextType, allowGenericPurpose(paymentContextType))
	}  else if (form.getBackedType == classOf[AustrianForeignPaymentForm]) {
        austrianforeignpayment(form.asInstanceOf[play.data.Form[AustrianForeignPaymentForm]], editable, newPayment, paymentContextType, allowGenericPurpose(paymentContextType))
    } else {
		// A backed class matching none of the six branches renders an empty fragment, leaving the
		// rest of the page intact.
		Html("")
	}}),format.raw/*151.3*/("""

    """),_display_(/*153.6*/free()/*153.12*/ {_display_(Seq[Any](format.raw/*153.14*/("""
        """),_display_(/*154.10*/if(editable)/*154.22*/ {_display_(Seq[Any](format.raw/*154.24*/("""
            """),_display_(/*155.14*/submitbutton("paymentform_submit", play.api.i18n.Messages("general.submit"))),format.raw/*155.91*/("""
        """)))}),format.raw/*156.10*/("""
        """),_display_(/*157.10*/if( inEditMode && (paymentContextType.equals(PaymentContextType.OPEN_PAYMENT) || paymentContextType.equals(PaymentContextType.PERIODIC_PAYMENT) || paymentContextType.equals(PaymentContextType.PAYMENT_TEMPLATE) )) {_display_(Seq[Any](format.raw/*157.247*/("""
            """),_display_(/*158.14*/defining(if (PaymentContextType.PERIODIC_PAYMENT == paymentContextType) {
                          // The reject link is only reached in edit mode for open, periodic or
                          // template contexts. Each target route gets the stored id, so a new
                          // payment passes null here.
                          controllers.routes.PeriodicPayments.payment(paymentDatabaseId(form))
                      } else if (PaymentContextType.PAYMENT_TEMPLATE == paymentContextType) {
                          controllers.routes.PaymentTemplates.details(paymentDatabaseId(form))
                      } else {
                          // This branch covers the remaining allowed context, OPEN_PAYMENT.
                          controllers.routes.OpenPayments.payment(paymentDatabaseId(form))
                      }) { url =>_display_(Seq[Any](format.raw/*163.32*/("""
                """),format.raw/*164.17*/("""<a class="btn btn-secondary" role="button" href=""""),_display_(/*164.67*/url),format.raw/*164.70*/("""">"""),_display_(/*164.72*/play/*164.76*/.api.i18n.Messages("bank.edit.reject")),format.raw/*164.114*/("""</a>
            """)))}),format.raw/*165.14*/("""
        """)))}),format.raw/*166.10*/("""

        """),_display_(/*168.10*/defining(if (PaymentContextType.SIGNED_PAYMENT == paymentContextType) {
                      // Both signed contexts return to the same signed-payments index.
                      controllers.routes.SignedPayments.index()
                  } else if (PaymentContextType.SIGNED_TO_PERIODIC_PAYMENT == paymentContextType) {
                      controllers.routes.SignedPayments.index()
                  } else if (PaymentContextType.PERIODIC_PAYMENT == paymentContextType) {
                      controllers.routes.PeriodicPayments.index()
                  } else if (PaymentContextType.PAYMENT_TEMPLATE == paymentContextType) {
                      controllers.routes.PaymentTemplates.index()
                  } else if (PaymentContextType.SENT_PAYMENT == paymentContextType) {
                      // Sent payments go back to their order details, using the id from sentId.
                      controllers.routes.Sent.orderDetails(sentId(paymentContextType, form))
                  } else if (PaymentContextType.OPEN_FROM_BOOKING == paymentContextType) {
                      // Payments opened from a booking return to whatever URL the form carries in
                      // its "referer" field.
                      views.Utils.fieldValue(form, "referer")
                  } else {
                      // Every context not matched above, including OPEN_PAYMENT, falls back to the
                      // open-payments index.
                      controllers.routes.OpenPayments.index()
                  }
             ) { url =>_display_(Seq[Any](format.raw/*182.30*/("""
            """),_display_(/*183.14*/defining(if (PaymentContextType.SIGNED_PAYMENT == paymentContextType) {
                    // Signed and sent payments are read-only here, so the button always says back.
                    de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")
                } else if (PaymentContextType.SENT_PAYMENT == paymentContextType) {
                    de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")
                } else if (PaymentContextType.OPEN_PAYMENT == paymentContextType) {
                    // For open, periodic and template contexts, edit mode labels the button as
                    // abort, and view mode labels it as back.
                    if (inEditMode) play.api.i18n.Messages("general.abort") else de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")
                } else if (PaymentContextType.PERIODIC_PAYMENT == paymentContextType) {
                    if (inEditMode) play.api.i18n.Messages("general.abort") else de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")
                } else if (PaymentContextType.PAYMENT_TEMPLATE == paymentContextType) {
                    if (inEditMode) play.api.i18n.Messages("general.abort") else de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.back")
                } else {
                    // Other contexts, such as the periodic transitions or payments from a booking,
                    // always show abort.
                    play.api.i18n.Messages("general.abort")
                }
            ) { textKey =>_display_(Seq[Any](format.raw/*197.30*/("""
                """),format.raw/*198.17*/("""<a class="btn btn-secondary" role="button" href=""""),_display_(/*198.67*/url),format.raw/*198.70*/("""">"""),_display_(/*198.72*/textKey),format.raw/*198.79*/("""</a>
            """)))}),format.raw/*199.14*/("""
        """)))}),format.raw/*200.10*/("""
    """)))}),format.raw/*201.6*/("""
"""))
            }
        }
    }
    
    // Takes every argument explicitly and forwards to apply. The last three become apply's
    // implicit parameters.
    def render(form:play.data.Form[_ <: PaymentForm],paymentContextType:PaymentContextType,newPayment:Boolean,locked:Boolean,inEditMode:Boolean,request:Http.Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType,newPayment,locked,inEditMode)(request,messages,fieldConstructor)
    
    // Curried form of apply: the explicit arguments come first, then a second function takes the
    // request, messages and field constructor.
    def f:((play.data.Form[_ <: PaymentForm],PaymentContextType,Boolean,Boolean,Boolean) => (Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType,newPayment,locked,inEditMode) => (request,messages,fieldConstructor) => apply(form,paymentContextType,newPayment,locked,inEditMode)(request,messages,fieldConstructor)
    
    // Returns this object itself, with its singleton type.
    def ref: this.type = this
    
}
