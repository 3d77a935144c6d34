/*
 * Renders a collapsible Bootstrap accordion card holding a table of filesystem statistics, with
 * one row per entry from WorkspaceFile.getFilesystemStatistic showing its localized type label,
 * human-readable total size and file count. The apply method assembles the markup, while render
 * and f only forward their arguments to apply.
 */
package views.html.settings

import de.businesslogics.banking.database.vo.User
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._

object filesystem extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[User,views.html.helper.FieldConstructor,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Statistics are fetched anew on every call, not cached here; the table body is the only part
   * that varies, and an empty statistic list leaves the tbody empty.
   */
  def apply/*1.2*/(operator: User)(implicit fieldConstructor: views.html.helper.FieldConstructor, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {


// Fragments are appended in sequence order; values passed through _display_ are HTML-escaped,
// while format.raw pieces are emitted verbatim.
Seq[Any](format.raw/*1.94*/("""
"""),format.raw/*3.1*/("""<div class="accordion mb-3" id="filesystem-accordion">
    <div class="accordion-item">
        <h2 class="accordion-header" id="filesystem-header">
            <button class="accordion-button collapsed" type="button" data-bs-toggle="collapse"
            data-bs-target="#filesystem-collapse" aria-expanded="false" aria-controls="filesystem-collapse">
            """),_display_(/*8.14*/Messages("filesystem.card")),format.raw/*8.41*/("""
            """),format.raw/*9.13*/("""</button>
        </h2>
        <div id="filesystem-collapse" class="accordion-collapse collapse" aria-labelledby="filesystem-header"
        data-bs-parent="#filesystem-accordion">
            <div class="accordion-body">
                <div class="row mb-3">
                    <table class="table">
                        <thead>
                            <tr>
                                <th scope="col">"""),_display_(/*17.50*/Messages("filesystem.type")),format.raw/*17.77*/("""</th>
                                <th scope="col" class="text-right">"""),_display_(/*18.69*/Messages("filesystem.size")),format.raw/*18.96*/("""</th>
                                <th scope="col" class="text-right">"""),_display_(/*19.69*/Messages("filesystem.count")),format.raw/*19.97*/("""</th>
                            </tr>
                        </thead>
                        <tbody>
                            """),_display_(/*23.30*/for(s <- de.businesslogics.banking.database.vo.WorkspaceFile.getFilesystemStatistic) yield /*23.114*/ {_display_(Seq[Any](format.raw/*23.116*/("""
                                """),format.raw/*24.33*/("""<tr>
                                    <td>"""),_display_(/*25.42*/Messages("filesystem." + s.prefix)),format.raw/*25.76*/("""</td>
                                    <td class="text-right">"""),_display_(/*26.69*/de/*26.71*/.businesslogics.util.StringUtils.toHumanReadableBinaryPrefixes(s.totalSize, messages.lang().toLocale)),format.raw/*26.173*/("""</td>
                                    <td class="text-right">"""),_display_(/*27.69*/Messages("filesystem.number", s.numberOfFiles)),format.raw/*27.115*/("""</td>
                                </tr>
                            """)))}),format.raw/*29.30*/("""
                        """),format.raw/*30.25*/("""</tbody>
                    </table>
                </div>
            </div>
        </div>
    </div>
</div>
"""))}
    }
  }

  // Takes all three arguments in a single list and passes the two implicits explicitly to apply.
  def render(operator:User,fieldConstructor:views.html.helper.FieldConstructor,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(operator)(fieldConstructor,messages)

  // Same call as render, exposed as a curried function value whose argument groups mirror apply's.
  def f:((User) => (views.html.helper.FieldConstructor,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (operator) => (fieldConstructor,messages) => apply(operator)(fieldConstructor,messages)

  // Returns the singleton itself, typed as its own singleton type.
  def ref: this.type = this

}
