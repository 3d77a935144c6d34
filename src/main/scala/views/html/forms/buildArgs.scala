/*
 * Turns a Play form Field and a map of caller attributes into the HTML attribute text for an input
 * element. apply merges the caller's attributes with a required flag taken from the field's
 * constraints and a combined class value, then renders the result with toHtmlArgs; render and f
 * only forward to apply.
 */
package views.html.forms

import play.twirl.api._
import play.api.templates.PlayMagic._
import play.core.j.PlayMagicForJava._
import play.api.data.Field
import play.api.i18n.MessagesProvider

object buildArgs extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with Template3[Field,Map[Symbol, Any],MessagesProvider,play.twirl.api.HtmlFormat.Appendable] {

	def apply(field: Field, args: Map[Symbol, Any])(implicit messagesProvider: MessagesProvider): play.twirl.api.HtmlFormat.Appendable = {
		_display_ {
			def fieldRequired: Seq[(Symbol, Any)] = {
				// Only a constraint named exactly "constraint.required" adds the required
				// attribute.
				if(field.constraints.exists(_._1 == "constraint.required")) Seq('required -> true) else Nil
			}

			def formControlClass: String = {
				// Only the presence of the key counts, whatever its value.
				if(args.exists(_._1 == 'noformcontrol)) "" else "form-control"
			}

			def htmlClass: Seq[(Symbol, Any)] = {
				// For example, class "wide" on a field with errors gives "wide form-control
				// is-invalid", while no class and no errors gives " form-control " with padding
				// spaces.
				Seq('class -> Seq(
					if(args.containsKey('class)) args('class) else "",
					formControlClass,
					if(field.hasErrors) "is-invalid" else ""
				).mkString(" "))
			}

			// The filtered args stay a Map, so the appended 'required and 'class pairs replace any
			// entries with the same key from args.
			Seq[Any](format.raw("    "), format.raw("\n\n    "), format.raw("\n\n    "), format.raw("\n\n    "),
				// readonly and disabled are only passed on when they are set to true
				_display_(toHtmlArgs(args.filter(f => { (f._1 != 'readonly && f._1 != 'disabled) || (f._2 == true) }) ++ fieldRequired ++ htmlClass)))
		}
	}

	def render(field: Field, args: Map[Symbol, Any], messagesProvider: MessagesProvider): play.twirl.api.HtmlFormat.Appendable =
		apply(field, args)(messagesProvider)

	def f: (Field, Map[Symbol, Any]) => MessagesProvider => play.twirl.api.HtmlFormat.Appendable = {
		(field: Field, args: Map[Symbol, Any]) => (messagesProvider: MessagesProvider) =>
			apply(field, args)(messagesProvider)
	}

	def ref: this.type = this
}
