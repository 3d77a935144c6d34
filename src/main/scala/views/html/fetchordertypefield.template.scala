/*
 * Renders a form field for picking a fetch order type per bank: a text input with a dropdown
 * toggle, an empty menu list, a modal button and a search box. Before that markup it includes a
 * script and passes it string parameters built from the current user's ready banks and each bank's
 * fetch types in the request locale. Banks and order types are looked up again on each call of the
 * local helpers, so one render queries them more than once.
 */
package views.html

import play.data.Form
import play.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import de.businesslogics.banking.api.BankingApiMessages
import controllers.util.GeneralUtils._
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, HtmlFormat, Template8}

/**
 * The eight type parameters of Template8 match the five field arguments plus the three implicits,
 * in the order render takes them.
 */
object fetchordertypefield extends BaseScalaTemplate[HtmlFormat.Appendable, Format[HtmlFormat.Appendable]](HtmlFormat) with Template8[Form.Field, Any, String, Boolean, Boolean, helper.FieldConstructor, Http.Request, Messages, HtmlFormat.Appendable] {

  def apply(orderTypeField:Form.Field, orderTypeFieldLabel:Any, bankFieldId:String, mandatory:Boolean=false, disabled:Boolean=false)(implicit fieldConstructor: helper.FieldConstructor, request: Http.Request, messages: Messages) = {
    _display_ {

      // (bankId, orderTypeCode) -> orderTypeName for every ready bank of the current user
      def bankOrderTypes = {
        // The yielded pairs become a Map, so a repeated (bankId, code) key keeps only the last
        // name seen.
        for (bankId <- banks(); (orderTypeCode, orderTypeName) <- getFetchTypes(getBank(bankId), messages.lang.toLocale)) yield ((bankId, orderTypeCode) -> orderTypeName)
      }.toMap

      // per bank: its order type codes, sorted by their names
      def bankOrderTypesParam = {
        // Groups by bank id, sorts that bank's keys by their names, then keeps only the codes.
        // Example: bank A with X named Beta and Y named Alpha gives "ordertypes-A" -> "Y,X".
        bankOrderTypes.groupBy(_._1._1).map(o => "ordertypes-"+o._1 -> o._2.keys.toList.sortWith(o._2(_) < o._2(_)).map(_._2).mkString(","))
      }

      def bankOrderTypeNamesParam = {
        // The code is lowercased in the key but the name is kept as is; two codes differing only
        // in case would collide and keep one name.
        for (((bankId, orderTypeCode), orderTypeName) <- bankOrderTypes) yield ("ordertype-"+bankId+"-"+orderTypeCode.toLowerCase -> orderTypeName)
      }

      // Bank names are dropped; the ids feed both the order type lookup and the comma-joined
      // "banks" parameter.
      def banks() = for ((bankId, bankName) <- getReadyBanks(request.attrs.get(Security.USERNAME), false, false)) yield bankId

      // The result is passed as the field's _class; an empty string when the field is optional.
      def markMandatory() = if (mandatory) "mandatory" else ""

      // Entries are written in sequence order, so the script include and its parameters come out
      // before the input markup.
      Seq[Any](format.raw("\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        format.raw("\n\n    "),
        _display_(javascript("fetchordertypefield.js", "fetchordertypefield_js")((List("bankfieldid" -> bankFieldId, "ordertypefieldid" -> orderTypeField.id, "banks" -> (banks().mkString(","))) ++ bankOrderTypesParam ++ bankOrderTypeNamesParam): _*)),
        format.raw("\n\n    "),
        _display_(helper.input(orderTypeField, '_label -> orderTypeFieldLabel, '_class -> markMandatory()) { (id, name, value, htmlArgs) =>
          // The field constructor supplies id, name, value and htmlArgs; the disabled flag is
          // applied to the input and to both buttons alike.
          _display_(Seq[Any](format.raw("\n        "),
            format.raw("<div class=\"input-group "),
            _display_(if (orderTypeField.hasErrors) { _display_(Seq[Any](format.raw("is-invalid"))) } else null),
            format.raw("\">\n            <input type=\"text\" id=\""),
            _display_(id),
            format.raw("\" name=\""),
            _display_(name),
            format.raw("\" "),
            _display_(if (disabled) { _display_(Seq[Any](format.raw(" "), format.raw("disabled=\"true\""))) } else null),
            format.raw(" "),
            _display_(if (value.isDefined) {
              // The value attribute is written only when the field holds a value; _display_
              // HTML-escapes it.
              _display_(Seq[Any](format.raw("\n                "), format.raw("value=\""), _display_(value.get), format.raw("\"\n            ")))
            } else null),
            format.raw("\n            "),
            format.raw("autocomplete=\"off\" "),
            _display_(forms.buildArgs(orderTypeField, htmlArgs)),
            format.raw(">\n            <button class=\"btn btn-secondary dropdown-toggle\" type=\"button\" data-bs-toggle=\"dropdown\" "),
            _display_(if (disabled) { _display_(Seq[Any](format.raw(" "), format.raw("disabled=\"true\""))) } else null),
            format.raw("\n            "),
            format.raw("aria-expanded=\"false\">\n            </button>\n            <ul class=\"dropdown-menu dropdown-menu-end bl-combo-dropdown\" id=\"order_type_menu\">\n                "),
            format.raw("\n            "),
            format.raw("</ul>\n            <button type=\"button\" class=\"btn btn-secondary bl-btfinputfield-button\" data-bs-toggle=\"modal\"\n            data-bs-target=\"#fetchordertype_btf_modal\" id=\"fetchordertype_btf_modify_button\" "),
            _display_(if (disabled) { _display_(Seq[Any](format.raw(" "), format.raw("disabled=\"true\""))) } else null),
            format.raw(">\n            "),
            _display_(BankingApiMessages.getString(messages.lang.locale, "Btf.enter")),
            format.raw("\n            "),
            format.raw("</button>\n        </div>\n    "),
            _display_(searchBox("order_type_search")),
            format.raw("\n    ")))
        }),
        format.raw("\n"))
    }
  }

  /**
   * Positional form of apply with the implicits passed explicitly; no defaults apply here.
   */
  def render(orderTypeField:Form.Field, orderTypeFieldLabel:Any, bankFieldId:String, mandatory:Boolean, disabled:Boolean, fieldConstructor: helper.FieldConstructor, request: Http.Request, messages: Messages) = apply(orderTypeField, orderTypeFieldLabel, bankFieldId, mandatory, disabled)(fieldConstructor, request, messages)

  /**
   * Curried form: field arguments first, then the three implicit values.
   */
  def f = ((orderTypeField:Form.Field, orderTypeFieldLabel:Any, bankFieldId:String, mandatory:Boolean, disabled:Boolean) => (fieldConstructor: helper.FieldConstructor, request: Http.Request, messages: Messages) => apply(orderTypeField, orderTypeFieldLabel, bankFieldId, mandatory, disabled)(fieldConstructor, request, messages))

  def ref = this

}
