/*
 * Builds a modal dialog with account number and bank code inputs and a read-only bank field, and
 * wires it to the script ibanbicmodal.js. Two route URLs and the three caller-supplied field
 * values go to the javascript helper. The modal helper then gets two blocks: a body holding the
 * input table and an empty warning span, and a footer holding the submit and abort buttons.
 */
package views.html

import play.api.i18n.Messages
import play.mvc.Http.{Request => JavaRequest}

object ibanbicmodal extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template5[String,String,String,JavaRequest,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The three field arguments are not written into the markup. They only reach the script helper,
   * as ibanfield, bicfield and bankfield.
   */
  def apply/*1.2*/(ibanField: String, bicField: String, bankField: String)(implicit request: JavaRequest, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


      // Reverse routing runs at render time with the literal strings ACCOUNTNUMBER and BANKCODE as
      // arguments, so the emitted links contain those tokens rather than user input. Every element
      // id inside the modal starts with determineIban_modal, the id given to modal. Label texts
      // come from BankingApiMessages using the locale of the implicit Messages, while the button
      // captions use Play message keys. The inputs cap entry at 10 and 8 characters, and users
      // cannot type into the bank field.
      Seq[Any](format.raw/*1.104*/("""    """),format.raw/*2.5*/("""
    """),_display_(javascript("ibanbicmodal.js", "ibanbicmodal_js")("link" -> controllers.routes.Payments.calculateIbanAndBicForSepa("ACCOUNTNUMBER", "BANKCODE").toString,
        "banklink" -> controllers.routes.Payments.findBankFromBlz("BANKCODE").toString, "ibanfield" -> ibanField, "bicfield" -> bicField, "bankfield" -> bankField)),format.raw/*3.242*/("""

    """),_display_(modal("sepapayment.determineIban", 'id -> "determineIban_modal")/*5.38*/ {_display_(Seq[Any](format.raw/*5.40*/("""
        """),format.raw/*6.9*/("""<p>"""),_display_(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.determineGermanIbanDesciption")),format.raw/*6.180*/("""</p>
        <table class="table table-condensed borderless description-table">
            <tbody>
                <tr>
                    <td>
                        <label for="determineIban_modal_accountnumber">
                        """),_display_(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.accountNumber")),format.raw/*12.99*/("""
                        """),format.raw/*13.25*/("""</label>
                    </td>
                    <td>
                        <input type="text" id="determineIban_modal_accountnumber" class="form-control" maxlength="10">
                    </td>
                </tr>
                <tr>
                    <td>
                        <label for="determineIban_modal_bankCode">
                        """),_display_(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.blz")),format.raw/*20.92*/("""
                        """),format.raw/*21.25*/("""</label>
                    </td>
                    <td>
                        <input type="text" id="determineIban_modal_bankCode" class="form-control" maxlength="8">
                    </td>
                </tr>
                <tr>
                    <td>
                        <label for="determineIban_modal_bank">"""),_display_(de.businesslogics.banking.api.BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.bank")),format.raw/*28.64*/("""</label>
                    </td>
                    <td>
                        <input type="text" id="determineIban_modal_bank" class="form-control" readonly>
                    </td>
                </tr>
            </tbody>
        </table>
        <div class="text-danger">
            <span id="invalid_determineIban_warning" class="help-block"></span>
        </div>
    """)))} {_display_(Seq[Any](format.raw/*41.39*/("""
        """),format.raw/*42.9*/("""<button type="button" class="btn btn-primary" id="determineIban_modal_apply">
        """),_display_(Messages("general.submit")),format.raw/*43.26*/("""
        """),format.raw/*44.9*/("""</button>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*45.84*/("""</button>
    """)))}),format.raw/*47.2*/("""
"""))
      }
    }
  }

  /**
   * Positional entry point of Template5. It passes request and messages into the implicit
   * parameter list of apply.
   */
  def render(ibanField:String,bicField:String,bankField:String,request:JavaRequest,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(ibanField,bicField,bankField)(request,messages)

  /**
   * Curried variant that splits the field values from the implicit request and messages.
   */
  def f:((String,String,String) => (JavaRequest,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (ibanField,bicField,bankField) => (request,messages) => apply(ibanField,bicField,bankField)(request,messages)

  def ref: this.type = this

}
