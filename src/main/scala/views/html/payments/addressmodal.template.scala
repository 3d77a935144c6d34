/*
 * Renders the address modal of a payment form as HTML, with one text input per address part, a
 * country select, optional "add" buttons and a close button. Every field name is the given prefix
 * plus a fixed suffix. Each field is editable only when the modal is editable and
 * SepaPaymentForm.isFieldEnabled allows it for the current user and for the payment type read from
 * the form's pmtType field. The iso00100103Only flag leaves out the building-name, floor,
 * post-box, room, town-location and district fields together with their buttons. The Lei field and
 * its button appear only for the prefix "recipient".
 */
package views.html.payments

import de.businesslogics.banking.api.BankingApiMessages._
import de.businesslogics.banking.database.vo.{PaymentTransferType, User}
import java.lang.Boolean
import models.payments.PaymentUtils
import models.{PaymentForm, SepaPaymentForm}
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.mvc.{Http, Security}
import play.twirl.api.{BaseScalaTemplate, Format, Template10}
import views.Utils
import views.html.forms._

/**
 * Template10 fixes the ten inputs of render: the eight modal arguments, then the request and the
 * messages.
 */
object addressmodal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template10[Form[_ <: PaymentForm], String, String, String, Boolean, java.util.Set[String], String, Boolean, Http.Request, play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Looks up the User by the username attribute that Security put on the request; as a def it
   * repeats the lookup on every field check.
   */
  private def user(implicit request: Http.Request): User = User.getUser(request.attrs().get(Security.USERNAME))

  private def fieldConstructor: views.html.helper.FieldConstructor = Utils.getFormFieldConstructor(true)

  /**
   * Lists all fifteen possible field names for the prefix, including those that iso00100103Only or
   * a non-"recipient" prefix hides, so an error on a hidden field still marks the modal as having
   * errors; e.g. prefix "sender" yields "senderDept" through "senderLei".
   */
  private def modalFormFields(modalPrefix: String): Seq[String] = Seq(
    s"${modalPrefix}Dept", s"${modalPrefix}Subdept", s"${modalPrefix}Street", s"${modalPrefix}Buildingnumber", s"${modalPrefix}Buildingname",
    s"${modalPrefix}Floor", s"${modalPrefix}PostBox", s"${modalPrefix}Room", s"${modalPrefix}TownLocationName", s"${modalPrefix}DistrictName",
    s"${modalPrefix}Town", s"${modalPrefix}Postcode", s"${modalPrefix}Subcountry", s"${modalPrefix}Country", s"${modalPrefix}Lei")

  /**
   * Reads the raw pmtType value from the form and converts it with PmtType.valueOf; it is read
   * again for every field check rather than once per render.
   */
  private def pmtType(form: Form[_]) = PaymentTransferType.PmtType.valueOf(Utils.fieldValue(form, "pmtType"))

  /**
   * editable and iso00100103Only are java.lang.Boolean and are unboxed in conditions, so neither
   * may be null. mandatoryFields and infoText default to null, and null means "none".
   */
  def apply(form: Form[_ <: PaymentForm], modalPrefix: String, htmlId: String, title: String, editable: Boolean, mandatoryFields: java.util.Set[String] = null, infoText: String = null, iso00100103Only: Boolean)(implicit request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {

    import play.api.i18n.Messages

    // Both branches return a Symbol pair, so the modal helper always gets an argument in this
    // slot; a null or empty infoText becomes the inert pair '_a -> "" and no info text is shown.
    def infoTextArg = {
      if (infoText != null && infoText.nonEmpty) 'infoText -> infoText else '_a -> ""
    }

    // A field can only be changed when the modal is editable and the field is enabled for the user and payment type
    def disabledArg(fieldName: String): (Symbol, Any) = if (editable && SepaPaymentForm.isFieldEnabled(fieldName, user, pmtType(form))) '_a -> false else 'disabled -> true

    // Same rule as disabledArg, but it yields readonly for the text inputs; the select uses
    // disabledArg because HTML ignores readonly on select elements, and disabled controls are not
    // submitted with the form.
    def readonlyArg(fieldName: String): (Symbol, Boolean) = if (editable && SepaPaymentForm.isFieldEnabled(fieldName, user, pmtType(form))) '_a -> false else 'readonly -> true

    // A field gets the "mandatory" class only when the user can edit it, so a locked field is
    // never marked mandatory even if the caller lists it.
    def mandatoryClassName(fieldName: String): String = if (editable && SepaPaymentForm.isFieldEnabled(fieldName, user, pmtType(form))) "mandatory" else ""

    // Combines the caller's set with editability. Example: with mandatoryFields =
    // {"recipientStreet"}, editable true and the field enabled, the result is '_class ->
    // "mandatory"; with editable false it is '_class -> ""; for a field not in the set, or a null
    // set, it is the inert '_a -> null.
    def mandatoryClass(fieldName: String) = if (mandatoryFields != null && mandatoryFields(fieldName)) '_class -> mandatoryClassName(fieldName) else '_a -> null

    // The body is a single call to the modal helper with three argument lists: the title plus
    // attributes (info text, id, data-has-error), then the field markup, then the footer, which
    // holds a close button with id htmlId + "_close_button" and the "general.close" label.
    _display_(Seq[Any](format.raw("\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"), format.raw("\n\n"),
      _display_(_root_.views.html.modal(
        title,
        infoTextArg,
        'id -> htmlId,
        Symbol("data-has-error") -> {
          // True when any of the fifteen fields has a form error; reduce is used on a list that is
          // never empty. Example: an error only on recipientPostcode gives data-has-error=true.
          modalFormFields(modalPrefix).map(form(_).hasErrors).reduce(_ || _)
        })(_display_(Seq[Any](format.raw("\n    "),

        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Dept") { fieldId =>
          // Each field follows one pattern: defining binds the full field name, and the text
          // helper receives the form field, a maxlength, the readonly or inert pair, the mandatory
          // class pair and a label localized through getString with the message locale.
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.departement"))), format.raw("\n    ")))
        }), format.raw("\n    "),
        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Subdept") { fieldId =>
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.subDepartement"))), format.raw("\n    ")))
        }), format.raw("\n    "),
        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Street") { fieldId =>
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.street"))), format.raw("\n    ")))
        }), format.raw("\n    "),
        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Buildingnumber") { fieldId =>
          // Building numbers are limited to 16 characters, while street and department fields
          // allow 70.
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 16, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.buildingNumber"))), format.raw("\n    ")))
        }), format.raw("\n\n    "),

        _display_(if (!iso00100103Only) {
          // Rendered only when iso00100103Only is false; the else branch yields null, which
          // _display_ renders as empty output.
          _display_(Seq[Any](format.raw("\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Buildingname") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.buildingName"))), format.raw("\n        ")))
            }), format.raw("\n\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Floor") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.floor"))), format.raw("\n        ")))
            }), format.raw("\n\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}PostBox") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 16, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.postBox"))), format.raw("\n        ")))
            }), format.raw("\n\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Room") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 70, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.room"))), format.raw("\n        ")))
            }), format.raw("\n\n    ")))
        } else {
          // Null here emits nothing, so building name, floor, post box and room are left out of
          // the markup entirely rather than being hidden.
          null
        }), format.raw("\n\n    "),

        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Postcode") { fieldId =>
          // Postcode is rendered before Town, both always present, with limits of 16 and 35
          // characters.
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 16, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.postCode"))), format.raw("\n    ")))
        }), format.raw("\n    "),
        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Town") { fieldId =>
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.town"))), format.raw("\n    ")))
        }), format.raw("\n\n    "),

        _display_(if (!iso00100103Only) {
          // A second optional group, under the same iso00100103Only condition as the
          // building-detail group, which keeps town-location and district names out of the
          // restricted layout.
          _display_(Seq[Any](format.raw("\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}TownLocationName") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.townLocationName"))), format.raw("\n        ")))
            }), format.raw("\n\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}DistrictName") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.districtName"))), format.raw("\n        ")))
            }), format.raw("\n    ")))
        } else {
          null
        }), format.raw("\n\n    "),

        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Subcountry") { fieldId =>
          // The subdivision field is always rendered, whatever the flag or prefix.
          _display_(Seq[Any](format.raw("\n        "), _display_(text(form(fieldId), 'maxlength -> 35, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.subCountry"))), format.raw("\n    ")))
        }), format.raw("\n    "),
        _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Country") { fieldId =>
          // Country is the only select. Its options come from PaymentUtils.getCountries for the
          // message locale, and it is locked through disabledArg rather than readonlyArg; the
          // helper treats the trailing pairs as a bag, so their order differs from the text fields
          // without effect.
          _display_(Seq[Any](format.raw("\n        "), _display_(select(form(fieldId), PaymentUtils.getCountries(messages.lang.locale, true), '_label -> getString(messages.lang.locale, "GeneralMessages.country"), disabledArg(fieldId), mandatoryClass(fieldId))), format.raw("\n    ")))
        }), format.raw("\n    "),

        _display_(if ("recipient" == modalPrefix) {
          // The comparison is an exact, case-sensitive string match, so only the prefix
          // "recipient" gets the 20-character Lei field.
          _display_(Seq[Any](format.raw("\n        "),
            _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Lei") { fieldId =>
              _display_(Seq[Any](format.raw("\n            "), _display_(text(form(fieldId), 'maxlength -> 20, readonlyArg(fieldId), mandatoryClass(fieldId), '_label -> getString(messages.lang.locale, "GeneralMessages.leiNumber"))), format.raw("\n        ")))
            }), format.raw("\n    ")))
        } else {
          null
        }), format.raw("\n\n    "),

        _display_(if (editable) {
          // Add buttons are emitted only when the modal is editable, inside the free helper. Each
          // button id is the field name plus "_add", e.g. "recipientDept_add". type="button" keeps
          // a click from submitting the enclosing form.
          _display_(Seq[Any](format.raw("\n        "), _display_(free() {
            _display_(Seq[Any](format.raw("\n            "),
              _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Dept_add") { fieldId =>
                // Every button reuses its field's label message key, so the button text and the
                // input label stay in step across languages.
                _display_(Seq[Any](format.raw("\n                "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                    <i class=\"fa fa-plus bl-button-icon\"></i>\n                    "), _display_(getString(messages.lang.locale, "GeneralMessages.departement")), format.raw("</button>\n\n            ")))
              }), format.raw("\n            "),
              _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Subdept_add") { fieldId =>
                _display_(Seq[Any](format.raw("\n                "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                    <i class=\"fa fa-plus bl-button-icon\"></i>\n                    "), _display_(getString(messages.lang.locale, "GeneralMessages.subDepartement")), format.raw("</button>\n\n            ")))
              }), format.raw("\n\n            "),

              _display_(if (!iso00100103Only) {
                // Mirrors both optional field groups in one block, so under iso00100103Only none
                // of the six building, town-location or district buttons appear, matching the
                // missing inputs.
                _display_(Seq[Any](format.raw("\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Buildingname_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.buildingName")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Floor_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\" >\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.floor")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}PostBox_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\" >\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.postBox")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Room_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\" >\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.room")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}TownLocationName_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\" >\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.townLocationName")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}DistrictName_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\" >\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.districtName")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n\n            ")))
              } else {
                null
              }), format.raw("\n            "),

              _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Subcountry_add") { fieldId =>
                // The subdivision button, like its field, appears whenever the modal is editable;
                // street, building number, postcode, town and country get no add button.
                _display_(Seq[Any](format.raw("\n                "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                    <i class=\"fa fa-plus bl-button-icon\"></i>\n                    "), _display_(getString(messages.lang.locale, "GeneralMessages.subCountry")), format.raw("</button>\n\n            ")))
              }), format.raw("\n            "),

              _display_(if ("recipient" == modalPrefix) {
                // Uses the same "recipient" check as the Lei input, so the button exists only
                // where the field does.
                _display_(Seq[Any](format.raw("\n                "),
                  _display_(_root_.play.twirl.api.TwirlFeatureImports.defining(s"${modalPrefix}Lei_add") { fieldId =>
                    _display_(Seq[Any](format.raw("\n                    "), format.raw("<button id=\""), _display_(fieldId), format.raw("\" class=\"add btn btn-secondary mb-1\" type=\"button\">\n                        <i class=\"fa fa-plus bl-button-icon\"></i>\n                        "), _display_(getString(messages.lang.locale, "GeneralMessages.leiNumber")), format.raw("</button>\n\n                ")))
                  }), format.raw("\n            ")))
              } else {
                null
              }), format.raw("\n        ")))
          }), format.raw("\n\n    ")))
        } else {
          // A read-only modal shows no add buttons at all.
          null
        }), format.raw("\n")))
      )(_display_(Seq[Any](format.raw("\n    "),
        format.raw("<button type=\"button\" class=\"btn btn-secondary\" data-bs-dismiss=\"modal\" id=\""), _display_(s"${htmlId}_close_button"), format.raw("\">\n    "),
        _display_(Messages("general.close")),
        format.raw("\n    "), format.raw("</button>\n"))))
      ), format.raw("\n")))
  }

  /**
   * Takes all ten inputs explicitly with no defaults, so callers that want no mandatory fields or
   * no info text must pass null for them.
   */
  def render(form: Form[_ <: PaymentForm], modalPrefix: String, htmlId: String, title: String, editable: Boolean, mandatoryFields: java.util.Set[String], infoText: String, iso00100103Only: Boolean, request: Http.Request, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable =
    // The request and messages that apply takes implicitly are passed here explicitly.
    apply(form, modalPrefix, htmlId, title, editable, mandatoryFields, infoText, iso00100103Only)(request, messages)

  /**
   * Curried form of render: the eight modal arguments first, then the request and messages, which
   * lets a caller fix the modal arguments before a request is available.
   */
  def f: (Form[_ <: PaymentForm], String, String, String, Boolean, java.util.Set[String], String, Boolean) => (Http.Request, play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable =
    (form, modalPrefix, htmlId, title, editable, mandatoryFields, infoText, iso00100103Only) => (request, messages) => apply(form, modalPrefix, htmlId, title, editable, mandatoryFields, infoText, iso00100103Only)(request, messages)

  /**
   * Returns this same singleton, so callers can hold the template as a value.
   */
  def ref: this.type = this
}
