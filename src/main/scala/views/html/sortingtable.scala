package views.html

import controllers.util.SortingHandler
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.Call
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._

/**
 * The table of a paging and sorting table: a header row whose column titles link to the sorting
 * route, and the body rows the caller renders with sortingtablerow. Template9 counts the six
 * table arguments, the columns, the content and the messages.
 */
object sortingtable extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[String,Call,SortingHandler,Boolean,Boolean,Boolean,Array[(Int, Seq[(Symbol, Any)])],Html,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param tableId id of the table element; the rows use it as prefix of their ids
   * @param sortingUrl the sorting route called with the current column and direction, e.g.
   *                   routes.Accounts.indexSort(3, false); the header links replace its sort and
   *                   ascending query values
   * @param sorting the sorting of the table
   * @param hasCheckbox the rows have a selection checkbox, so the header gets a select-all box
   * @param stickyTop the header row stays on top while scrolling vertically
   * @param horizontalScrolling the table scrolls horizontally inside its own frame
   * @param columns the header cells, paired with their column ids. Keys read: '_label (message
   *                key, text or Html), 'class, 'tooltip, '_hidden, '_noSort and '_sortAscending
   *                (direction of the first click on a column that is not the sorted one)
   * @param content the body rows
   */
  def apply/*1.2*/(tableId: String, sortingUrl: Call, sorting: SortingHandler,
            hasCheckbox: Boolean, stickyTop: Boolean, horizontalScrolling: Boolean,
            columns: (Int, Seq[(Symbol, Any)])*)(content: Html)(implicit messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

// The same choice sortingtablerow makes, so header and rows keep their cells in line: with a
// known table handler only the displayed columns are shown, ordered by their position.
def columnsFilteredSorted: Seq[(Int, Seq[(Symbol, Any)])] = {{
        if (sorting != null && SortingHandler.TableHandler.getHandler(sorting.getSorting.getTable) != null)
          columns.filter(c => sorting.isColumnDisplayed(c._1)).sortBy(c => sorting.getPositionForColumn(c._1))
        else columns
    }}

// A key mapped to null counts as absent.
def getArg(argsMap: Map[Symbol, Any], arg: Symbol, defaultValue: Any = null): Any = {{
        if ((argsMap.keySet contains arg) && argsMap(arg) != null) argsMap(arg) else defaultValue
    }}

// Html labels go in as they are; text is looked up as a message key, which gives the text itself
// when no such key exists.
def label(argsMap: Map[Symbol, Any]): Any = {{
        getArg(argsMap, '_label, "") match {
          case h: Html => h
          case s: String => if (s.isEmpty) s else Messages(s)
          case a => a.toString
        }
    }}

def currentColumn: Int = {{ if (sorting != null) sorting.getSortingColumn else -1 }}

def currentAscending: Boolean = {{ sorting == null || sorting.isSortingAscending }}

/**
 * The sorting route with new sort and ascending values. The other query values of the route are
 * kept, e.g. "/sent/sort?sort=3&ascending=false" for column 1 ascending becomes
 * "/sent/sort?sort=1&ascending=true".
 */
def sortLink(column: Int, ascending: Boolean): String = {{
        val url = sortingUrl.url
        val q = url.indexOf('?')
        val path = if (q < 0) url else url.substring(0, q)
        val kept = if (q < 0) Seq.empty[String]
          else url.substring(q + 1).split('&').toSeq.filter(p => p.nonEmpty && !p.startsWith("sort=") && !p.startsWith("ascending="))
        path + "?" + (kept ++ Seq("sort=" + column, "ascending=" + ascending)).mkString("&")
    }}

// A click on the sorted column turns its direction, a click on another column sorts it in its
// first direction.
def nextAscending(column: Int, argsMap: Map[Symbol, Any]): Boolean = {{
        if (column == currentColumn) !currentAscending
        else getArg(argsMap, '_sortAscending, true) != false
    }}

def headerCell(column: Int, argsMap: Map[Symbol, Any]): Html = {{
        val cssClass = getArg(argsMap, 'class)
        val classAttr = if (cssClass != null && cssClass.toString.nonEmpty) " class=\"" + HtmlFormat.escape(cssClass.toString) + "\"" else ""
        val tooltip = getArg(argsMap, 'tooltip)
        val titleAttr = if (tooltip != null && tooltip.toString.nonEmpty) " title=\"" + HtmlFormat.escape(tooltip.toString) + "\" data-toggle=\"tooltip\"" else ""
        val text = label(argsMap) match {
          case h: Html => h.body
          case a => HtmlFormat.escape(a.toString).body
        }
        val cell = if (sortingUrl == null || getArg(argsMap, '_noSort) == true) {
          text
        } else {
          val icon = if (column != currentColumn) ""
            else if (currentAscending) " <span class=\"fa fa-sort-up\" aria-hidden=\"true\"></span>"
            else " <span class=\"fa fa-sort-down\" aria-hidden=\"true\"></span>"
          "<a href=\"" + HtmlFormat.escape(sortLink(column, nextAscending(column, argsMap))).body + "\" class=\"bl-sorting-link\">" + text + icon + "</a>"
        }
        Html("<th scope=\"col\" data-column=\"" + column + "\"" + classAttr + titleAttr + ">" + cell + "</th>")
    }}

// Header cells flagged '_hidden are left out, as sortingtablerow leaves out the row cells.
Seq[Any](format.raw("""
"""),_display_(if(horizontalScrolling) {_display_(Seq[Any](format.raw("""<div class="table-responsive bl-table-scroll">""")))} else {null}),format.raw("""
<table class="table table-hover bl-sorting-table" id=""""),_display_(tableId),format.raw("""">
    <thead"""),_display_(if(stickyTop) {_display_(Seq[Any](format.raw(""" class="sticky-top bl-sticky-header"""")))} else {null}),format.raw(""">
        <tr>
            """),_display_(if(hasCheckbox) {_display_(Seq[Any](format.raw("""
            <th scope="col" class="bl-checkbox-column"""),_display_(if(horizontalScrolling) {_display_(Seq[Any](format.raw(""" sticky-left""")))} else {null}),format.raw("""">
                <label for=""""),_display_(tableId),format.raw("""_select_all"></label>
                <input type="checkbox" id=""""),_display_(tableId),format.raw("""_select_all" title=""""),_display_(Messages("general.selectall")),format.raw("""">
            </th>
            """)))} else {null}),format.raw("""
            """),_display_(for((column, args) <- columnsFilteredSorted) yield {_display_(defining(args.map(a => a._1 -> a._2).toMap) { argsMap =>_display_(if(getArg(argsMap, '_hidden) != true) {_display_(Seq[Any](format.raw("""
            """),_display_(headerCell(column, argsMap))))} else {null})})}),format.raw("""
        </tr>
    </thead>
    <tbody>
    """),_display_(content),format.raw("""
    </tbody>
</table>
"""),_display_(if(horizontalScrolling) {_display_(Seq[Any](format.raw("""</div>""")))} else {null}),format.raw("""
"""))
      }
    }
  }

  // The Array is copied to an IndexedSeq so it can be passed as varargs.
  def render(tableId:String,sortingUrl:Call,sorting:SortingHandler,hasCheckbox:Boolean,stickyTop:Boolean,horizontalScrolling:Boolean,columns:Array[(Int, Seq[(Symbol, Any)])],content:Html,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling,columns.toIndexedSeq:_*)(content)(messages)

  def f:((String,Call,SortingHandler,Boolean,Boolean,Boolean,Array[(Int, Seq[(Symbol, Any)])]) => (Html) => (play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling,columns) => (content) => (messages) => apply(tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling,columns.toIndexedSeq:_*)(content)(messages)

  def ref: this.type = this

}
