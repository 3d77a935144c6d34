package views.html.forms

import play.api.data.Field
import play.api.i18n._
import views.html.helper

object area extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[Field,Array[(Symbol, Any)],helper.FieldConstructor,MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * Renders a text area wrapped by the field constructor. Attributes such as 'rows pass through
   * buildArgs; keys starting with an underscore are read by the field constructor only.
   */
  def apply(field: Field, args: (Symbol,Any)*)(implicit fieldConstructor: helper.FieldConstructor, messagesProvider: MessagesProvider):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {

      Seq[Any](format.raw("""    """), _display_(helper.input(field, args: _*) { (id, name, value, args) =>

        // The value goes through _display_ and is escaped, so markup typed into the area is shown
        // as text when the page is rendered again. An absent value leaves the area empty.
        _display_(Seq[Any](format.raw("""
        """), format.raw("""<textarea id=""""), _display_(id), format.raw("""" name=""""), _display_(name), format.raw("""" """), _display_(buildArgs(field, args)), format.raw(""">"""), _display_(value.getOrElse("")), format.raw("""</textarea>
    """)))
      }))
    }
  }

  /**
   * The Array becomes an IndexedSeq so it can be spread as apply's varargs.
   */
  def render(field:Field,args:Array[(Symbol, Any)],fieldConstructor:helper.FieldConstructor,messagesProvider:MessagesProvider): play.twirl.api.HtmlFormat.Appendable = apply(field,args.toIndexedSeq: _*)(fieldConstructor,messagesProvider)

  /**
   * Curried render: field and args first, then the field constructor and messages provider.
   */
  def f:((Field,Array[(Symbol, Any)]) => (helper.FieldConstructor,MessagesProvider) => play.twirl.api.HtmlFormat.Appendable) = (field,args) => (fieldConstructor,messagesProvider) => apply(field,args.toIndexedSeq: _*)(fieldConstructor,messagesProvider)

  def ref: this.type = this

}
