/*
 * Renders a modal dialog as HTML: a header with a title and a close button, an optional
 * collapsible info panel, and optional body and footer sections. The helper definitions inside
 * apply derive the title id, the localized title and the info text from the title value and the
 * symbol-keyed args. The markup then reads these helpers. Any null part is left out of the output.
 */
package views.html

import play.api.i18n.Messages
import play.api.templates.PlayMagic.toHtmlArgs
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat, Template5}
import play.twirl.api.TwirlFeatureImports.defining

object modal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with Template5[Any,Array[(Symbol, Any)],Html,Html,Messages,play.twirl.api.HtmlFormat.Appendable] {
  /**
   * Body and footer default to null, and each null section is omitted. The implicit Messages
   * resolves string titles and info text to localized messages.
   */
  def apply(title: Any, args: (Symbol, Any)*)(body: Html = null)(footer: Html = null)(implicit messages: Messages): play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
    // An explicit 'titleId arg wins. Otherwise the 'id arg, or "modal" when none is given, gets
    // "_title" appended. For example, id "confirm" yields "confirm_title", and no id yields
    // "modal_title".
    def titleId = args.find(_._1 == 'titleId).getOrElse {
      'titleId -> defining(args.find(_._1 == 'id).getOrElse('id -> "modal")._2) { modalId =>
        s"${modalId}_title"
      }
    }._2

    // A String title is treated as a message key. Any other value, such as Html, is rendered
    // unchanged.
    def titleLocalized = title match {
      case titleStr: String => Messages(titleStr)
      case titleHtml => titleHtml
    }

    // Only a String 'infoText is localized. A missing or non-String value gives null, which hides
    // both the info link and the collapse panel.
    def infoText: String = {
      val infoText = args.find(_._1 == 'infoText).getOrElse(('infoText -> null))._2
      infoText match {
        case infoTextString: String =>
          Messages(infoTextString)
        case _ => null
      }
    }
	/**
	 * Derived from titleId, for example "modal_title_info". The link's href and aria-controls and
	 * the panel's id must match for the toggle to work.
	 */
	def infoAreaHtmlId: String = s"${titleId}_info"

// Every arg, including titleId and infoText, becomes an attribute on the outer div. Because toMap
// is used, a later duplicate key overrides an earlier one.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""

"""),format.raw("""<div class="modal" """),_display_(toHtmlArgs(args.map(a=> a._1 -> a._2).toMap)),format.raw(""" """),format.raw("""tabIndex="-1">
    <div class="modal-dialog">
        <div class="modal-content">
            <div class="modal-header">
                """),_display_( /*4.18*/if( title != null)/*4.36*/ {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<h4 class="modal-title" id=""""),_display_(/*5.48*/titleId),format.raw("""">
                    """),_display_( /*6.22*/if(infoText != null)/*6.48*/ {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<a class="" data-bs-toggle="collapse" href="#"""),_display_(/*7.69*/infoAreaHtmlId),format.raw("""" role="button"
                        aria-expanded="false" aria-controls=""""),_display_(/*8.63*/infoAreaHtmlId),format.raw("""">
                            """),_display_(/*9.30*/titleLocalized),format.raw(""" """),format.raw("""<small>&nbsp;<span class="fa fa-circle-info" aria-hidden="true"></span></small>
                        </a>
                    """)))}/*11.23*/else/*11.28*/{_display_(Seq[Any](format.raw("""
                        """),_display_(/*12.26*/titleLocalized),format.raw("""
                    """)))}),format.raw("""
                    """),format.raw("""</h4>
                """)))} /*14.19*/else/*14.24*/{null}),format.raw("""
            """),format.raw("""<button type="button" class="btn-close" data-bs-dismiss="modal" aria-label="close"></button>
            </div>
            """),_display_( /*17.14*/if(infoText != null)/*17.40*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div id=""""),_display_(/*18.27*/infoAreaHtmlId),format.raw("""" class="collapse">
                    <div class="card card-body">"""),_display_(/*19.50*/infoText),format.raw("""</div>
                </div>
            """)))}/*21.15*/else/*21.20*/{null}),format.raw("""
            """),_display_( /*22.14*/if(body != null)/*22.30*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="modal-body">
                """),_display_(/*23.18*/body),format.raw("""
                """),format.raw("""</div>
            """)))}/*25.15*/else/*25.20*/{null}),format.raw("""
            """),_display_( /*26.14*/if(footer != null)/*26.32*/ {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="modal-footer">
                """),_display_(/*27.18*/footer),format.raw("""
                """),format.raw("""</div>
            """)))}/*29.15*/else/*29.20*/{null}),format.raw("""
        """),format.raw("""</div>
    </div>
</div>"""))}
  }

  // Takes args as an array and forwards it to apply as varargs.
  def render(title:Any,args:Array[(Symbol, Any)],body:Html,footer:Html,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(title,args.toIndexedSeq:_*)(body)(footer)(messages)

  // Curried form of render, with the same argument order.
  def f:((Any,Array[(Symbol, Any)]) => (Html) => (Html) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (title,args) => (body) => (footer) => (messages) => apply(title,args.toIndexedSeq:_*)(body)(footer)(messages)

  def ref: this.type = this

}
