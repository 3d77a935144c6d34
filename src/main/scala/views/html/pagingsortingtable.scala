/*
 * Renders a paged, sortable table view: a card holding a page-size dropdown, page navigation, the
 * table itself and a back-to-top row, plus three dialogs for choosing columns, exporting the
 * overview and entering a custom page size. The `SortingHandler` supplies the page state (number,
 * count, size, total) and the column order and visibility strings, which feed both the links and
 * the hidden form fields. `pagingUrl` plus a page index and size becomes every navigation link via
 * `getPagingLink`. The table body is delegated to `sortingtable`, and the `pager` helper is
 * emitted once above the table and again below it unless horizontal scrolling is on.
 */
package views.html

import java.lang.Boolean
import java.text.DateFormat

import controllers.util
import controllers.util.SortingHandler.TableHandler
import controllers.util.{CsvImport, SortingHandler}
import de.businesslogics.banking.api.{BankingApiMessages, CsvColumnSeparator}
import de.businesslogics.banking.database.vo.PaymentExchangeRate.getLatestExchangeRateDate
import de.businesslogics.banking.database.vo.{Sorting, User}
import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.mvc.{Call, Http}
import play.twirl.api.Html
import views.Utils.{getEncodings, navigationPages}
import views.html.helper.{CSRF, form}

/**
 * A singleton HTML template object whose `Template13` type lists the thirteen values `render`
 * takes, in the same order as the flattened parameters of `apply`; `pagingArgs` and `columns`
 * appear there as arrays rather than varargs.
 */
