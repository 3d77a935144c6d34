/*
 * Renders one fee line of the tax-office payment form as HTML. The line holds a debit/credit
 * select, one fee-type select per AustrianFeeTypeProvider.DateType value, an amount input and,
 * when editable, a remove button. Ids and names are built from datelineIndex and index, so posted
 * values bind to datelines[d].feelines[i] of the form model. With index "YYYY" every control is
 * disabled and the wrapper gets an extra template class, giving a blank prototype line. render and
 * f both forward to apply, turning the args array into varargs.
 */
package views.html.payments

import _root_.java.lang._
import _root_.de.businesslogics.banking.api.BankingApiMessages
import _root_.de.businesslogics.format.sepa.at.{AustrianFeeItem, AustrianFeeTypeProvider}
import _root_.de.businesslogics.util.PaymentUtils._
import _root_.models.TaxOfficePaymentForm
import _root_.models.TaxOfficePaymentForm._
import _root_.play.api.templates.PlayMagic.toHtmlArgs
import _root_.play.data.Form
import _root_.views.html.helper.FieldConstructor

/**
 * Singleton that renders the fee line: apply takes six value parameters plus three implicits,
 * which together fill the nine type slots of Template9.
 */
object taxofficefeeline extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template9[String,String,Form[TaxOfficePaymentForm],Option[AustrianFeeItem],Boolean,Array[(Symbol, Any)],FieldConstructor,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /*
    Taxoffice template to render one fee-Line.
    - index: unique id of the feeline for correct binding to model, or "YYYY" when rendering the template for new elements by use of javascript
    - datelineIndex: the dateline to which the feeline belongs to
    - form: the payment form
    - feeItem: to prefill the feeline
    - editable: flag which defines if this feelines are editable or not
    - args: HTML-Attributes for this feelines
   */

  def apply/*11.2*/(index: String, datelineIndex: String, form: Form[TaxOfficePaymentForm], feeItem: Option[AustrianFeeItem], editable: Boolean, args: (Symbol, Any)*)(implicit fieldConstructor: FieldConstructor, request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Collects the Seq of fragments into one Appendable; values passed through _display_ are
    // HTML-escaped, while format.raw text is written unescaped.
    _display_ {
      {

def /*18.2*/feeitemid():String = {{ "datelines_"+datelineIndex+"_feelines_"+index }};def /*19.2*/feeitemname():String = {{ "datelines["+datelineIndex+"].feelines["+index+"]" }};def /*21.2*/templateClass/*21.15*/ = {{ if(index != "YYYY") {
    ""
  } else {
    " bl-taxoffice-feeline-template"
  } }};def /*27.2*/classValue/*27.13*/ = {{ args.toMap.getOrElse('class,"").toString() + " input-group bl-taxoffice-feeinputline" + templateClass }};def /*29.2*/idValue/*29.10*/ = {{ args.toMap.getOrElse('id, "bl-taxoffice-feeline_" + datelineIndex + "_" + index) }};def /*31.2*/globalArgs/*31.12*/ = {{ args.toMap ++ Map('class -> classValue, 'id -> idValue) }};def /*33.2*/disabledTag/*33.13*/ = {{ if(index != "YYYY" && editable) {
    ""
  } else {
    "disabled"
  } }};def /*39.2*/selectedTag/*39.13*/(key: String, curValue: String) = {{ if(key != null && key == curValue) {
    "selected"
  } else {
    ""
  } }};def /*47.2*/readonlyTag/*47.13*/ = {{ if(!editable) {
    "readonly=true"
  } else {
    ""
  } }};def /*54.2*/feetypeValue/*54.14*/ = {{ feeItem.map(x => if(x.getFeeType != null) x.getFeeType.getCode else "").getOrElse("") }};def /*56.2*/amountValue/*56.13*/ = {{ feeItem.map(x => formatBigDecimal(x.getAmount, messages.lang().locale, 2)).getOrElse("") }};Seq(format.raw/*17.2*/("""
"""),format.raw/*24.2*/("""

"""),format.raw/*35.2*/("""

"""),format.raw/*50.2*/("""

"""),format.raw/*58.2*/("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw/*60.1*/("""<div """),_display_(toHtmlArgs(globalArgs)),format.raw/*60.41*/(""">
    <select id=""""),_display_(feeitemid),format.raw/*61.18*/("""_creditordebit" name=""""),_display_(feeitemname() + ".creditordebit"),format.raw/*61.41*/("""" class="form-control form-select bl-taxoffice-balanceselect" """),_display_(disabledTag),format.raw/*61.118*/(""">
        <option value="debit" """),_display_(if(feeItem.forall(x => !x.isCredit))("selected")),format.raw/*62.74*/(""">"""),_display_(play.api.i18n.Messages("taxofficepayment.fee")),format.raw/*62.136*/("""</option>
        <option value="credit" """),_display_(if(feeItem.exists(x => x.isCredit))("selected")),format.raw/*63.77*/(""">"""),_display_(play.api.i18n.Messages("taxofficepayment.credit")),format.raw/*63.138*/("""</option>
    </select>
    """),_display_(/*65.6*/for(feeType <- AustrianFeeTypeProvider.DateType.values()) yield /*65.62*/ {_display_(Seq(format.raw/*65.64*/("""
        """),format.raw/*66.9*/("""<select id=""""),_display_(feeitemid),format.raw/*66.22*/("""_feetype_"""),_display_(feeType.name()),format.raw/*66.59*/("""" name=""""),_display_(feeitemname() + ".feetype_" + feeType.name()),format.raw/*66.117*/(""""
        class="form-control form-select feetype_"""),_display_(datelineIndex),format.raw/*67.49*/("""_"""),_display_(feeType.name()),format.raw/*67.75*/("""" """),_display_(disabledTag),format.raw/*67.86*/(""">
        """),_display_(/*68.10*/for((k,v) <- feeTypeOptions(feeType)) yield /*68.47*/ {_display_(Seq(format.raw/*68.49*/("""
            """),_display_(if(k == "SEPARATOR")/*69.46*/ {_display_(Seq(format.raw/*69.48*/("""
                """),format.raw/*70.17*/("""<option value="-" disabled>────────────────────</option>
            """)))} else {_display_(Seq(format.raw/*72.49*/("""
                """),format.raw/*73.17*/("""<option value=""""),_display_(k),format.raw/*73.31*/("""" """),_display_(selectedTag(k, feetypeValue)),format.raw/*73.75*/(""">"""),_display_(play.api.i18n.Messages(v)),format.raw/*73.101*/("""</option>
            """)))}),format.raw/*74.14*/("""
        """)))}),format.raw/*75.10*/("""
        """),format.raw/*76.9*/("""</select>
    """)))}),format.raw/*77.6*/("""
    """),format.raw/*78.5*/("""<input type="text" id=""""),_display_(feeitemid),format.raw/*78.29*/("""_amount" name=""""),_display_(feeitemname() + ".amount"),format.raw/*78.51*/("""" class="form-control feeline-amount"
    value=""""),_display_(amountValue),format.raw/*79.13*/("""" placeholder=""""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.amountInEuro")),format.raw/*79.147*/("""" """),_display_(readonlyTag),format.raw/*79.156*/(""" """),_display_(disabledTag),format.raw/*79.167*/(""">
    """),_display_(if(editable)/*80.10*/ {_display_(Seq(format.raw/*80.12*/("""
        """),format.raw/*81.9*/("""<button type="button" class="btn btn-danger bl-taxoffice-remove-feeline">
            <span class="fa fa-minus" aria-hidden="true"></span>
        </button>
    """)))} else {null} ),format.raw/*84.6*/("""
"""),format.raw/*85.1*/("""</div>
"""))}
    }
  }

  // Entry point with all nine parameters explicit; the args array is turned into an IndexedSeq and
  // spread as varargs, and the three implicits are passed by hand.
  def render(index:String,datelineIndex:String,form:Form[TaxOfficePaymentForm],feeItem:Option[AustrianFeeItem],editable:Boolean,args:Array[(Symbol, Any)],fieldConstructor:FieldConstructor,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(index,datelineIndex,form,feeItem,editable,args.toIndexedSeq: _*)(fieldConstructor,request,messages)

  // Curried function form of render: the first list takes the six value arguments, and the second
  // takes the three implicit ones; both forward to apply.
  def f:((String,String,Form[TaxOfficePaymentForm],Option[AustrianFeeItem],Boolean,Array[(Symbol, Any)]) => (FieldConstructor,play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (index,datelineIndex,form,feeItem,editable,args) => (fieldConstructor,request,messages) => apply(index,datelineIndex,form,feeItem,editable,args.toIndexedSeq: _*)(fieldConstructor,request,messages)

  // Returns this same object, typed as its own singleton type.
  def ref: this.type = this

}
