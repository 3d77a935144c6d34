package views.html.forms

import views.html.helper.FieldConstructor
import views.html.helper.input
import play.twirl.api._

object file extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template4[play.api.data.Field, Array[(Symbol,Any)], FieldConstructor, play.i18n.Messages, play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Generates an input file tag.
   *
   * Example:
   * {{{
   * @file(field = userForm("picture"))
   * }}}
   *
   * @param field The field.
   * @param args The set of HTML attributes and special arguments passed to the input helper.
   * @param fieldConstructor The field constructor.
   * @param messages The messages for the label.
   * @return The input tag.
   */
  def apply(field: play.api.data.Field, args: (Symbol,Any)*)(implicit fieldConstructor: FieldConstructor, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = {

    // The value supplied by the input helper is never written, so this file input is always
    // rendered without a preset value.
    _display_(Seq[Any](_display_(input(field, args: _*) { (id, name, value, htmlArgs) =>
      // The is-invalid class is added only when the field has errors. The other attributes come
      // from buildArgs.
      _display_(Seq[Any](format.raw("""
    """),format.raw("""<input class="input-group form-control """),_display_(if(field.hasErrors) {_display_(Seq[Any](format.raw("""is-invalid""")))} else {null}),format.raw("""" type="file" id=""""),_display_(id),format.raw("""" name=""""),_display_(name),format.raw("""" """),_display_(buildArgs(field, htmlArgs)),format.raw(""">
""")))
    })))
  }

  /**
   * The Array of arguments is turned into a sequence so it can be passed to apply as varargs, with
   * the implicits given explicitly.
   */
  def render(field: play.api.data.Field, args: Array[(Symbol,Any)], fieldConstructor: FieldConstructor, messages: play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(field, args.toIndexedSeq: _*)(fieldConstructor, messages)

  def f: (play.api.data.Field, Array[(Symbol,Any)]) => (FieldConstructor, play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable = (field, args) => (fieldConstructor, messages) => apply(field, args.toIndexedSeq: _*)(fieldConstructor, messages)

  def ref: this.type = this
}