object pagingsortingtable extends _root_.play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,_root_.play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with _root_.play.twirl.api.Template13[play.mvc.Call,Int,Array[(Symbol, Any)],String,play.mvc.Call,util.SortingHandler,Boolean,Boolean,Boolean,Array[(Int, Seq[(Symbol, Any)])],play.twirl.api.Html,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  import _root_.views.Utils.getPagingLink

  /**
   * @param tableId id of the table element
   * @param sorting sorting of table
   * @param pagingUrl url to be used for sending a page request to the current page
   * @param stickyTop table should use sticky headers in vertical direction
   * @param horizontalScrolling table should use horizontal scrolling
   * @param content Html content of table

   * @param hasCheckbox table elements have checkboxes for selections
   * @param pagingArgs Additional arguments to be inserted into the paging link
   */
  def apply/*1.2*/(pagingUrl: Call, currentPageSize: Int, pagingArgs: (Symbol, Any)*)
           (tableId: String, sortingUrl: Call, sorting: SortingHandler,
           hasCheckbox: Boolean = true, stickyTop: Boolean = true,
           horizontalScrolling: Boolean = false)
           (columns: (Int, Seq[(Symbol, Any)])*)
           (content: Html)(implicit request: Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Output is one `Seq` of fragments, written in this order: the column chooser form, the export
    // form, the script include, the custom page size dialog and finally the card with the table.
    // The helpers defined first are `def`s, so each is evaluated again wherever it is used;
    // `pager` is built twice per page when the bottom row is shown.
    _display_ {
      {
        // Looks up the `User` by passing `User.getUser` the request attribute stored under
        // `Security.USERNAME`; as a `def` it runs a new lookup on every reference rather than
        // caching the result.
        def /*42.2*/user/*42.6*/: User = {
          User.getUser(request.attrs.get(play.mvc.Security.USERNAME))
        };
        // Turns the `pagingArgs` pairs into a map keyed by symbol, so the card can test for
        // `'header`, `'_labelprefix` and `'_labelsuffix`. With a duplicate key `toMap` keeps the
        // last pair, e.g. `('header -> a, 'header -> b)` shows `b`. `'_labelprefix` and
        // `'_labelsuffix` are cast to `String` and used as message keys, while `'header` is
        // displayed as is. When neither label key is given, the defaults `general.pagingPrefix`
        // and `general.pagingSuffix` (with the total count) are used.
        def pagingArgsMap = {
          pagingArgs.map(a => a._1 -> a._2).toMap
        };
        // page navigation, shown above and below the table
        def pager: play.twirl.api.HtmlFormat.Appendable = {_display_(Seq[Any](format.raw("""
    """),_display_(if(sorting.getPageCount > 1) {_display_(Seq[Any](format.raw("""
        """),format.raw("""<nav aria-label="page navigation" class="pull-right-not-xs">
            <ul class="pagination bl-pagination">
                <li class="page-item """),_display_(if(sorting.getPageNumber == 0) {_display_(Seq[Any](format.raw("""disabled""")))} else {null} ),format.raw("""">
                    <a class="page-link" aria-label="previous" """),_display_(if(sorting.getPageNumber > 0) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber - 1, sorting.getPageSize)),format.raw(""""
                        """)))} else {null} ),format.raw(""">
                        <span aria-hidden="true">&laquo;</span>
                    </a>
                </li>
                """),_display_(for(i <- navigationPages(sorting.getPageCount, sorting.getPageNumber)) yield {_display_(Seq[Any](format.raw("""
                    """),_display_(if(i == -1) {_display_(Seq[Any](format.raw("""
                        """),format.raw("""<li class="page-item disabled"><a class="page-link">&hellip;</a></li>
                    """)))} else {_display_(Seq[Any](format.raw("""
                        """),_display_(if(i == sorting.getPageNumber) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li class="page-item active">
                                <a class="page-link">"""),_display_(i + 1),format.raw(""" """),format.raw("""<span class="sr-only">(current)</span></a>
                            </li>
                        """)))} else {_display_(Seq[Any](format.raw("""
                            """),format.raw("""<li class="page-item">
                                <a href=""""),_display_(getPagingLink(pagingUrl, i, sorting.getPageSize)),format.raw(""""
                                class="page-link">
                                """),_display_(i + 1),format.raw("""
                                """),format.raw("""</a>
                            </li>
                        """)))}),format.raw("""
                    """)))}),format.raw("""
                """)))}),format.raw("""
                """),format.raw("""<li class="page-item """),_display_(if(sorting.getPageNumber == sorting.getPageCount - 1) {_display_(Seq[Any](format.raw("""disabled""")))} else {null} ),format.raw("""">
                    <a class="page-link" aria-label="next"
                        """),_display_(if(sorting.getPageNumber < sorting.getPageCount - 1) {_display_(Seq[Any](format.raw("""
                            """),format.raw("""href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber + 1, sorting.getPageSize)),format.raw(""""
                            """)))} else {null} ),format.raw(""">
                        <span aria-hidden="true">&raquo;</span>
                    </a>
                </li>
            </ul>
        </nav>
    """)))} else {null} ),format.raw("""
    """)))};
        // The column chooser posts to `setTableColumns` with a CSRF field and hidden inputs
        // holding the current and default column order and visibility strings; its two column
        // lists start empty in the markup. The export dialog posts the same four strings under
        // `export_` names together with the chosen format (PDF checked by default), CSV separator,
        // encoding (UTF-8 preselected) and decimal format. For the `CM_STATEMENT` table it also
        // shows a disclaimer with the latest exchange rate date formatted as a medium date in the
        // user's locale; when that date is null, `Option` yields an empty string instead. The
        // script receives a paging link built with page size 999, the locked columns and the
        // localized column names. The sliders button appears only when `TableHandler` has a
        // handler for the table, and the export button additionally only for `CM_STATEMENT`. The
        // dropdown offers 50, 100, 200 and 500 per page; the custom dialog's number input is
        // limited to 1 to 1000.
        Seq[Any](format.raw/*1.157*/("""
    """),format.raw/*2.102*/("""

    """),format.raw/*3.1*/("""

    """),format.raw/*8.220*/("""

    """),_display_(form(controllers.routes.Application.setTableColumns())/*10.66*/ {_display_(Seq(format.raw/*10.68*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*11.43*/("""
        """),_display_(modal(Messages("sorting.modal.title", sorting.getTableName(messages)), Symbol("id") -> "columns_modal", Symbol("infoText") -> Messages("sorting.modal.lead", sorting.getTableName(messages)))/*12.195*/ {_display_(Seq[Any](format.raw/*12.197*/("""

            """),format.raw/*13.9*/("""<input type="hidden" name="tableId" id="tableId" value=""""),_display_(sorting.getSorting.getTable),format.raw/*13.68*/("""">
            <input type="hidden" name="column_order" id="column_order" value=""""),_display_(sorting.getColumnOrderString),format.raw/*14.77*/("""">
            <input type="hidden" name="column_visibility" id="column_visibility" value=""""),_display_(sorting.getColumnVisibilityString),format.raw/*15.87*/("""">
            <input type="hidden" name="default_column_order" id="default_column_order" value=""""),_display_(sorting.getDefaultColumnOrderString),format.raw/*16.92*/("""">
            <input type="hidden" name="default_column_visibility" id="default_column_visibility" value=""""),_display_(sorting.getDefaultColumnVisibilityString),format.raw/*17.102*/("""">

            <div class="col-form-label fw-bold" id="columns_used_title">"""),_display_(Messages("sorting.columns.displayed")),format.raw/*38.72*/("""</div>
            <p id="columns_used">
                """),format.raw/*40.71*/("""
            """),format.raw/*41.13*/("""</p>

            <div class="col-form-label fw-bold" id="columns_available_title">"""),_display_(Messages("sorting.columns.available")),format.raw/*44.73*/("""</div>
            <p id="columns_available">
                """),format.raw/*46.72*/("""
            """),format.raw/*47.13*/("""</p>
        """)))}/*48.6*/ /*48.8*/ {_display_(Seq[Any](format.raw/*48.10*/("""
            """),_display_(submitbutton("" + tableId + "_columns_submit", Messages("general.submit"))),format.raw/*49.103*/("""
            """),format.raw/*50.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*50.88*/("""</button>
            <button type="button" class="btn btn-secondary" id="reset_columns">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*51.82*/("""</button>
        """)))}),format.raw/*52.10*/("""
    """)))}),format.raw/*53.6*/("""

    """),_display_(form(controllers.routes.Application.exportOverview(), Symbol("id") -> "export_overview_form")/*55.95*/ {_display_(Seq[Any](format.raw/*55.97*/("""
        """),_display_(CSRF.formField(request.asScala)),format.raw/*56.47*/("""
        """),_display_(modal(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview.named", sorting.getTableName(messages)), Symbol("id") -> "export_columns_modal", Symbol("infoText") -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview.hint"))/*57.179*/ {_display_(Seq[Any](format.raw/*57.181*/("""

            """),format.raw/*58.13*/("""<div class="mb-3 " id="table_export_format_field">
                <label for="table_export_format" class="form-label fw-bold">"""),_display_(Messages("sent.filetype")),format.raw/*59.78*/("""</label>
                <div>
                    <div class="form-check form-check-inline">
                        <input class="form-check-input" type="radio" name="table_export_format" id="table_export_format_PDF" value="PDF" checked="">
                        <label class="form-check-label" for="table_export_format">PDF</label>
                    </div>

                    <div class="form-check form-check-inline">
                        <input class="form-check-input" type="radio" name="table_export_format" id="table_export_format_CSV" value="CSV">
                        <label class="form-check-label" for="table_export_format">CSV</label>
                    </div>
                </div>
            </div>

            <table class="bl-fullwidth" id="table_export_csv_params">
                <tr id="table_export_csv_separator_field">
                    <td>
                        <label for="table_export_csv_separator" class="form-label fw-bold">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.separator")),format.raw/*77.90*/("""</label>
                    </td>
                    <td>
                        <select id="table_export_csv_separator" name="table_export_csv_separator" class="form-select form-control">
                            <option value="""),_display_(CsvColumnSeparator.SEMICOLON.name),format.raw/*81.44*/(""">"""),_display_(CsvColumnSeparator.SEMICOLON.getDescription(messages.lang.locale)),format.raw/*81.124*/("""</option>
                            """),format.raw/*83.32*/("""
                            """),format.raw/*84.29*/("""<option value="""),_display_(CsvColumnSeparator.PIPE.name),format.raw/*84.67*/(""">"""),_display_(CsvColumnSeparator.PIPE.getDescription(messages.lang.locale)),format.raw/*84.141*/("""</option>
                            <option value="""),_display_(CsvColumnSeparator.TABULATOR.name),format.raw/*85.63*/(""">"""),_display_(CsvColumnSeparator.TABULATOR.getDescription(messages.lang.locale)),format.raw/*85.143*/("""</option>
                            <option value="""),_display_(CsvColumnSeparator.SPACE.name),format.raw/*86.65*/(""">"""),_display_(CsvColumnSeparator.SPACE.getDescription(messages.lang.locale)),format.raw/*86.141*/("""</option>
                        </select>
                    </td>
                </tr>

                <tr id="table_export_csv_encoding_field">
                    <td>
                        <label for="table_export_csv_encoding" class="form-label fw-bold">
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.csvEncoding")),format.raw/*93.93*/("""
                        """),format.raw/*94.25*/("""</label>
                    </td>
                    <td>
                        <select id="table_export_csv_encoding" name="table_export_csv_encoding" class="form-select form-control">
                        """),_display_(for(charset <- getEncodings(false)) yield /*97.75*/ {_display_(Seq[Any](format.raw/*97.77*/("""
                            """),format.raw/*98.29*/("""<option value="""),_display_(charset._1),format.raw/*98.67*/(""" """),_display_(if("UTF-8" == charset._1)/*98.107*/ {_display_(Seq[Any](format.raw/*98.109*/("""selected""")))} else {null} ),format.raw/*98.117*/(""">"""),_display_(charset._2),format.raw/*98.140*/("""</option>
                        """)))}),format.raw/*99.26*/("""
                        """),format.raw/*100.25*/("""</select>
                    </td>
                </tr>

                <tr id="table_export_csv_decimal_separator_field">
                    <td>
                        <label for="table_export_csv_decimal_separator" class="form-label fw-bold">
                        """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.numberFormat")),format.raw/*106.93*/("""
                        """),format.raw/*107.25*/("""</label>
                    </td>
                    <td>
                        <select id="table_export_csv_decimal_separator" name="table_export_csv_decimal_separator" class="form-select form-control">
                        """),_display_(for(decimalFormat <- CsvImport.getLanguages(messages)) yield /*110.91*/ {_display_(Seq[Any](format.raw/*110.93*/("""
                            """),format.raw/*111.29*/("""<option value="""),_display_(decimalFormat._1),format.raw/*111.73*/(""">"""),_display_(decimalFormat._2),format.raw/*111.104*/("""</option>
                        """)))}),format.raw/*112.26*/("""
                        """),format.raw/*113.25*/("""</select>
                    </td>
                </tr>
            </table>

            <input type="hidden" name="export_tableId" id="export_tableId" value=""""),_display_(sorting.getSorting.getTable),format.raw/*118.85*/("""">
            <input type="hidden" name="export_column_order" id="export_column_order" value=""""),_display_(sorting.getColumnOrderString),format.raw/*119.94*/("""">
            <input type="hidden" name="export_column_visibility" id="export_column_visibility" value=""""),_display_(sorting.getColumnVisibilityString),format.raw/*120.104*/("""">
            <input type="hidden" name="default_export_column_order" id="default_export_column_order" value=""""),_display_(sorting.getDefaultColumnOrderString),format.raw/*121.109*/("""">
            <input type="hidden" name="default_export_column_visibility" id="default_export_column_visibility" value=""""),_display_(sorting.getDefaultColumnVisibilityString),format.raw/*122.119*/("""">

            <div id="table_export_column_selection">
                <div class="col-form-label fw-bold" id="export_columns_used_title">
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview.selectedColumns")),format.raw/*125.110*/("""
                """),format.raw/*126.17*/("""</div>
                <p id="export_columns_used">
                    """),format.raw/*128.73*/("""
                """),format.raw/*129.17*/("""</p>

                <div class="col-form-label fw-bold" id="export_columns_available_title">
                    """),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview.availableColumns")),format.raw/*132.110*/("""
                """),format.raw/*133.17*/("""</div>
                <p id="export_columns_available">
                    """),format.raw/*135.73*/("""
                """),format.raw/*136.17*/("""</p>

                """),format.raw/*138.19*/("""
                """),_display_(if(Sorting.Table.CM_STATEMENT.name == sorting.getSorting.getTable.name)/*139.103*/ {_display_(Seq[Any](format.raw/*139.105*/("""
                    """),format.raw/*140.21*/("""<div class="alert alert-info">
                        """),_display_(Messages("payment.amountconversion.disclaimer.exportDialog", Option(getLatestExchangeRateDate).map(DateFormat.getDateInstance(DateFormat.MEDIUM, messages.lang.locale).format(_)).getOrElse(""))),format.raw/*141.201*/("""
                    """),format.raw/*142.21*/("""</div>
                """)))} else {null} ),format.raw/*143.18*/("""
            """),format.raw/*144.13*/("""</div>
        """)))}/*145.10*/ /*145.12*/{_display_(Seq[Any](format.raw/*145.13*/("""
            """),_display_(submitbutton("" + tableId + "_export_submit", BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.export"), Symbol("dismissModal") -> "true")),format.raw/*146.150*/("""
            """),format.raw/*147.13*/("""<button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*147.88*/("""</button>
            <button type="button" class="btn btn-secondary" id="reset_export_columns">"""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.reset")),format.raw/*148.89*/("""</button>
        """)))}),format.raw/*149.10*/("""
    """)))}),format.raw/*150.6*/("""

    """),_display_(javascript("pagingsortingtable.js", "pagingsortingtable_js")("paginglink" -> getPagingLink(pagingUrl, sorting.getPageNumber, 999), "lockedcolumns" -> sorting.getLockedColumnsJson(sorting), "lockedcolumnsmessage" -> Messages("sorting.lockedcolumnmessage"), "localizedcolumns" -> sorting.getLocalizedColumnNamesJson(messages))),format.raw/*157.214*/("""

    """),_display_(modal("paging.custom.title", Symbol("id") -> "paging_custom_size_modal")/*159.93*/ {_display_(Seq[Any](format.raw/*159.95*/("""
        """),format.raw/*160.9*/("""<label for="paging_custom_size_input">"""),_display_(Messages("paging.custom.message")),format.raw/*160.71*/("""</label>
        <input type="number" id="paging_custom_size_input" value=""""),_display_(sorting.getPageSize),format.raw/*161.69*/("""" min="1" max="1000" class="form-control">
    """)))}/*162.6*/ {_display_(Seq[Any](format.raw/*162.8*/("""
        """),format.raw/*163.9*/("""<a class="btn btn-primary" id="paging_custom_size_submit"
        href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber(), sorting.getPageSize)),format.raw/*164.87*/("""" role="button">
        """),_display_(Messages("general.submit")),format.raw/*165.26*/("""
        """),format.raw/*166.9*/("""</a>
        <button type="button" class="btn btn-secondary" data-bs-dismiss="modal">"""),_display_(Messages("general.abort")),format.raw/*167.82*/("""</button>
    """)))}),format.raw/*168.6*/("""

    """),format.raw/*170.5*/("""<div class="card">
        """),_display_(if(pagingArgsMap.keySet.contains(Symbol("header"))) {_display_(Seq[Any](format.raw/*171.77*/("""
            """),format.raw/*172.13*/("""<div class="card-header">
            """),_display_(pagingArgsMap.apply(Symbol("header"))),format.raw/*173.14*/("""
            """),format.raw/*174.13*/("""</div>
        """)))} else {null} ),format.raw/*175.10*/("""
    """),format.raw/*176.5*/("""<ul class="list-group">
        <li class="list-group-item">
            <div class="row">
                <div class="col">
                    <div class="dropdown """),_display_(if(sorting.getPageCount > 1)/*180.101*/{_display_(Seq[Any](format.raw/*180.102*/("""bl-pagesize-field-not-empty""")))} else {null} ),format.raw/*180.129*/("""">
                        """),_display_(if(TableHandler.getHandler(sorting.getSorting.getTable) != null)/*181.103*/ {_display_(Seq[Any](format.raw/*181.105*/("""
                            """),format.raw/*182.29*/("""<button type="button" class="bl-paging-table-button btn btn-secondary" data-bs-toggle="modal"
                            data-bs-target="#columns_modal" data-toggle="tooltip" title=""""),_display_(messages.at("sorting.button.tooltip")),format.raw/*183.107*/("""">
                                <i class="fa fa-sliders"></i>
                            </button>
                            """),format.raw/*186.37*/("""
                            """),_display_(if(Sorting.Table.CM_STATEMENT.name == sorting.getSorting.getTable.name)/*187.115*/ {_display_(Seq[Any](format.raw/*187.117*/("""
                                """),format.raw/*188.33*/("""<button type="button" id="export_columns_button" class="bl-paging-table-button btn btn-secondary" data-bs-toggle="modal"
                                data-bs-target="#export_columns_modal" data-toggle="tooltip" title=""""),_display_(BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.exportOverview")),format.raw/*189.134*/("""">
                                    <i class="fa fa-file-export"></i>
                                </button>
                            """)))} else {null} ),format.raw/*192.30*/("""
                        """)))} else {null} ),format.raw/*193.26*/("""
                        """),format.raw/*194.25*/("""<span class="bl-paging-table-info">
                        """),_display_(if(pagingArgsMap.keySet.contains(Symbol("_labelprefix")))/*195.96*/ {_display_(Seq[Any](format.raw/*195.98*/("""
                            """),_display_(Messages(pagingArgsMap(Symbol("_labelprefix")).asInstanceOf[String])),format.raw/*196.57*/("""
                        """)))}/*197.26*/else/*197.30*/{_display_(Seq[Any](format.raw/*197.31*/("""
                            """),_display_(Messages("general.pagingPrefix")),format.raw/*198.58*/("""
                        """)))}),format.raw/*199.26*/("""
                    """),format.raw/*200.21*/("""<a class="dropdown-toggle" data-bs-toggle="dropdown" role="button" aria-haspopup="true" aria-expanded="false">
                            &nbsp;"""),_display_(currentPageSize),format.raw/*201.36*/("""&nbsp;
                        <span class="caret"></span>
                            &nbsp;
                    </a>
                    <ul class="dropdown-menu">
                        <li><a href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber, 50)),format.raw/*206.38*/("""" class="dropdown-item">50</a></li>
                        <li><a href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber, 100)),format.raw/*207.38*/("""" class="dropdown-item">100</a></li>
                        <li><a href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber, 200)),format.raw/*208.38*/("""" class="dropdown-item">200</a></li>
                        <li><a href=""""),_display_(getPagingLink(pagingUrl, sorting.getPageNumber, 500)),format.raw/*209.38*/("""" class="dropdown-item">500</a></li>
                        <li>
                            <a data-bs-toggle="modal" data-bs-target="#paging_custom_size_modal" role="button"
                            class="dropdown-item">
                            """),_display_(Messages("paging.custom")),format.raw/*213.29*/("""
                            """),format.raw/*214.29*/("""</a>
                        </li>
                    </ul>
                        """),_display_(if(pagingArgsMap.keySet.contains(Symbol("_labelsuffix")))/*217.96*/ {_display_(Seq[Any](format.raw/*217.98*/("""
                            """),_display_(Messages(pagingArgsMap(Symbol("_labelsuffix")).asInstanceOf[String])),format.raw/*218.57*/("""
                        """)))}/*219.26*/else/*219.30*/{_display_(Seq[Any](format.raw/*219.31*/("""
                            """),_display_(Messages("general.pagingSuffix", sorting.getTotalCount)),format.raw/*220.61*/("""
                        """)))}),format.raw/*221.26*/("""
                        """),format.raw/*222.21*/("""</span>
                    </div>
                </div>
                <div class="col">
                """),_display_(pager),format.raw/*225.17*/("""
                """),format.raw/*226.17*/("""</div>
            </div>
        </li>
        <li class="list-group-item">
        """),_display_(sortingtable(tableId, sortingUrl, sorting, hasCheckbox, stickyTop, horizontalScrolling, columns: _*)(content)),format.raw/*230.126*/("""
        """),format.raw/*231.9*/("""</li>
        """),_display_(if(!horizontalScrolling)/*232.47*/ {_display_(Seq[Any](format.raw/*232.49*/("""
            """),format.raw/*233.13*/("""<li class="list-group-item">
                <div class="row">
                    <div class="col """),_display_(if(sorting.getPageCount > 1)/*235.69*/{_display_(Seq[Any](format.raw/*235.70*/("""bl-pagesize-field-not-empty""")))} else {null} ),format.raw/*235.97*/("""">
                        <a href="#">
                            <span class="fa fa-caret-up bl-button-icon"></span>
                            """),_display_(Messages("general.totop")),format.raw/*238.59*/("""
                        """),format.raw/*239.25*/("""</a>
                    </div>

                    <div class="col">
                    """),_display_(pager),format.raw/*243.21*/("""
                    """),format.raw/*244.21*/("""</div>
                </div>
            </li>
        """)))} else {null} ),format.raw/*247.10*/("""
    """),format.raw/*248.5*/("""</ul>
    </div>

"""))}
    }
  }

  /**
   * Adapts the flat thirteen-value form to the curried `apply`: both arrays are turned into
   * `IndexedSeq`s and spread as varargs, and the request and messages are passed explicitly in
   * place of the implicit list. The three `Boolean` flags arrive as boxed `java.lang.Boolean`
   * values, and here all three must be given, since `apply`'s defaults (checkbox and sticky header
   * on, horizontal scrolling off) are not applied.
   */
  def render(pagingUrl:Call,currentPageSize:Int,pagingArgs:Array[(Symbol, Any)],tableId:String,sortingUrl:Call,sorting:util.SortingHandler,hasCheckbox:Boolean,stickyTop:Boolean,horizontalScrolling:Boolean,columns:Array[(Int, Seq[(Symbol, Any)])],content:Html,request:Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(pagingUrl,currentPageSize,pagingArgs.toIndexedSeq: _*)(tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling)(columns.toIndexedSeq: _*)(content)(request,messages)

  /**
   * The same call as `render`, but as a curried function whose groups mirror `apply`'s parameter
   * lists: paging values, table settings, columns, content, then request and messages. The arrays
   * are converted to varargs only when the final group is applied, so partially applied stages can
   * be kept and completed later.
   */
  def f:((Call,Int,Array[(Symbol, Any)]) => (String,Call,util.SortingHandler,Boolean,Boolean,Boolean) => (Array[(Int, Seq[(Symbol, Any)])]) => (Html) => (Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (pagingUrl,currentPageSize,pagingArgs) => (tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling) => (columns) => (content) => (request,messages) => apply(pagingUrl,currentPageSize,pagingArgs.toIndexedSeq: _*)(tableId,sortingUrl,sorting,hasCheckbox,stickyTop,horizontalScrolling)(columns.toIndexedSeq: _*)(content)(request,messages)

  /**
   * Returns this template object itself, typed as its own singleton type.
   */
  def ref: this.type = this

}
