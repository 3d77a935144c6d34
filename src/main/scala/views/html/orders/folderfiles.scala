/*
 * Shows the files waiting in the send folders as a paged, sortable table, with bulk actions and
 * one upload form per folder. Each row's checkbox sits outside the selection form and joins it
 * through form="folderfiles_selection_form". It submits fileKey(item) under the name "files". The
 * plain submit posts to createBankOrders, and the delete button redirects the same selection to
 * deleteFiles through formaction. The same fileKey also serves as the row's id in sortingtablerow.
 * Upload forms post multipart data to uploadChunk for their folder. Their form and input ids embed
 * the folder id, so several folders on one page get distinct ids.
 */
package views.html.orders

import controllers.Folders.{created, fileKey}
import controllers.routes
import controllers.util.{FolderFileItem, SortingHandler}
import de.businesslogics.banking.api.BankingApiMessages.getString
import de.businesslogics.banking.database.vo.DirectoryScanner
import play.core.j.PlayMagicForJava._
import play.mvc.Http.Request
import play.twirl.api.{BaseScalaTemplate, Format, Html, HtmlFormat}
import play.twirl.api.TwirlFeatureImports._
import scala.jdk.CollectionConverters._
import views.{Menu, Utils}
import views.html.{bankicon, dateTime, helper, main, pagingsortingtable, sortingtablerow}

/**
 * The files waiting in the user's send folders (Table.DIRECTORY_SCANNER_FILES): order type, file,
 * creation date and size of each, sorted and paged. Each row has a selection box; the selected
 * files are signed and sent with their folder's order type or deleted. A form for each folder
 * uploads a file into it.
 */
object folderfiles extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](HtmlFormat) with play.twirl.api.Template5[java.util.List[FolderFileItem],SortingHandler,java.util.List[DirectoryScanner],Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * list supplies the table rows and folders supplies the upload forms; an empty folders list
   * yields no upload forms. list.size is handed to pagingsortingtable as the row count. The paging
   * and sorting routes carry the handler's page number, page size, sorting column and direction.
   */
  def apply(list: java.util.List[FolderFileItem], sorting: SortingHandler, folders: java.util.List[DirectoryScanner])(implicit request: Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        // Used only for the BankingApiMessages column labels; the other texts come from
        // messages.at.
        def locale = messages.lang.locale

        // the selection box, the bank and the folder's order type of a waiting file
        def typeCell(item: FolderFileItem): Html = HtmlFormat.fill(scala.collection.immutable.Seq(
          format.raw("""<input type="checkbox" class="form-check-input" form="folderfiles_selection_form" name="files" value="""" + HtmlFormat.escape(fileKey(item)) + """"> """),
          bankicon(item.scanner.getBank, true, HtmlFormat.escape(item.scanner.getOrderOrFileType))))

        // The header keys 0 to 3 match the cell keys in the same order. The creation date comes
        // from created(item) and is shown with dateTime, without seconds. The size is
        // item.file.length, in bytes, formatted by Utils.getFormattedDataSize. Each upload label
        // joins the bank's display name and the folder's directory, as "<display name>:
        // <directory>". That text is passed to the "folders.files.upload" message. The label's for
        // attribute and the file input's id use the same folder-based string, so clicking the
        // label focuses that folder's input.
        Seq[Any](format.raw("""
"""),_display_(main(messages.at("folders.files.title"), null, Menu.SendFolderFiles, "orders/folder-files") {_display_(Seq[Any](format.raw("""

    """),_display_(helper.form(routes.Folders.createBankOrders(), 'id -> "folderfiles_selection_form") {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <button type="submit" class="btn btn-primary" id="folderfiles_send_button">"""),_display_(messages.at("folders.files.send")),format.raw("""</button>
        <button type="submit" class="btn btn-danger" id="folderfiles_delete_button" formaction=""""),_display_(routes.Folders.deleteFiles()),format.raw("""">"""),_display_(messages.at("general.delete")),format.raw("""</button>
    """)))}),format.raw("""

    """),_display_(pagingsortingtable(routes.Folders.listFilesPage(sorting.getPageNumber, sorting.getPageSize), list.size)(
        "folderfiles_table", routes.Folders.listFilesSort(sorting.getSortingColumn, sorting.isSortingAscending), sorting, false)(
            0 -> Seq('_label -> getString(locale, "GeneralMessages.orderType")),
            1 -> Seq('_label -> getString(locale, "GeneralMessages.file")),
            2 -> Seq('_label -> getString(locale, "GeneralMessages.creationDate")),
            3 -> Seq('_label -> getString(locale, "GeneralMessages.fileSize"))
        ) {_display_(Seq[Any](format.raw("""
        """),_display_(list.asScala.toSeq.map { item => _display_(Seq[Any](format.raw("""
            """),_display_(sortingtablerow("folderfiles_table", fileKey(item), null, false, sorting = sorting)(
                0 -> Seq('_label -> typeCell(item)),
                1 -> Seq('_label -> item.file.getName),
                2 -> Seq('_label -> dateTime(created(item))),
                3 -> Seq('_label -> Utils.getFormattedDataSize(messages, item.file.length))
            )),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""

    """),_display_(folders.asScala.toSeq.map { folder => _display_(Seq[Any](format.raw("""
    """),_display_(helper.form(routes.Folders.uploadChunk(folder.getId), 'enctype -> "multipart/form-data", 'id -> ("folderfiles_upload_" + folder.getId)) {_display_(Seq[Any](format.raw("""
        """),_display_(helper.CSRF.formField),format.raw("""
        <label for="folderfiles_upload_file_"""),_display_(folder.getId.toString),format.raw("""">"""),_display_(messages.at("folders.files.upload", folder.getBank.getDisplayName + ": " + folder.getDirectory)),format.raw("""</label>
        <input type="file" name="file" id="folderfiles_upload_file_"""),_display_(folder.getId.toString),format.raw("""">
        <button type="submit" class="btn btn-secondary">"""),_display_(messages.at("general.upload")),format.raw("""</button>
    """)))}),format.raw("""
    """)))}),format.raw("""
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * Does the same as apply, with the request and the messages as ordinary trailing arguments, as
   * Template5 declares.
   */
  def render(list:java.util.List[FolderFileItem],sorting:SortingHandler,folders:java.util.List[DirectoryScanner],request:Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(list,sorting,folders)(request,messages)

  /**
   * Returns apply as a curried function value: first the three page arguments, then the request
   * and the messages.
   */
  def f:((java.util.List[FolderFileItem],SortingHandler,java.util.List[DirectoryScanner]) => (Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (list,sorting,folders) => (request,messages) => apply(list,sorting,folders)(request,messages)

  /**
   * Returns this object itself.
   */
  def ref: this.type = this

}
