/*
 * Renders a password form field as HTML: a script tag for forms/passwordfield.js, then, through
 * the input helper and the implicit field constructor, an input group holding the password input,
 * a show/hide toggle button and a hidden companion input. An element id taken from an explicit 'id
 * argument or the field's own id ties the script, the button and its icon together. The
 * autocomplete attribute is chosen from a global setup flag and the field type. render and f call
 * apply with the same arguments in other shapes.
 */
package views.html.forms

import controllers.Setup
import models.PasswordForm.PasswordFieldType
import play.i18n.Messages
import play.mvc.Http.Request
import views.html.helper.FieldConstructor
import views.html.helper.input
import views.html.javascript

object password extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[play.api.data.Field,PasswordFieldType,Array[(Symbol, Any)],Request,FieldConstructor,Messages,play.twirl.api.HtmlFormat.Appendable] {

  def apply/*2.2*/(field: play.api.data.Field, fieldType: PasswordFieldType, args: (Symbol,Any)*)(implicit request: Request, fieldConstructor: views.html.helper.FieldConstructor, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Uses the value paired with 'id in args when present, else field.id; e.g. args ('id -> "pw")
 * gives "pw". The value is cast to String, so a non-string id fails when the template renders.
 */
def /*6.2*/htmlId/*6.8*/(): String = {{
          if (args.exists(_._1 == 'id)) (args.find(_._1 == 'id).get._2).asInstanceOf[String] else field.id
      }};def /*10.2*/invalidClass/*10.14*/(): String = {{
          // Added to the input-group class so a field with errors is marked invalid.
          if (field.hasErrors) {
              "is-invalid"
          } else {
              ""
          }
      }};def /*18.2*/allowToggle/*18.13*/(): Boolean = {{
          // Returns true, so the toggle button is rendered for every field.
          true
      }};def /*22.2*/autocomplete/*22.14*/(): String = {{
          // The setup flag overrides the field type, so when it is set every field gets "off".
          // Otherwise NEW_PASSWORD gives "new-password", OTP gives "one-time-code", EXTERNAL gives
          // "off", and any other type falls through to "on".
          if (Setup.DISABLE_LOGIN_AUTOCOMPLETE) {
              "off"
          } else {
              if (fieldType == PasswordFieldType.CURRENT_PASSWORD) {
                  "current-password"
              } else if (fieldType == PasswordFieldType.NEW_PASSWORD) {
                  "new-password"
              } else if (fieldType == PasswordFieldType.OTP) {
                  "one-time-code"
              } else if (fieldType == PasswordFieldType.EXTERNAL) {
                  "off"
              } else {
                  "on"
              }
          }
      }}

// The script's id is htmlId plus "_password_field_js", and it receives htmlId as
// form_field_html_id. The button and icon ids also use htmlId, while the password and hidden
// inputs use the id passed in by the input helper. The hidden input shares the password input's
// name.
Seq[Any](format.raw/*2.143*/("""
    """),_display_(/*4.2*/javascript("forms/passwordfield.js", htmlId() + "_password_field_js")("form_field_html_id" -> htmlId())),format.raw/*4.162*/("""

    """),format.raw/*28.6*/("""

    """),format.raw/*54.6*/("""

    """),format.raw("""

    """),format.raw/*102.6*/("""

    """),_display_(/*103.2*/input(field, args:_*)/*103.23*/ { (id, name, value, html) =>_display_(Seq[Any](format.raw/*103.52*/("""
        <div class="input-group """),_display_(/*104.34*/invalidClass()),format.raw/*104.48*/("""">
            <input type="password" id=""""),_display_(/*105.41*/id),format.raw/*105.43*/("""" name=""""),_display_(/*105.52*/name),format.raw/*105.56*/("""" value=""""),_display_(/*105.66*/value),format.raw/*105.71*/("""" autocomplete=""""),_display_(/*105.87*/autocomplete()),format.raw/*105.101*/("""" """),_display_(/*105.103*/buildArgs(field, html)),format.raw/*105.119*/(""">
            """),_display_(/*106.14*/if(allowToggle())/*106.31*/ {_display_(Seq[Any](format.raw/*106.33*/("""
                <button type="button" class="btn btn-secondary" id=""""),_display_(/*107.70*/htmlId()),format.raw/*107.78*/("""_toggle"
                title=""""),_display_(/*108.25*/messages.at("general.password.show")),format.raw/*108.58*/("""" data-toggle="tooltip" data-placement="bottom"
                data-template-show=""""),_display_(/*109.38*/messages.at("general.password.show")),format.raw/*109.71*/(""""
                data-template-hide=""""),_display_(/*110.38*/messages.at("general.password.hide")),format.raw/*110.71*/("""">
                    <i class="fa fa-eye-slash" id=""""),_display_(/*111.53*/htmlId()),format.raw/*111.61*/("""_eye"></i>
                </button>
            """)))} else null),format.raw/*113.14*/("""
            """),format.raw/*114.13*/("""
            """),format.raw/*115.13*/("""<input type="hidden" id=""""),_display_(/*115.39*/id),format.raw/*115.41*/("""_encr" name=""""),_display_(/*115.56*/name),format.raw/*115.60*/(""""/>
        </div>
    """)))}))}
    }
  }

  // Converts the array to an indexed sequence so it can be spread into apply's repeated args
  // parameter.
  def render(field:play.api.data.Field,fieldType:PasswordFieldType,args:Array[(Symbol, Any)],request:Request,fieldConstructor:views.html.helper.FieldConstructor,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(field,fieldType,args.toIndexedSeq: _*)(request,fieldConstructor,messages)

  // Curried function form of render: the field arguments first, then the request, field
  // constructor and messages.
  def f:((play.api.data.Field,PasswordFieldType,Array[(Symbol, Any)]) => (Request,FieldConstructor,Messages) => play.twirl.api.HtmlFormat.Appendable) = (field,fieldType,args) => (request,fieldConstructor,messages) => apply(field,fieldType,args.toIndexedSeq: _*)(request,fieldConstructor,messages)

  def ref: this.type = this

}
