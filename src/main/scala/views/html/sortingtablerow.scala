/*
 * Renders one HTML table row from a list of columns, each given as an id paired with symbol-keyed
 * arguments. apply writes a tr with an optional id, an optional href with role="button" and
 * selected row parameters, then an optional checkbox cell. It then emits one cell per column that
 * columnsFilteredSorted keeps, in the order it returns. Each column's arguments become a map read
 * through getArg and getHtmlArg; cells whose '_hidden is true are skipped, and cellContent builds
 * the td or th. buildArg formats every attribute, and render and f take the columns as an Array
 * and forward to apply.
 */
package views.html

import controllers.util.SortingHandler
import play.twirl.api.{BaseScalaTemplate, Format, Html}
import play.twirl.api.TwirlFeatureImports._

/**
 * The nine Template9 type parameters match render's arguments in order, the last being the Array
 * of columns.
 */
object sortingtablerow  extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template9[String,Any,Any,Boolean,Boolean,Boolean,Seq[(Symbol, String)],SortingHandler,Array[(Int, Seq[(Symbol, Any)])],play.twirl.api.HtmlFormat.Appendable] {

  /**
   * This template renders a row in a sorting table
   *
   * @param tableId: the id of the table
   * @param rowId: the id of the row. Used for selection
   * @param target: an optional link target
   * @param hasCheckbox: optional indicator if a checkbox should be rendered
   * @param checkboxChecked: optional indicator if the checkbox is checked
   * @param stickyLeft: indicates if the first column should be sticky
   * @param rowParams: additional parameters for the row
   * @param sorting: the internal sorting object
   * @param columns: the columns to be displayed. Pairs their ids with arguments
   */
  def apply/*13.2*/(tableId : String, rowId : Any, target: Any,
            hasCheckbox : Boolean = true, checkboxChecked : Boolean = false, stickyLeft : Boolean = false,
            rowParams: Seq[(Symbol, String)] = null,
            sorting: SortingHandler = null)(columns : (Int, Seq[(Symbol, Any)])*):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

/**
 * Returns "" when the value is null or renders as empty, so absent attributes vanish and the
 * suffix is dropped with them. Html values go in raw and everything else is escaped, e.g.
 * ("class", "a\"b") gives class="a&quot;b".
 */
def buildArg(key: String, value: Any, suffix: String = ""): String = {{
        if (value != null && value.toString.nonEmpty) {
          val attrValue = value match {
            case h: Html => h.toString
            case v => play.twirl.api.HtmlFormat.escape(v.toString).toString
          }
          key + "=\"" + attrValue + "\"" + suffix
        }
        else ""
    }}

// with a known table handler, only the displayed columns are shown, ordered by their position
def columnsFilteredSorted(sorting: SortingHandler, columns: Seq[(Int, Seq[(Symbol, Any)])]): Seq[(Int, Seq[(Symbol, Any)])] = {{
        // The handler is looked up by the sorting's table; if sorting or that handler is null,
        // columns pass through in caller order. Example: ids 1,2,3 with 2 not displayed and
        // positions 3→0, 1→1 give 3,1.
        if (sorting != null && SortingHandler.TableHandler.getHandler(sorting.getSorting.getTable) != null)
          columns.filter(c => sorting.isColumnDisplayed(c._1)).sortBy(c => sorting.getPositionForColumn(c._1))
        else columns
    }}

def rowParamsString(rowParams: Seq[(Symbol, String)]) = {{
        if(rowParams != null) {
          // toMap keeps the last value for a repeated symbol, so ('class→"a", 'class→"b") renders
          // class="b". Attribute order follows the map's iteration, not the input order.
          val paramsMap = rowParams.map(a => a._1 -> a._2).toMap
          val paramsSeq = for(entry <- paramsMap) yield {
            entry._1 match {
              case 'class => buildArg("class", entry._2)
              case 'rownumber => buildArg("data-rownumber", entry._2)
              case 'role => buildArg("role", entry._2)
              // Unlisted keys become empty strings, which mkString still joins with spaces, so
              // extra blanks can appear inside the tag.
              case _ => ""
            }
          }
          paramsSeq.mkString(" ")
        } else ""
    }}

/**
 * A key mapped to null counts as missing: Map('x→null) with default "d" returns "d".
 */
def /*43.2*/getArg(argsMap: Map[Symbol, Any], arg: Symbol, defaultValue: Any = null): Any = {{
       if ((argsMap.keySet contains arg) && argsMap(arg) != null)
           argsMap(arg)
       else
           defaultValue
    }}

/**
 * Strings come back escaped as Html, while Html and any other value pass through unchanged. A
 * tooltip from here is therefore already escaped, and buildArg inserts it raw instead of escaping
 * it twice.
 */
def /*50.2*/getHtmlArg(argsMap: Map[Symbol, Any], arg: Symbol, defaultValue: Any = null) = {{
      getArg(argsMap, arg, defaultValue) match {
          case s: String => play.twirl.api.HtmlFormat.escape(s)
          case a => a
      }
   }}

def /*56.2*/cellContent(argsMap: Map[Symbol, Any]) = {{
    val tooltip = getHtmlArg(argsMap, 'tooltip)
    // The key starts with a space because noBreak is appended right after the title attribute with
    // no separator, giving ` class="bl-table-cell-no-break"`.
    val noBreak = if(getArg(argsMap, 'noBreak) == true) buildArg(" class", "bl-table-cell-no-break") else ""
    // A span wraps the label only for a tooltip or noBreak. The data-toggle suffix appears only
    // with a tooltip, since buildArg drops it for null: tooltip "Hi", label "x" gives <span
    // title="Hi" data-toggle=tooltip>x</span>.
    val content: Any = if (tooltip != null || noBreak.nonEmpty) {
        Html(("<span " +
            buildArg("title", tooltip, " data-toggle=tooltip") +
            noBreak + ">" +  getHtmlArg(argsMap, '_label, "") + "</span>").toString)
    } else {
        getHtmlArg(argsMap, '_label, "")
    }
    // Only 'class and 'colspan become cell attributes; control keys such as '_label, '_header and
    // '_tooltip yield empty entries.
    val cellArgs = for(entry <- argsMap) yield {
      entry._1 match {
        case 'class => buildArg("class", entry._2)
        case 'colspan => buildArg("colspan", entry._2)
        case _ => ""
      }
    }
    // Only a Boolean true under '_header yields a th; any other value, or none, gives td.
    if(getArg(argsMap, '_header) == true) {
        Html(("<th " + cellArgs.mkString(" ") + ">" + content + "</th>").toString)
    } else {
        Html(("<td " + cellArgs.mkString(" ") + ">" + content + "</td>").toString)
  }}}


// The row id is tableId + "_row_" + rowId and appears only when rowId is non-null, e.g. table "t",
// row 5 gives id="t_row_5". The checkbox input and its label share the id tableId_select_rowId so
// the label targets the box.
Seq[Any](format.raw/*11.78*/("""
    """),format.raw/*13.5*/("""

    """),format.raw/*41.6*/("""

    """),format.raw/*48.6*/("""

    """),format.raw/*54.6*/("""

    """),format.raw/*62.6*/("""


    """),format.raw/*76.5*/("""

    """),format.raw/*78.5*/("""<tr """),_display_(/*78.10*/if(rowId != null)/*78.27*/{_display_(Seq(format.raw/*78.28*/("""id=""""),_display_(/*78.33*/tableId),format.raw/*78.39*/("""_row_"""),_display_(/*78.44*/rowId),format.raw/*78.48*/("\"")))}),format.raw/*78.51*/(""" """),_display_(/*78.53*/if(target != null)/*78.70*/{_display_(Seq(format.raw/*78.71*/("""
        """),format.raw/*79.9*/("""href=""""),_display_(/*79.16*/target),format.raw/*79.22*/("""" role="button"""")))}),format.raw/*79.38*/(""" """),_display_(/*79.40*/Html(rowParamsString(rowParams).toString)),format.raw/*79.81*/(""">
        """),_display_(/*80.10*/if(hasCheckbox)/*80.25*/{_display_(Seq(format.raw/*80.26*/("""
            """),format.raw/*81.13*/("""<td """),_display_(/*81.18*/if(stickyLeft)/*81.32*/{_display_(Seq(format.raw/*81.33*/("""class="sticky-left"""")))}),format.raw/*81.53*/(""">
                <label for=""""),_display_(/*82.30*/tableId),format.raw/*82.36*/("""_select_"""),_display_(/*82.45*/rowId),format.raw/*82.49*/(""""></label>
                """),_display_(/*83.18*/defining(if(checkboxChecked) "checked" else "")/*83.65*/{ checked =>_display_(Seq(format.raw/*83.77*/("""
                    """),format.raw/*84.21*/("""<input type="checkbox" id=""""),_display_(/*84.49*/tableId),format.raw/*84.55*/("""_select_"""),_display_(/*84.64*/rowId),format.raw/*84.68*/("""" """),_display_(/*84.71*/checked),format.raw/*84.78*/(""">
                """)))}),format.raw/*85.18*/("""
            """),format.raw/*86.13*/("""</td>
        """)))}),format.raw/*87.10*/("""
        """),_display_(/*88.10*/for((_,args) <- columnsFilteredSorted(sorting, columns)) yield /*88.65*/ {_display_(Seq(format.raw/*88.67*/("""
            """),_display_(/*89.14*/defining(args.map(a => a._1 -> a._2).toMap)/*89.57*/ { argsMap =>_display_(Seq(format.raw/*89.70*/("""
                """),_display_(/*90.18*/if(getArg(argsMap,'_hidden) != true)/*90.54*/{_display_(Seq(format.raw/*90.56*/("""
                    """),_display_(/*91.22*/cellContent(argsMap)),format.raw/*91.41*/("""
                """)))}),format.raw/*92.18*/("""
            """)))}),format.raw/*93.14*/("""
        """)))}),format.raw/*94.10*/("""
    """),format.raw/*95.5*/("""</tr>
"""))}
    }
  }

  // The columns Array is spread into apply's varargs through toIndexedSeq. Every parameter must be
  // passed here, since apply's defaults do not apply.
  def render(tableId:String,rowId:Any,target:Any,hasCheckbox:Boolean,checkboxChecked:Boolean,stickyLeft:Boolean,rowParams:Seq[(Symbol, String)],sorting:SortingHandler,columns:Array[(Int, Seq[(Symbol, Any)])]): play.twirl.api.HtmlFormat.Appendable = apply(tableId,rowId,target,hasCheckbox,checkboxChecked,stickyLeft,rowParams,sorting)(columns.toIndexedSeq:_*)

  // Curried form: the eight row arguments first, then the columns Array, ending in the same apply
  // call as render.
  def f:((String,Any,Any,Boolean,Boolean,Boolean,Seq[(Symbol, String)],SortingHandler) => (Array[(Int, Seq[(Symbol, Any)])]) => play.twirl.api.HtmlFormat.Appendable) = (tableId,rowId,target,hasCheckbox,checkboxChecked,stickyLeft,rowParams,sorting) => (columns) => apply(tableId,rowId,target,hasCheckbox,checkboxChecked,stickyLeft,rowParams,sorting)(columns.toIndexedSeq:_*)

  // Returns this same object, typed as its singleton type.
  def ref: this.type = this

}
