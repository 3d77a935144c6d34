/*
 * Renders a read-only plaintext text input whose value is the content passed in, and hands it to
 * the implicit FieldConstructor for wrapping. Options come from the args: 'id overrides the
 * element id, 'failed adds a failure style class, and 'bankicon wraps the input in a container
 * with a bank icon image from Banks.getB64BankIcon. When field is null, a placeholder Field with
 * an empty name is passed on with Messages instead of the MessagesProvider. The render and f
 * methods convert the argument array to a sequence and delegate to apply.
 */
package views.html.forms

import _root_.play.twirl.api.TwirlFeatureImports._
import controllers.Banks
import play.api.data.Field
import play.api.i18n.{Messages, MessagesProvider}
import play.twirl.api.Html
import views.Utils
import views.html.helper.{FieldConstructor, FieldElements}

object formtext extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template6[Field,Array[(Symbol, Any)],Object,FieldConstructor,MessagesProvider,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply(field: Field, args: (Symbol, Any)*)(content: Object)(implicit fieldConstructor: FieldConstructor, messagesProvider: MessagesProvider, messages: Messages): play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // True only when no Field was supplied; it selects the placeholder Field and the Messages
        // argument in the branches below.
        def noform = {{
          field match {
            case null => true
            case _ => false
          }
        }}

        // Takes the value of the first 'bankicon argument as a string; null when it is absent,
        // which selects the plain branch without an image.
        def bankIcon = {{
          if (args.exists(_._1 == 'bankicon)) {
            args.find(_._1 == 'bankicon).get._2.toString
          } else null
        }}

        // Takes the explicit 'id argument first, then field.id, then null when there is no field.
        // For example, ('id -> "iban") yields id="iban" even when a field exists.
        def id = {{
          if (args.exists(_._1 == 'id)) {
            args.find(_._1 == 'id).get._2.toString
          } else if (!noform) field.id else null
        }}

        // read-only plaintext input showing the escaped content
        def htmlElement = {{
          defining(if (id != null) s"""id="${play.twirl.api.HtmlFormat.escape(id)}"""" else "") { inputHtmlID =>
            // Only the presence of the 'failed key matters; its value is never read.
            defining(if (args.exists(_._1 == 'failed)) " bl-table-cell-failed" else "") { failedClass =>
              s"""<input type="text" readonly class="form-control-plaintext${failedClass}" ${inputHtmlID} value="${Utils.escapeNullsafe(content)}">"""
            }
          }
        }}

        // Chooses one of four renderings, by whether a bank icon is set and whether a field
        // exists; the icon variants put the image and input inside a bl-input-container div.
        Seq[Any](format.raw("\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),format.raw("\n\n    "),
        _display_(if(bankIcon == null) {_display_(Seq[Any](format.raw("\n        "),
          _display_(if(noform) {_display_(Seq[Any](format.raw("\n            "),
            _display_(fieldConstructor(FieldElements(
              id,
              Field(null, "", Nil, None, Nil, None), // fake form
              Html(htmlElement.toString()),
              args.toMap,
              messages
            ))),format.raw("\n        ")))} else {_display_(Seq[Any](format.raw("\n            "),
            _display_(fieldConstructor(FieldElements(
              id,
              field,
              Html(htmlElement.toString()),
              args.map(a => a._1 -> a._2).toMap,
              messagesProvider
            ))),format.raw("\n        ")))}),format.raw("\n    ")))} else {_display_(Seq[Any](format.raw("\n        "),
          _display_(if(noform) {_display_(Seq[Any](format.raw("\n            "),
            _display_(fieldConstructor(FieldElements(
              id,
              Field(null, "", Nil, None, Nil, None), // fake form
              Html(s"""<div class="bl-input-container"> <img class="bl-bank-icon" src="${Banks.getB64BankIcon(bankIcon)}" alt="Bank Icon">${htmlElement}</div>"""),
              args.toMap,
              messages
            ))),format.raw("\n        ")))} else {_display_(Seq[Any](format.raw("\n            "),
            _display_(fieldConstructor(FieldElements(
              id,
              field,
              Html(s"""<div class="bl-input-container"> <img class="bl-bank-icon" src="${Banks.getB64BankIcon(bankIcon)}" alt="Bank Icon">${htmlElement}</div>"""),
              args.map(a => a._1 -> a._2).toMap,
              messagesProvider
            ))),format.raw("\n        ")))}),format.raw("\n    ")))}))
      }
    }
  }

  /**
   * Converts the array to an IndexedSeq so it can be spread into apply's varargs parameter.
   */
  def render(field:Field,args:Array[(Symbol, Any)],content:Object,fieldConstructor:FieldConstructor,messagesProvider:MessagesProvider,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)(content)(fieldConstructor,messagesProvider,messages)

  /**
   * Exposes the same call as a curried function with the parameter groups of apply.
   */
  def f:((Field,Array[(Symbol, Any)]) => (Object) => (FieldConstructor,MessagesProvider,Messages) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (content) => (fieldConstructor,messagesProvider,messages) => apply(field,args.toIndexedSeq: _*)(content)(fieldConstructor,messagesProvider,messages)

  def ref: this.type = this

}
