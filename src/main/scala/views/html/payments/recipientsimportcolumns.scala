/*
 * Renders the column-mapping step of a CSV import for payment recipients or, when mandates is
 * true, for SEPA mandates. The mandates flag picks the page title, the menu entry and the
 * breadcrumb labels and links. The form, the field list, the parsed rows and the file id go
 * unchanged to the shared csvimportform view. The render and f members both delegate to apply.
 */
package views.html.payments

import play.data.DynamicForm
import play.data.Form
import play.mvc.Http.Request
import scala.jdk.CollectionConverters._
import views.html.helper._
import views.Menu
import views.Utils
import views.html.breadcrumbs
import views.html.csvimportform
import views.html.main

/**
 * The nine type arguments before the result type match apply's seven explicit and two implicit
 * parameters, in order.
 */
object recipientsimportcolumns extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[Form[DynamicForm.Dynamic],Integer,String,String,java.util.List[controllers.util.CsvImport.Field],Array[Array[String]],Boolean,Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(form: Form[DynamicForm.Dynamic], tenantId: Integer, paymentType: String, fileId: String, fields: java.util.List[controllers.util.CsvImport.Field], importData: Array[Array[String]], mandates: Boolean)(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Any helper call made inside this body that needs an implicit field constructor receives the one
 * Utils builds from false.
 */
implicit def /*3.2*/implicitField/*3.15*/ = {{ Utils.getFormFieldConstructor(false) }};

// The page title comes from the Play messages for mandates, otherwise from BankingApiMessages in
// the request locale.
Seq[Any](format.raw/*1.141*/("""

"""),format.raw/*4.1*/("""

"""),_display_(/*5.2*/main(
        /*6.9*/if(mandates)/*6.22*/{/*6.23*/play.api.i18n.Messages("mandates.import.fields")/*6.72*/}/*6.73*/else/*6.78*/{/*6.79*/de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.csv.title")/*6.163*/},
        /*7.9*/de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.csv.checkColumnMapping"),
        /*8.23*/if(mandates)/*8.36*/{/*8.37*/Menu.SepaMandates}/*8.55*/else/*8.60*/{/*8.61*/Menu.Recipients},
        "payments/column-recipient"
    )/*9.6*/ {_display_(Seq[Any](format.raw/*9.8*/("""

    """),_display_(/*11.6*/breadcrumbs(
        (if(mandates)/*12.20*/{/*12.21*/"mandates"}/*12.32*/else/*12.37*/{/*12.38*/"recipients"}) -> Seq('link -> controllers.routes.Recipients.index(mandates)),
        (if(mandates)/*12.71*/{/*12.72*/"mandates.import.file"}/*12.94*/else/*12.99*/{/*12.100*/"recipients.import.file"}) -> Seq('link -> controllers.routes.Recipients.importFile(mandates)),
        (/*13.21*/if(mandates)/*13.34*/{/*13.35*/"mandates.import.fields"}/*13.59*/else/*13.64*/{/*13.65*/de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.csv.title")}) -> null
    )),format.raw/*15.6*/("""

    """),_display_(/*17.6*/csvimportform(
        controllers.routes.Recipients.importFileStore(paymentType, tenantId, fileId, mandates),
        controllers.routes.Recipients.importFile(mandates),
        controllers.routes.Recipients.csvImportController(),
        form, fields, importData, fileId, false
    )),format.raw/*24.6*/("""
""")))}),format.raw/*25.2*/("""
"""))
      }
    }
  }

  // Takes the request and messages as plain arguments and passes them on as apply's implicit list.
  def render(form:Form[DynamicForm.Dynamic],tenantId:Integer,paymentType:String,fileId:String,fields:java.util.List[controllers.util.CsvImport.Field],importData:Array[Array[String]],mandates:Boolean,request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,tenantId,paymentType,fileId,fields,importData,mandates)(request,messages)

  // Same call as render, split into two steps: the seven view arguments first, then the request
  // and messages.
  def f:((Form[DynamicForm.Dynamic],Integer,String,String,java.util.List[controllers.util.CsvImport.Field],Array[Array[String]],Boolean) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,tenantId,paymentType,fileId,fields,importData,mandates) => (request,messages) => apply(form,tenantId,paymentType,fileId,fields,importData,mandates)(request,messages)

  // Returns this object typed as its own singleton type.
  def ref: this.type = this

}
