/*
 * Renders a Bootstrap-style navigation bar from symbol-keyed arguments, a content block for the
 * nav list and an optional right-side block. The 'id argument prefixes both element ids, 'class
 * adds extra classes to the nav element, and '_label with '_labelAction builds the brand title.
 * The colour class comes from the branding lookup keyed by the inner id. render and f adapt the
 * array form of the arguments to apply.
 */
package views.html

import controllers.branding.Branding
import play.twirl.api.Html
import play.twirl.api.TwirlFeatureImports._

object navbar extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable, play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[Array[(Symbol, Any)], Html, Html, play.twirl.api.HtmlFormat.Appendable] {
    def apply(args: (Symbol, Any)*)(content: Html)(leftContent: Html = null): play.twirl.api.HtmlFormat.Appendable = {

        // Rebuilt on every use because it is a def; with duplicate keys, toMap keeps the last
        // pair.
        def argsMap = args.map(a => a._1 -> a._2).toMap

        def outerNavbarId = {
            // With 'id -> "main" this gives "main-navbar-container"; without 'id it gives
            // "navbar-container".
            if (argsMap.keySet.contains('id)) argsMap('id).toString + "-navbar-container" else s"navbar-container"
        }

        def innerNavbarId = {
            // The toggler's data-bs-target and the collapse div both use this id, so they always
            // match; for example "main-navbar".
            if (argsMap.keySet.contains('id)) argsMap('id).toString + "-navbar" else s"navbar"
        }

        def navbarClass = {
            // Without 'class, the if has no else branch, so the result is Unit rather than a
            // string.
            if (argsMap.keySet.contains('class)) argsMap('class)
        }

        // The branding colour class is chosen per inner id, so different 'id values can yield
        // different colours.
        def navbarColorClass = Branding.getBranding.getNavbarColorClass(innerNavbarId)

        def title = {
            // Null renders nothing. Only with '_labelAction is the label wrapped in a brand link,
            // and the label is rendered the same way as without one.
            defining(if (argsMap.keySet.contains('_label)) argsMap('_label) else null) { label: Any =>
                if (label != null) {
                    defining(if (argsMap.keySet.contains('_labelAction)) argsMap('_labelAction) else null) { labelAction: Any =>
                        if (labelAction != null) {
                            // Only the href goes through escapeNullsafe; the label is displayed
                            // like any other template value.
                            Html(s"""<a class="navbar-brand" href="${views.Utils.escapeNullsafe(labelAction).toString}">${_display_(label).toString}</a>""")
                        } else label
                    }
                } else null
            }
        }
    
        // A null leftContent skips the whole navbar-right wrapper, not just its contents.
        _display_(Seq[Any](format.raw("""
    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""

    """), format.raw("""<nav class="navbar navbar-expand-lg """), _display_(navbarColorClass), format.raw(""" """), format.raw("""mb-3 """), _display_(navbarClass), format.raw("""" id=""""), _display_(outerNavbarId), format.raw("""">
        <div class="container-fluid">
            <button type="button" class="navbar-toggler" data-bs-toggle="collapse" data-bs-target="#"""), _display_(innerNavbarId), format.raw(""""
            aria-controls="navbarSupportedContent" aria-expanded="false" aria-label="Toggle navigation">
                <span class="navbar-toggler-icon"></span>
            </button>
            """), _display_(title), format.raw("""
            """), format.raw("""<div class="collapse navbar-collapse" id=""""), _display_(innerNavbarId), format.raw("""">
                <ul class="navbar-nav me-auto mb-2 mb-lg-0">
                """), _display_(content), format.raw("""
                """), format.raw("""</ul>
                """), _display_(if (leftContent != null) {_display_(Seq[Any](format.raw("""
                    """), format.raw("""<div class="navbar-right">
                    """), _display_(leftContent), format.raw("""
                    """), format.raw("""</div>
                """)))} else {null}), format.raw("""
            """), format.raw("""</div>
        </div>
    </nav>
""")))
    }

    /**
     * The array is turned into an indexed sequence so it can be passed as varargs to apply.
     */
    def render(args: Array[(Symbol, Any)],content:Html,leftContent:Html): play.twirl.api.HtmlFormat.Appendable = apply(args.toIndexedSeq: _*)(content)(leftContent)

    /**
     * Curried form of render, taking one argument list per step.
     */
    def f:((Array[(Symbol, Any)]) => (Html) => (Html) => play.twirl.api.HtmlFormat.Appendable) = (args) => (content) => (leftContent) => apply(args.toIndexedSeq: _*)(content)(leftContent)

    def ref: this.type = this

}
