/*
 * Renders an input field for a bank code together with the script that looks up bank names. The
 * element id comes from an 'id argument, or from the form field if there is none, and a companion
 * id for the bank-name element is built from it. Both ids go to bankcodefield.js, along with the
 * BIC-lookup URL, the IBAN-to-BIC URL and an optional IBAN field to autofill from. The field
 * itself is drawn by the text helper, with any caller 'id and 'description swapped for the
 * resolved values.
 */
package views.html.forms

import controllers.branding.Branding
import controllers.routes
import play.api.data.Field
import play.i18n.Messages
import play.mvc.Http.Request
import play.twirl.api.{Html, HtmlFormat}
import views.Utils.escapeNullsafe
import views.html.helper.FieldConstructor
import views.html.javascript

/**
  * A field for a bank code - this may be a BIC in which case the bank name for the BIC will
  * be searched.
  * This template includes the bankcodefield.js file, which does that search.
  */
object bankCodeField extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Field,Array[(Symbol, Any)],Request,Messages,FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*1.2*/(field: Field, args: (Symbol, Any)*)(implicit request: Request, messages:Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


        // A non-String 'id value makes the cast throw ClassCastException.
        def htmlId: String = args.exists(_._1 == 'id) match {
          case true => args.find(_._1 == 'id).get._2.asInstanceOf[String]
          case _ => field.id
        }

        // For example, id "payerBic" gives "payerBicBankNameForBic".
        def descriptionHtmlId: String = htmlId + "BankNameForBic"

      // Gives an empty string when branding turns off IBAN-based BIC autofill, or when no
      // non-empty 'autofillFromIbanField is passed; otherwise it gives the name of that field.
      def bicFromIbanField = Branding.getBranding.autofillBICFromIBAN match {
          case true => {
            args.exists(_._1 == 'autofillFromIbanField) match {
              case true if args.find(_._1 == 'autofillFromIbanField).get != null && args.find(_._1 == 'autofillFromIbanField).get._2.asInstanceOf[String].nonEmpty => {
                args.find(_._1 == 'autofillFromIbanField).get._2.asInstanceOf[String]
              }
              case _ => ""
            }
          }
          case false => ""
        }

        // Returns the argument's value cast to String, or defaultValue when the key is absent.
        def getStringArg(argKey: Symbol, defaultValue: String): String = args.exists(_._1 == argKey) match {
          case true if args.find(_._1 == argKey).get != null => args.find(_._1 == argKey).get._2.asInstanceOf[String]
          case _ => defaultValue
        }

        // In both branches there is a hidden element carrying descriptionHtmlId for the script to
        // fill. A non-empty description adds a hidden paragraph followed by the escaped
        // description text; otherwise there is only a hidden span.
        def description = args.exists(_._1 == 'description) match {
          case true if args.find(_._1 == 'description).get != null && args.find(_._1 == 'description).get._2.asInstanceOf[String].nonEmpty => {
              Html( "<p id=" + HtmlFormat.escape(descriptionHtmlId) + " class=\"hidden\"></p>" + escapeNullsafe(args.find(_._1 == 'description).get._2.asInstanceOf[String]))
          }
          case _ => Html( "<span id=" + HtmlFormat.escape(descriptionHtmlId) + " class=\"hidden\"></span>")
        }

// The script is keyed by htmlId, so each field on a page gets its own include.
Seq[Any](format.raw/*8.3*/("""
    """),_display_(/*9.6*/javascript("forms/bankcodefield.js", htmlId + "_bank_code_field_js")(("form_field_html_id" -> htmlId), ("description_html_id" -> descriptionHtmlId), ("bank_name_for_bic_url" -> routes.Payments.findBankFromBic("SEARCH").toString()),("bic_from_iban_url" -> routes.OpenPayments.getBicFromIban("SEARCH").toString()), ("bic_from_iban_field" -> bicFromIbanField) )),format.raw/*9.377*/("""

    """),format.raw/*11.5*/("""

    """),format.raw("""

    """),format.raw/*17.6*/("""

    """),format.raw/*19.5*/("""

    """),format.raw/*22.5*/("""

    """),_display_(/*24.6*/text(field, (args.filter(arg => arg._1 != 'id && arg._1 != 'description) ++ List('id -> htmlId, 'description -> description)): _*)),format.raw/*24.128*/("""
"""))}
    }
  }

  // Turns the array into an IndexedSeq so it can be passed as varargs to apply.
  def render(field:Field,args:Array[(Symbol, Any)],request:Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)(request,messages,fieldConstructor)

  // Curried form of render, with the template arguments first and the implicits second.
  def f:((Field,Array[(Symbol, Any)]) => (Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (request,messages,fieldConstructor) => apply(field,args.toIndexedSeq: _*)(request,messages,fieldConstructor)

  def ref: this.type = this

}
