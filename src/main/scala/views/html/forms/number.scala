/*
 * Builds the HTML for a numeric form field as a Play Twirl template. helper.input supplies id,
 * name and value to a closure, and the closure writes the input tag with extra attributes taken
 * from buildArgs. render and f turn an array of attribute pairs into the varargs call to apply.
 */
package views.html.forms

import play.api.data.Field
import play.api.i18n._
import views.html.helper

object number extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Field,Array[(Symbol, Any)],helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  // Renders a number input wrapped by the field constructor
  def apply(field: Field, args: (Symbol,Any)*)(implicit fieldConstructor: helper.FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

      // The closure's own args parameter shadows the outer one, so buildArgs receives what
      // helper.input passes back rather than the caller's varargs.
      Seq[Any](format.raw("""    """), _display_(helper.input(field, args: _*) { (id, name, value, args) =>

        _display_(Seq[Any](format.raw("""
        """), format.raw("""<input type="number" id=""""), _display_(id), format.raw("""" name=""""), _display_(name), format.raw("""" value=""""), _display_(value), format.raw("""" """), _display_(buildArgs(field, args)), format.raw(""">
    """)))
      }))
    }
  }

  /**
   * toIndexedSeq lets the Array be spread as varargs into apply.
   */
  def render(field:Field,args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)(fieldConstructor,messagesProvider)

  /**
   * Curried in the same order as apply, with the implicit pair passed explicitly.
   */
  def f:((Field,Array[(Symbol, Any)]) => (helper.FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (fieldConstructor,messagesProvider) => apply(field,args.toIndexedSeq: _*)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
