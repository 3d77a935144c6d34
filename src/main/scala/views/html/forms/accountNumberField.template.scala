/*
 * Renders a form's account-number input as the text field helper plus a script include that
 * receives the field's HTML id, a description element id and a bank-name lookup URL. The id comes
 * from an 'id argument or the field itself, and the description id is derived from it. The
 * caller's 'id and 'description arguments are replaced with the computed id and a hidden
 * description element before the text helper runs.
 */
package views.html.forms

import play.twirl.api.TwirlFeatureImports._
import play.twirl.api.TwirlHelperImports._
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.i18n.Messages
import play.mvc.Http
import views.html._
import views.html.helper.FieldConstructor
import play.api.templates.PlayMagic._
import play.api.data._
import views.Utils

object accountNumberField extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template5[Field, Array[(Symbol, Any)], Http.Request, Messages, FieldConstructor, play.twirl.api.HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(implicit request: Http.Request, messages: Messages, fieldConstructor: FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {

    // Uses the first 'id argument, whose value must be a String, else the field's own id; e.g.
    // field id "iban" gives "iban".
    def htmlId : String = {
      if (args.exists(_._1 == 'id)) args.find(_._1 == 'id).get._2.asInstanceOf[String]
      else field.id
    }

    def descriptionHtmlId : String = {
      // With htmlId "iban" this yields "ibanBankNameForIban", the id both the script and the
      // hidden description element use.
      htmlId + "BankNameForIban"
    }

    def getStringArg(argKey: Symbol, defaultValue: String):String = {
      if (args.exists(_._1 == argKey) && args.find(_._1 == argKey).get != null) args.find(_._1 == argKey).get._2.asInstanceOf[String]
      else defaultValue
    }

    // A hidden element with the description id, followed by the escaped description when one is given
    def description : Html = {
      // A missing or empty description still emits an empty hidden span, so an element with
      // descriptionHtmlId exists either way.
      if (!args.exists(_._1 == 'description) || args.find(_._1 == 'description).get == null || args.find(_._1 == 'description).get._2.asInstanceOf[String].isEmpty) Html("""<span id=""" + play.twirl.api.HtmlFormat.escape(descriptionHtmlId) + """ class="hidden"></span>""")
      else Html("""<p id=""" + play.twirl.api.HtmlFormat.escape(descriptionHtmlId) + """ class="hidden"></p>""" + Utils.escapeNullsafe(args.find(_._1 == 'description).get._2.asInstanceOf[String]))
    }

    _display_(Seq[Any](format.raw("""
    """),_display_(javascript("forms/accountnumberfield.js", s"${htmlId}_account_number_field_js")("form_field_html_id" -> htmlId, "description_html_id" -> descriptionHtmlId, "bank_name_for_iban_url" -> controllers.routes.Payments.bankNameForIban("SEARCH").toString)),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),format.raw("""

    """),_display_(text(field, args.filter(x => x._1 != 'id && x._1 != 'description) ++ List('id -> htmlId, 'description -> description): _*)),format.raw("""
""")))
  }

  /**
   * Adapts the Array form to apply's varargs, passing the implicits explicitly.
   */
  def render(field:Field,args:Array[(Symbol, Any)],request:Http.Request,messages:Messages,fieldConstructor:FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)(request,messages,fieldConstructor)

  def f:((Field,Array[(Symbol, Any)]) => (Http.Request,Messages,FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (request,messages,fieldConstructor) => apply(field,args.toIndexedSeq: _*)(request,messages,fieldConstructor)

  def ref: this.type = this

}
