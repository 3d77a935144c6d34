/*
 * Renders the confirmation page for deleting conversions. A page layout with breadcrumbs wraps a
 * form aimed at the delete route. The form carries the ids in a hidden field, a CSRF token and one
 * list item per key of conversionInfo. Each item names the conversion and, when its count is
 * positive, adds that count. The title and card header use the map's size. A danger button submits
 * the form, and a secondary link goes back to the index. render and f forward to apply.
 */
package views.html.cm

import controllers.routes
import _root_.de.businesslogics.banking.api.BankingApiMessages
import _root_.de.businesslogics.banking.database.vo.Conversion
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.BaseScalaTemplate
import play.twirl.api.Format
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.twirl.api.Template5
import views.Menu
import views.Utils
import views.html.breadcrumbs
import views.html.cardheaderinfo
import views.html.forms.free
import views.html.helper.CSRF
import views.html.helper.FieldConstructor
import views.html.helper.form
import views.html.main
import views.html.submitbutton

/**@param ids to delete as separated list.
 * @param toDelete number of conversions to delete
 * @param conversionInfo A map Conversion to Integer giving for each conversion to delete its affected count */
object conversionDelete extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template5[String,Integer,java.util.Map[Conversion, Integer],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The page is built as one sequence of raw HTML fragments and displayed values. The implicit
   * messages resolve each Messages lookup. For example, a map {A→3, B→0} gives a header with count
   * 2 and two list items, and only A's item gets a line break and the info text with 3.
   */
  def apply(ids: String, toDelete: Integer, conversionInfo: java.util.Map[Conversion,Integer])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Keeps a field constructor, built with false, in implicit scope for the form helpers
        // below, such as free.
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // count stored for the given conversion in conversionInfo
        def affected(conv: Conversion): Integer = conversionInfo.get(conv)

// Each name goes through HtmlFormat.escape before it is placed in the question message. That
// message is wrapped in Html, which is not escaped again, so the name must be escaped first. The
// ids value and the plain Messages results are written through _display_, which escapes them.
Seq[Any](format.raw("""
"""),format.raw("""

"""),format.raw("""

"""),_display_(main(Messages("conversions.delete.deleteheadertitle", conversionInfo.size()), null, Menu.Conversions, "statements/conversions") {_display_(Seq[Any](format.raw("""

    """),_display_(breadcrumbs(("conversions.header", List('link -> routes.Conversions.index())),
        (Messages("conversions.delete.deleteheadertitle", conversionInfo.size()), null))),format.raw("""

    """),_display_(form(action = routes.Conversions.delete()) {_display_(Seq[Any](format.raw("""
        """),_display_(CSRF.formField),format.raw("""
        """),format.raw("""<input type="hidden" id="text" name="text" value=""""),_display_(ids),format.raw("""">
        """),_display_(free('_id -> "conversions_delete_question"){_display_(Seq[Any](format.raw("""
            """),format.raw("""<div class="card">
                """),_display_(cardheaderinfo(Messages("conversions.delete.deleteheader" , conversionInfo.size()), null, "card-header text-white bg-danger mb-3")),format.raw("""
                """),format.raw("""<ul class="list-group list-group-flush">
                """),_display_(for(c <- conversionInfo.keySet()) yield {_display_(Seq[Any](format.raw("""
                    """),format.raw("""<li class="list-group-item">
                        """),_display_(Html(Messages("conversions.delete.question", 1, HtmlFormat.escape(c.getName).toString))),format.raw("""
                        """),_display_( {if(affected(c) > 0 ) {_display_(Seq[Any](format.raw("""
                            """),_display_(Html("<br/>")),format.raw("""
                            """),_display_(Messages("conversions.delete.info", 1, affected(c))),format.raw("""
                        """)))} else {null} }),format.raw("""
                    """),format.raw("""</li>
                """)))}),format.raw("""
                """),format.raw("""</ul>
                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(submitbutton("delete_conversions", BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.delete"),
                        '_class -> "btn btn-danger", 'icon -> "fa-remove")),format.raw("""
                    """),format.raw("""<a href=""""),_display_(routes.Conversions.index()),format.raw("""" class="btn btn-secondary" role="button">
                    """),_display_(Messages("general.abort")),format.raw("""
                    """),format.raw("""</a>
                </div>
            </div>
        """)))}),format.raw("""

    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  // Takes every argument in one parameter list, as Template5 requires, and hands request and
  // messages to apply explicitly.
  def render(ids:String,toDelete:Integer,conversionInfo:java.util.Map[Conversion, Integer],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(ids,toDelete,conversionInfo)(request,messages)

  // Curried function form of apply: the first call takes the three data arguments, and the second
  // takes request and messages.
  def f:((String,Integer,java.util.Map[Conversion, Integer]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (ids,toDelete,conversionInfo) => (request,messages) => apply(ids,toDelete,conversionInfo)(request,messages)

  // Returns this same template object.
  def ref: this.type = this

}
