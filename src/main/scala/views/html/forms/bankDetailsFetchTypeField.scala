/*
 * Renders the fetch-order-type field of a bank details form as a text input inside a Bootstrap
 * input group. helper.input passes the id, name, optional value and HTML arguments into the markup
 * block, and the implicit FieldConstructor wraps the result. invalidClass checks the bound field
 * for errors to pick the group's class. A Modify button that opens the #btf_modal dialog is added
 * only when the field is not disabled, the bank's protocol is H005 or newer, and
 * BankDetailsForm.isFieldEnabled allows the field for this bank and user.
 */
package views.html.forms

import de.businesslogics.banking.api.{BankUtils, BankingApiMessages}
import de.businesslogics.banking.database.vo.{BankSettings, User}
import models.BankDetailsForm
import play.data.Form
import _root_.java.lang._

import play.core.j.PlayFormsMagicForJava._
import views.html._

object bankDetailsFetchTypeField extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[Form[BankDetailsForm],String,BankSettings,User,Boolean,Array[(Symbol, Any)],play.mvc.Http.Request,play.i18n.Messages,helper.FieldConstructor,play.twirl.api.HtmlFormat.Appendable] {

/**
 * disabled does two things: it sets readonly on the input, and it hides the Modify button.
 */
def apply/*10.2*/(form: Form[BankDetailsForm], fieldName :String, bank: BankSettings, user: User, disabled: Boolean, args: (Symbol,Any)*)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages, fieldConstructor: helper.FieldConstructor):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

      // CSS class marking the input group when the field has validation errors
      def /*15.2*/invalidClass/*15.14*/(fieldHtmlId: String):String = {{
          // A field with any error returns early with is-invalid. Otherwise the empty string falls
          // through, so a valid field's group class renders as "input-group " with only a trailing
          // space.
          if(javaFieldtoScalaField(form(fieldHtmlId)).hasErrors){
              return "is-invalid"
          }
          ""
      }};
// The label text comes from the banking message bundle for the request's locale. The wrapper id is
// the field name plus _group, so a field named orderType gets orderType_group, and its button id
// becomes orderType_modify_button. The value attribute is written only when the form holds a
// value.
Seq[Any](format.raw("""
"""),format.raw("""

"""),_display_(/*22.2*/helper/*22.8*/.input(form(fieldName, messages.lang()), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.fetchOrderType"), '_id -> (fieldName + "_group"), 'readonly -> disabled) /*22.185*/ { (id, name, value, htmlArgs) =>_display_(Seq[Any](format.raw("""
    """),format.raw("""<div class="input-group """),_display_(/*23.26*/invalidClass(fieldName)),format.raw("""">
        <input type="text" id=""""),_display_(/*24.33*/id),format.raw("""" name=""""),_display_(/*24.41*/name),format.raw("""" """),_display_(/*24.44*/if(value.isDefined)/*24.63*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""value=""""),_display_(/*25.26*/value/*25.31*/.get),format.raw(""""""")))} else {null}),format.raw(""" """),_display_(/*25.36*/buildArgs(form(fieldName), htmlArgs)),format.raw(""">
        """),_display_(/*26.10*/if(
            !disabled &&
            BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion()) &&
            BankDetailsForm.isFieldEnabled(fieldName, bank, user)
        )/*30.10*/ {_display_(Seq[Any](format.raw("""
            """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-toggle="modal"
            data-bs-target="#btf_modal" id=""""),_display_(/*31.46*/fieldName),format.raw("""_modify_button">
            """),_display_(/*32.14*/BankingApiMessages/*32.32*/.getString(messages.lang().locale, "GeneralMessages.modify")),format.raw("""
            """),format.raw("""</button>
        """)))} else {null}),format.raw("""
    """),format.raw("""</div>
""")))}),format.raw("""

"""))
    }
  }

  // render and f accept args as an Array and the implicits as ordinary parameters. They expand
  // args back into varargs with ": _*" before calling apply, so all three entry points produce the
  // same markup.
  def render(form:Form[BankDetailsForm],fieldName:String,bank:BankSettings,user:User,disabled:Boolean,args:Array[(Symbol, Any)],request:play.mvc.Http.Request,messages:play.i18n.Messages,fieldConstructor:helper.FieldConstructor): play.twirl.api.HtmlFormat.Appendable = apply(form,fieldName,bank,user,disabled,args: _*)(request,messages,fieldConstructor)

  def f:((Form[BankDetailsForm],String,BankSettings,User,Boolean,Array[(Symbol, Any)]) => (play.mvc.Http.Request,play.i18n.Messages,helper.FieldConstructor) => play.twirl.api.HtmlFormat.Appendable) = (form,fieldName,bank,user,disabled,args) => (request,messages,fieldConstructor) => apply(form,fieldName,bank,user,disabled,args: _*)(request,messages,fieldConstructor)

  def ref: this.type = this

}
