/*
 * Renders the page where an uploaded CSV file's columns are mapped to payment fields before the
 * payments are imported. The page adapts to the kind of payment being imported: payment templates,
 * periodic payments, or open payments for any other context. The context picks the highlighted
 * menu entry and the first breadcrumb. The form's submit address carries every import setting
 * given to apply, so those settings reach the import action along with the posted column mapping.
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages
import de.businesslogics.banking.database.vo.PaymentTransferType
import java.lang.Boolean
import models.payments.PaymentContextType
import play.api.mvc.Call
import play.data.{DynamicForm, Form}
import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format}
import views.{Menu, Utils}
import views.html.{breadcrumbs, csvimportform, main}

/**
 * Page template with seventeen page arguments plus the implicit request and messages; render and f
 * expose the same rendering in other call shapes.
 */
object paymentcsvimport extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template19[Form[DynamicForm.Dynamic],PaymentContextType,java.util.List[controllers.util.CsvImport.Field],Array[Array[String]],Integer,PaymentTransferType.PmtType,Integer,String,String,String,String,String,Boolean,Boolean,Integer,String,String,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Gives form helpers called in this object's scope a field constructor, built by passing false.
   */
  private implicit def implicitField = { Utils.getFormFieldConstructor(false) }

  /**
   * Compares against one enum constant, so a null context is simply not a template.
   */
  private def isTemplate(paymentContextType : PaymentContextType) : scala.Boolean = {
    return paymentContextType == PaymentContextType.PAYMENT_TEMPLATE
  }

  private def isPeriodicPayment(paymentContextType : PaymentContextType) : scala.Boolean = {
    return paymentContextType == PaymentContextType.PERIODIC_PAYMENT
  }

  // Breadcrumb label and target of the page the import was started from
  private def redirectTo(paymentContextType : PaymentContextType) : (String, Call) = {
    // Template and periodic contexts are checked first; every other context, null included, falls
    // through to the branded open-payments label. For example, PERIODIC_PAYMENT yields the
    // periodic-payments key linked to the periodic payments index.
    if (isTemplate(paymentContextType))
      return ("paymenttemplates", controllers.routes.PaymentTemplates.index())
    else if (isPeriodicPayment(paymentContextType))
      return ("""GeneralMessages.periodicPayments""", controllers.routes.PeriodicPayments.index())
    else
      return (Utils.getBranding().getOpenPaymentsLabel, controllers.routes.OpenPayments.index())
  }

  /**
   * Uses the same order of checks as redirectTo, so the highlighted menu entry and the first
   * breadcrumb always name the same section.
   */
  private def menu(paymentContextType : PaymentContextType) : Menu = {
     if (isTemplate(paymentContextType))
      return Menu.PaymentTemplates
    else if (isPeriodicPayment(paymentContextType))
      return Menu.PeriodicPayments
    else
      return Menu.OpenPayments
  }

  def apply/*1.2*/(form : Form[DynamicForm.Dynamic], paymentContextType : PaymentContextType, fields : java.util.List[controllers.util.CsvImport.Field], importData : Array[Array[String]], bankId : Integer, pmtType : PaymentTransferType.PmtType, folderId : Integer, templateName : String, firstExecution : String, nextExecution : String, lastExecution : String, executionInterval : String, saveRecipient : Boolean, saveOriginator : Boolean, converterFormatId : Integer, fileId : String, encoding : String)(implicit request : Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// The first breadcrumb goes back to the origin page and the second to the import form for this
// context. The last breadcrumb has a null link because it is the current page. The form posts to
// importCsvPayment, passing paymentContextType and pmtType as their enum names, for example
// PERIODIC_PAYMENT. It also gets the import form as its back target and csvImportController as a
// second route.
Seq[Any](format.raw/*1.323*/("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw/*14.2*/("""

"""),format.raw/*16.1*/("""

"""),_display_(/*18.2*/main(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csv.title"), play.api.i18n.Messages("openpayments.import.csv.lead"), menu(paymentContextType), "payments/column-mapping")/*18.171*/ {_display_(Seq[Any](format.raw/*18.173*/("""

    """),_display_(breadcrumbs(redirectTo(paymentContextType)._1 -> List(Symbol("link") -> redirectTo(paymentContextType)._2), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.paymentImport") -> List(Symbol("link") -> controllers.routes.Payments.importForm(paymentContextType.name())), BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csv.title") -> null)),format.raw/*22.135*/("""

    """),_display_(csvimportform(controllers.routes.Payments.importCsvPayment(paymentContextType.name(), bankId, pmtType.name(), folderId, templateName, firstExecution, nextExecution, lastExecution, executionInterval, saveRecipient, saveOriginator, converterFormatId, fileId, encoding), controllers.routes.Payments.importForm(paymentContextType.name()), controllers.routes.Payments.csvImportController(), form, fields, importData, fileId, true)),format.raw/*23.723*/("""
""")))}),format.raw/*24.2*/("""
"""))}
    }
  }
    
    // Takes the request and messages as ordinary trailing arguments instead of implicits and
    // forwards every argument to apply unchanged.
    def render(form:Form[DynamicForm.Dynamic],paymentContextType:PaymentContextType,fields:java.util.List[controllers.util.CsvImport.Field],importData:Array[Array[String]],bankId:Integer,pmtType:PaymentTransferType.PmtType,folderId:Integer,templateName:String,firstExecution:String,nextExecution:String,lastExecution:String,executionInterval:String,saveRecipient:Boolean,saveOriginator:Boolean,converterFormatId:Integer,fileId:String,encoding:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,paymentContextType,fields,importData,bankId,pmtType,folderId,templateName,firstExecution,nextExecution,lastExecution,executionInterval,saveRecipient,saveOriginator,converterFormatId,fileId,encoding)(request,messages)

    // Curried form of render: the first call takes the seventeen page arguments and returns a
    // function awaiting the request and messages.
    def f:((Form[DynamicForm.Dynamic],PaymentContextType,java.util.List[controllers.util.CsvImport.Field],Array[Array[String]],Integer,PaymentTransferType.PmtType,Integer,String,String,String,String,String,Boolean,Boolean,Integer,String,String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,paymentContextType,fields,importData,bankId,pmtType,folderId,templateName,firstExecution,nextExecution,lastExecution,executionInterval,saveRecipient,saveOriginator,converterFormatId,fileId,encoding) => (request,messages) => apply(form,paymentContextType,fields,importData,bankId,pmtType,folderId,templateName,firstExecution,nextExecution,lastExecution,executionInterval,saveRecipient,saveOriginator,converterFormatId,fileId,encoding)(request,messages)

    // Gives callers this object itself, typed as its own singleton type.
    def ref: this.type = this

}
