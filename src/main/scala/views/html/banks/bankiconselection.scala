/*
 * Renders a bank-icon picker for a form field. It loads a script, then builds a modal dialog whose
 * table lays out every icon from Banks.icons() as buttons showing the icon's base64 image. It then
 * renders the field through helper.input as a button showing the current icon, plus a hidden input
 * that holds the value. The field button and the modal are tied together by ids built from the
 * field id, "select-<id>-button" and "select-<id>-modal". render and f reach apply with the same
 * arguments in other shapes.
 */
package views.html.banks

import controllers.Banks
import de.businesslogics.banking.api.BankingApiMessages
import play.api.data._
import play.core.j.PlayMagicForJava
import views.html.helper

object bankiconselection extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template7[Boolean,Field,Array[(Symbol, Any)],Array[(Symbol, Any)],helper.FieldConstructor,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * globalArgs come before fieldArgs in the list given to helper.input. The field must have a
   * value, since value.get is called on it to pick the shown icon. When edit is false, the button
   * gets the disabled class and no modal toggle attributes, so it cannot open the dialog.
   */
  def apply(edit: Boolean, field: Field, fieldArgs: (Symbol, Any)*)(globalArgs: (Symbol, Any)*)(implicit fieldConstructor: helper.FieldConstructor, request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// The modal title and description are looked up in BankingApiMessages by the request locale, while
// the abort label uses Play messages. Icons are grouped ten per row, so 23 icons give rows of 10,
// 10 and 3. Each icon button's id is the icon name, and the table's data-icon-field names the
// field it serves.
Seq[Any](format.raw("""
    """),_display_(views.html.javascript("bankiconselection.js")()),format.raw("""

    """),_display_(views.html.modal(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.selectBankIcon"), 'id -> ("select-" + field.id + "-modal")) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<p>"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.selectBankIcon.description")),format.raw("""</p>
        <table class="bl-icon-table" data-icon-field=""""),_display_(field.id),format.raw("""">
        """),_display_(for(l <- PlayMagicForJava.`list asScalaBuffer`(Banks.icons()).grouped(10)) yield {_display_(Seq[Any](format.raw("""
            """),format.raw("""<tr>
            """),_display_(for(icon <- l) yield {_display_(Seq[Any](format.raw("""
                """),format.raw("""<td class="bl-icon-table-button">
                    <button type="button" class="btn btn-secondary bl-bank-icon-button" id=""""),_display_(icon),format.raw("""">
                        <img src=""""),_display_(Banks.getB64BankIcon(icon)),format.raw("""" alt="Icon">
                    </button>
                </td>
            """)))}),format.raw("""
            """),format.raw("""</tr>
        """)))}),format.raw("""
        """),format.raw("""</table>
    """)))} {_display_(Seq[Any](format.raw("""
        """),format.raw("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(play.api.i18n.Messages("general.abort")(messages)),format.raw("""</button>
    """)))}),format.raw("""
    """),_display_(views.html.helper.input(field, globalArgs ++ fieldArgs: _*) { (id, name, value, _) =>_display_(Seq[Any](format.raw("""
        """),format.raw("""<div>
            <button type="button" class="btn btn-secondary bl-bank-icon-button """),_display_(if(!edit){_display_(Seq[Any](format.raw("""disabled""")))}),format.raw(""""
            id="select-"""),_display_(id),format.raw("""-button" """),_display_(if(edit) {_display_(Seq[Any](format.raw("""
                """),format.raw("""data-bs-toggle="modal" data-bs-target="#select-"""),_display_(id),format.raw("""-modal"
                """)))}),format.raw(""">
                <img src=""""),_display_(Banks.getB64BankIcon(value.get)),format.raw("""" alt="Icon"/>
            </button>
            <input type="hidden" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" value=""""),_display_(value),format.raw("""">
        </div>
    """)))}),format.raw("""
"""))
      }
    }
  }

  // Takes the argument lists as arrays and the implicit context explicitly, then spreads them back
  // into apply's parameter groups.
  def render(edit:Boolean,field:Field,fieldArgs:Array[(Symbol, Any)],globalArgs:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(edit,field,fieldArgs: _*)(globalArgs: _*)(fieldConstructor,request,messages)

  // Curried form with the same three parameter groups as apply.
  def f:((Boolean,Field,Array[(Symbol, Any)]) => Array[(Symbol, Any)] => (helper.FieldConstructor,play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (edit,field,fieldArgs) => (globalArgs) => (fieldConstructor,request,messages) => apply(edit,field,fieldArgs: _*)(globalArgs: _*)(fieldConstructor,request,messages)

  def ref: this.type = this

}
