/*
 * Renders the page where the user sets the directory pattern for exporting PDF statements. apply
 * places everything inside the main layout. It adds a script block with a sample-link URL and
 * localized messages, breadcrumbs back to the PDF statements index, and a CSRF-protected form that
 * posts to setExportDir. The form shows global errors, one hand-built text input bound to the
 * "pattern" field, an empty example paragraph, and submit and cancel controls. render and f only
 * forward to apply, so they produce identical output for the same arguments.
 */
package views.html.cm

import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava.javaFieldtoScalaField
import play.twirl.api.Html
import models.PdfStatementsExportDirForm
import views.Utils.getFormFieldConstructor
import views.html._
import views.html.helper.FieldConstructor

/**
 * The Template3 type parameters fix the argument order used by render: the form first, then the
 * request, then the messages.
 */
object pdfstatementsexportform extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[play.data.Form[PdfStatementsExportDirForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The request is needed for the CSRF hidden field. The messages supply the locale for every
   * BankingApiMessages lookup, so the title, card heading and directory label follow the caller's
   * language.
   */
  def apply(form : play.data.Form[PdfStatementsExportDirForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {

        // helper.input picks up this implicit to wrap the custom input markup below.
        implicit def implicitFieldConstructor: FieldConstructor = getFormFieldConstructor(false)

// The pattern input writes a value attribute only when the field has a value. For a value of
// "exports/2" it emits value="exports/2"; for an empty field the null branch adds nothing. Extra
// attributes come from forms.buildArgs with the same pattern field and the helper's args. The
// script receives getExampleFileName(null) as a URL string. The last breadcrumb has a null link,
// and the cancel button links to the index without submitting the form.
Seq[Any](format.raw("""
    """),format.raw("""

    """),_display_(main(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exportDir.configure"), Messages("pdfstatements.exportdir.lead"), views.Menu.PDFStatements, "statements/export-directory") {_display_(Seq[Any](format.raw("""

        """),_display_(javascript("cm/pdfstatementsexportform.js", "pdfstatementsexportform_js")(
        "samplelinktemplate" -> controllers.routes.PDFStatements.getExampleFileName(null).toString,
        "sampletemplate" -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exampleAppend", ""),
        "incorrectpattern" -> Messages("fetchschedule.exportDir.error.incorrectPattern"),
        "patternerror" -> Messages("fetchschedule.exportDir.error.patternError")
        )),format.raw("""

        """),_display_(breadcrumbs(
            "pdfstatements.header" -> List('link -> controllers.routes.PDFStatements.index()), BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exportDir.configure") -> null
        )),format.raw("""

        """),_display_(helper.form(controllers.routes.PDFStatements.setExportDir()) {_display_(Seq[Any](format.raw("""
            """),_display_(helper.CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""

            """),_display_(globalErrors(form.globalErrors())),format.raw("""

            """),_display_(forms.free() {_display_(Seq[Any](format.raw("""
                """),format.raw("""<div class="card">
                    <div class="card-header bg-info text-white">
                        <h4 class="card-title">"""),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.exportDir.configure")),format.raw("""</h4>
                    </div>
                    <div class="card-body">
                        <p>"""),_display_(Html(Messages("pdfstatements.exportdir.instruction"))),format.raw("""</p>
                        """),_display_(helper.input(javaFieldtoScalaField(form("pattern")), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.directory")) { (id, name, value, args) =>_display_(Seq[Any](format.raw("""
                            """),format.raw("""<input type="text" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(if(value.isDefined) {_display_(Seq[Any](format.raw("""
                                """),format.raw("""value=""""),_display_(value.get),format.raw("""" """)))} else {null}),format.raw(""" """),_display_(forms.buildArgs(javaFieldtoScalaField(form("pattern")), args)),format.raw(""">
                            <p class="form-text" id="pattern-example"></p>
                            <span class="form-text">"""),_display_(Html(Messages("pdfstatements.exportdir.explanation"))),format.raw("""</span>
                        """)))}),format.raw("""
                    """),format.raw("""</div>
                    <div class="card-footer">
                        """),_display_(submitbutton("set_exportdir_submit", Messages("general.submit"))),format.raw("""
                        """),format.raw("""<a href=""""),_display_(controllers.routes.PDFStatements.index()),format.raw("""" class="btn btn-secondary" role="button">"""),_display_(Messages("general.abort")),format.raw("""</a>
                    </div>
                </div>
            """)))}),format.raw("""
        """)))}),format.raw("""
    """)))}),format.raw("""
"""))
      }
    }
  }

  // Takes the arguments in the Template3 order and passes them to the curried apply unchanged.
  def render(form:play.data.Form[PdfStatementsExportDirForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  // Returns apply as a curried function, form first and then request and messages, for callers
  // that pass the template around as a value.
  def f:((play.data.Form[PdfStatementsExportDirForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  // Returns this singleton object itself.
  def ref: this.type = this

}
