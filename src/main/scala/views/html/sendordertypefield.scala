/*
 * Renders a form field for choosing an order type, made of a text input with a dropdown toggle, an
 * empty menu list, a modal button and a search box. It also emits a script include whose
 * parameters describe, for each ready bank of the requesting user, its order type keys and their
 * display names. The helpers that build those parameters query the bank data again on each call.
 * The render and f members only forward to apply.
 */
package views.html

import java.lang.Boolean
import play.i18n.Messages
import views.html.helper._
import views.html.forms.buildArgs
import play.data.Form.Field
import play.mvc.Http.Request
import play.core.j.PlayFormsMagicForJava._
import controllers.util.GeneralUtils._
import de.businesslogics.banking.api.BankingApiMessages

object sendordertypefield extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, _root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template8[Field, Any, String, Boolean, Boolean, Request, Messages, FieldConstructor, play.twirl.api.HtmlFormat.Appendable] {

  def apply(orderTypeField: Field,
            orderTypeFieldLabel: Any,
            bankFieldId: String,
            mandatory: Boolean = false,
            disabled: Boolean = false)(implicit request: Request, messages: Messages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      // The user name comes from the request attribute under the security username key. Only the
      // bank ids are kept, in the order the map returned by getReadyBanks yields them.
      def banks() = {
        for ((bankId, _) <- getReadyBanks(request.attrs().get(play.mvc.Security.USERNAME), false, false)) yield bankId
      }

      // Keys are (bankId, typeKey) and values are display names in the request's locale. As a def,
      // this calls banks() and getSendTypes again on every use.
      def bankOrderTypes: Map[(String, String), String] = {
        banks().flatMap(bankId => {
          for ((key, value) <- getSendTypes(getBank(bankId), request.attrs().get(play.mvc.Security.USERNAME), messages.lang().toLocale()))
            yield (bankId, key) -> value
        }
        ).toMap
      }

      // per bank: the order type keys, sorted by their display names
      def bankOrderTypesParam() = {
        // Example: bank b1 with A named "Zahlung" and B named "Abruf" gives "ordertypes-b1" with
        // the value "B,A".
        bankOrderTypes.groupBy(_._1._1)
          .map(o => "ordertypes-" + o._1 -> o._2.keys.toList.sortWith(o._2(_) < o._2(_)).map(_._2).mkString(","))
      }

      // The key is lowercased, so A at bank b1 becomes "ordertype-b1-a". Two keys that differ only
      // in case collapse into one entry, and the later one wins.
      def bankOrderTypeNamesParam() =
        for (((bankId, key), value) <- bankOrderTypes) yield "ordertype-" + bankId + "-" + key.toLowerCase -> value

      // The result is passed as the input's _class argument. An empty string adds no class.
      def markMandatory(): String = {
        if (mandatory) "mandatory" else ""
      }

      // The List of fixed ids is joined with both per-bank maps and spread as varargs of
      // name-value pairs to the javascript helper.
      Seq[Any](format.raw("\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        _display_(javascript("sendordertypefield.js", "sendordertypefield_js")((List(
          "bankfieldid" -> bankFieldId,
          "ordertypefieldid" -> orderTypeField.id,
          "banks" -> banks().mkString(",")) ++
          bankOrderTypesParam() ++
          bankOrderTypeNamesParam()): _*)),
        format.raw("\n\n    "),
        _display_(input(orderTypeField, Symbol("_label") -> orderTypeFieldLabel, (Symbol("_class") -> markMandatory())) { (id, name, value, htmlArgs) =>
          // The id, name and value come from the input helper's callback, and htmlArgs goes
          // through buildArgs.
          _display_(Seq[Any](format.raw("\n        "),
            format.raw("<div class=\"input-group "),
            _display_(if (orderTypeField.hasErrors) {
              _display_(Seq[Any](format.raw("is-invalid")))
            } else null),
            format.raw("\">\n            <input type=\"text\" id=\""),
            _display_(id),
            format.raw("\" name=\""),
            _display_(name),
            format.raw("\" "),
            _display_(if (disabled) {
              _display_(Seq[Any](format.raw(" "), format.raw("disabled=\"true\"")))
            } else null),
            format.raw(" "),
            _display_(if (value.isDefined) {
              _display_(Seq[Any](format.raw("\n                "), format.raw("value=\""), _display_(value.get), format.raw("\"\n            ")))
            } else null),
            format.raw("\n            "),
            format.raw("autocomplete=\"off\" "),
            _display_(buildArgs(orderTypeField, htmlArgs)),
            format.raw(">\n            <button class=\"btn btn-secondary dropdown-toggle\" type=\"button\" data-bs-toggle=\"dropdown\"\n            aria-expanded=\"false\" "),
            _display_(if (disabled) {
              _display_(Seq[Any](format.raw(" "), format.raw("disabled=\"true\"")))
            } else null),
            format.raw(">\n            </button>\n            <ul class=\"dropdown-menu dropdown-menu-end bl-combo-dropdown\" id=\"order_type_menu\">\n                "),
            format.raw("\n            "),
            format.raw("</ul>\n            <button type=\"button\" class=\"btn btn-secondary bl-btfinputfield-button\" data-bs-toggle=\"modal\"\n            data-bs-target=\"#sendordertype_btf_modal\" id=\"sendordertype_btf_modify_button\" "),
            _display_(if (disabled) {
              _display_(Seq[Any](format.raw(" "), format.raw("disabled=\"true\"")))
            } else null),
            format.raw(">\n            "),
            _display_(BankingApiMessages.getString(messages.lang().locale, "Btf.enter")),
            format.raw("\n            "),
            format.raw("</button>\n        </div>\n        <div class=\"bl-search-frame\">\n            <div class=\"bl-search-box\" id=\"order_type_search\"></div>\n        </div>\n    ")))
        }),
        format.raw("\n"))
    }
  }

  /**
   * The non-curried Template8 entry point, which passes every argument explicitly to apply.
   */
  def render(orderTypeField: Field, orderTypeFieldLabel: Any, bankFieldId: String, mandatory: Boolean, disabled: Boolean, request: Request, messages: Messages, fieldConstructor: FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(orderTypeField, orderTypeFieldLabel, bankFieldId, mandatory, disabled)(request, messages, fieldConstructor)

  /**
   * The same template as a curried function. The implicit parameters become the second argument
   * list.
   */
  def f: (Field, Any, String, Boolean, Boolean) => (Request, Messages, FieldConstructor) => play.twirl.api.HtmlFormat.Appendable = (orderTypeField, orderTypeFieldLabel, bankFieldId, mandatory, disabled) => (request, messages, fieldConstructor) => apply(orderTypeField, orderTypeFieldLabel, bankFieldId, mandatory, disabled)(request, messages, fieldConstructor)

  def ref: this.type = this

}
