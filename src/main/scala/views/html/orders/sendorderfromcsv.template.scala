/*
 * Renders the page for mapping and importing a CSV payment file inside the shared main layout,
 * with a breadcrumb trail back to the sent-orders list and the send-file form. When the caller
 * passes a non-empty map of earlier sends, the page first loads an extra script and a modal that
 * opens on load and warns that the file was already sent; "yes" closes the modal and "no" goes
 * back to the send-file form. After that, it always renders the shared CSV import form, posting to
 * the send-from-CSV route with the bank, payment type, format, checksum, file id, encoding and
 * file name. The render and f members only forward to apply, so apply holds all markup logic.
 */
package views.html.orders

import de.businesslogics.banking.api.BankingApiMessages
import play.core.j.PlayMagicForJava

import java.util._
import play.mvc._
import play.data._
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api.TwirlFeatureImports._

import scala.jdk.CollectionConverters._
import controllers.routes
import controllers.util.CsvImport.Field
import play.i18n.Messages
import views.html._
/**
 * The fourteen type parameters are the twelve page arguments, the request and messages, and the
 * HTML result type.
 */
object sendorderfromcsv extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template14[Form[DynamicForm.Dynamic],List[Field],Array[Array[String]],Integer,String,String,Integer,String,String,java.util.Map[String, de.businesslogics.banking.database.vo.Send],String,String,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * existingOrders may be null or empty, and then no warning modal is rendered. fields,
   * importData, form and fileId are passed unchanged to the import form.
   */
  def apply/*1.2*/(form : Form[DynamicForm.Dynamic], fields: java.util.List[Field], importData: Array[Array[String]], bankId: Integer, pmtTypeName: String, orderOrFileType: String,
            converterFormatId: Integer, md5: String, originalFileName: String, existingOrders: java.util.Map[String, de.businesslogics.banking.database.vo.Send], fileId: String, encoding: String)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Puts a form field constructor in implicit scope for the form helpers in this body; the
    // meaning of the false flag is set by views.Utils.
    implicit def implicitFieldConstructor = views.Utils.getFormFieldConstructor(false)
    // When the map has one entry, head._2 takes its only value and the message gets bank name,
    // send type, order number and sent date in that order. With two or more entries, each key is
    // listed with its own order, and that message key takes the map key, sent date, send type,
    // order number and bank name in that different order. Changing either message text means
    // keeping its argument order. The final true flag and the three routes go straight to
    // csvimportform.
    _display_(Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(views.html.main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.csv.title"), play.api.i18n.Messages("sent.import.csv.lead"), views.Menu.Sent, "orders/column-mapping")/*9.5*/ {_display_(Seq[Any](format.raw/*9.7*/("""
    """),_display_(views.html.breadcrumbs("sent.title" -> Seq(Symbol("link")-> routes.Sent.index()), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sendFile") -> Seq(Symbol("link")-> routes.Sent.sendFileForm()), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.csv.title") -> null)),format.raw/*11.154*/("""

    """),_display_(if(existingOrders != null && !existingOrders.isEmpty())/*13.39*/ {_display_(Seq[Any](format.raw/*13.41*/("""
        """),_display_(javascript("orders/sendorderfromcsv.js", "sendorderfromcsv_js")()),format.raw/*14.57*/("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.sendTwice"), Symbol("id") -> "already_sent_modal", Symbol("data-show") -> true)/*15.134*/ {_display_(Seq[Any](format.raw/*15.136*/("""
            """),_display_(if(existingOrders.size() == 1)/*16.33*/ {_display_(Seq[Any](format.raw/*16.35*/("""
                """),_display_(defining(PlayMagicForJava.`map AsScala`(existingOrders).head._2) { order =>Seq[Any](format.raw/*17.24*/("""
                    """),format.raw/*18.21*/("""<p>
                        """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.alreadySentMessage", order.getBank.getDisplayName, order.getOriginalSendType, order.getOrderNumber, order.getSent)),format.raw/*19.212*/("""
                    """),format.raw/*20.21*/("""</p>
                """))}),format.raw/*21.18*/("""
            """)))}/*22.14*/else/*22.18*/{_display_(Seq[Any](format.raw/*22.19*/("""
                """),format.raw/*23.17*/("""<p>"""),_display_(play.api.i18n.Messages("signorder.alreadysent.info.start")),format.raw/*23.77*/("""</p>
                <ul>
                """),_display_(for((file, order) <- PlayMagicForJava.`map AsScala`(existingOrders)) yield /*25.76*/ {_display_(Seq[Any](format.raw/*25.78*/("""
                    """),format.raw/*26.21*/("""<li>
                    """),_display_(play.api.i18n.Messages("signorder.alreadysent.info.item", file, order.getSent, order.getOriginalSendType, order.getOrderNumber, order.getBank.getDisplayName)),format.raw/*27.201*/("""
                    """),format.raw/*28.21*/("""</li>
                """)))}),format.raw/*29.18*/("""
                """),format.raw/*30.17*/("""</ul>
            """)))}),format.raw/*31.14*/("""
        """)))} {_display_(Seq[Any](format.raw("""
            """),format.raw/*33.9*/("""<button type="button" class="btn btn-primary" data-bs-dismiss="modal">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.yes")),format.raw/*33.110*/("""</button>
            <a href=""""),_display_(routes.Sent.sendFileForm()),format.raw/*34.42*/("""" class="btn btn-secondary" role="button">
            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.no")),format.raw/*35.77*/("""
            """),format.raw/*36.13*/("""</a>
         """)))}),format.raw/*37.11*/("""
    """)))} else {null} ),format.raw/*38.6*/("""

    """),_display_(csvimportform(routes.Sent.prepareSendFromCsvOrder(bankId, pmtTypeName, orderOrFileType, converterFormatId, md5, fileId, encoding,originalFileName), routes.Sent.sendFileForm, routes.Payments.csvImportController(), form, fields, importData, fileId, true)),format.raw/*40.179*/("""
""")))}),format.raw/*41.2*/("""
""")))
  }

  /**
   * Same as apply, but takes the request and messages as ordinary arguments instead of implicits.
   */
  def render(form:Form[DynamicForm.Dynamic],fields:java.util.List[Field],importData:Array[Array[String]],bankId:Integer,pmtTypeName:String,orderOrFileType:String,converterFormatId:Integer,md5:String,originalFileName:String,existingOrders:java.util.Map[String, de.businesslogics.banking.database.vo.Send],fileId:String,encoding:String,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,fields,importData,bankId,pmtTypeName,orderOrFileType,converterFormatId,md5,originalFileName,existingOrders,fileId,encoding)(request,messages)

  /**
   * Returns apply as a curried function: the twelve page arguments first, then the request and
   * messages.
   */
  def f:((Form[DynamicForm.Dynamic],java.util.List[Field],Array[Array[String]],Integer,String,String,Integer,String,String,java.util.Map[String, de.businesslogics.banking.database.vo.Send],String,String) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,fields,importData,bankId,pmtTypeName,orderOrFileType,converterFormatId,md5,originalFileName,existingOrders,fileId,encoding) => (request,messages) => apply(form,fields,importData,bankId,pmtTypeName,orderOrFileType,converterFormatId,md5,originalFileName,existingOrders,fileId,encoding)(request,messages)

  /**
   * Returns this template object itself, typed as its singleton type.
   */
  def ref: this.type = this

}
