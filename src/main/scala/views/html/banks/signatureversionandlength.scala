package views.html.banks

import de.businesslogics.banking.api.{BankUtils, BankingApiMessages}
import de.businesslogics.banking.database.vo.BankSettings
import de.businesslogics.ebics.schema.types.SignatureVersion
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import views.html.forms.{number, select}
import views.html.helper.FieldConstructor

/**
 * The signature version and signature key length fields of an INI form ("signatureVersion" and
 * "sigKeyLength"), shared by the pages that create the keys of a bank user.
 */
object signatureversionandlength extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[_],BankSettings,Boolean,Boolean,FieldConstructor,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param form the INI form holding signatureVersion and sigKeyLength
   * @param bank the bank the keys are made for, or null when it is not known yet. With a bank on
   *             EBICS 3.0 (H005) or newer, A004 is not offered, since that protocol no longer
   *             accepts it.
   * @param ini the keys of an existing bank user are created again
   * @param newUser the values apply to all new bank users of the page
   */
  def apply(form: Form[_], bank: BankSettings = null, ini: Boolean = false, newUser: Boolean = false)(implicit fieldConstructor: FieldConstructor, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        def versions: Seq[(String, String)] = {
          val h005 = bank != null && BankUtils.isProtocolH005OrNewer(bank.getProtocolVersion)
          SignatureVersion.values.toSeq.filter(v => !(h005 && v == SignatureVersion.A004)).map(v => v.getValue -> v.getValue)
        }

        // Both fields are marked mandatory where the keys are made; the hint names what the
        // values apply to.
        def mandatoryClass: String = if (ini || newUser) "mandatory" else ""

        def help: String = {
          if (newUser) Messages("ini.signatureVersion.help.newUsers")
          else if (ini) Messages("ini.signatureVersion.help.reIni")
          else ""
        }

        Seq[Any](format.raw("""
"""),_display_(select(form("signatureVersion"), versions, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.signatureVersion"), '_class -> mandatoryClass, '_help -> help)),format.raw("""
"""),_display_(number(form("sigKeyLength"), '_class -> mandatoryClass, 'min -> 2048, 'max -> 4096, '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.lengthSignatureKey"))),format.raw("""
"""))
      }
    }
  }

  // All arguments in one list, as Template6 requires.
  def render(form:Form[_],bank:BankSettings,ini:Boolean,newUser:Boolean,fieldConstructor:FieldConstructor,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,bank,ini,newUser)(fieldConstructor,messages)

  def f:((Form[_],BankSettings,Boolean,Boolean) => (FieldConstructor,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,bank,ini,newUser) => (fieldConstructor,messages) => apply(form,bank,ini,newUser)(fieldConstructor,messages)

  def ref: this.type = this

}
