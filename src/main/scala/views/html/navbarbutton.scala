/*
 * Renders a button-group view as HTML from a label, an icon class and a list of Symbol-keyed
 * options. Every option lookup goes through argsMap, which turns the pairs into a map, and getArg,
 * which treats a missing or null entry as absent. Small helpers (buildArg, modalArg, dataArgs,
 * tooltipArg, iconItems) each turn one option into an attribute or inner markup, or into nothing
 * when the option is absent. The main body builds the button content once, then wraps it in a
 * button or a link, optionally after a prefix block and before a dropdown list. Each dropdown list
 * is built from arrays of per-item option sequences that use the same helpers.
 */
package views.html

import play.api.i18n.Messages
import play.core.j.PlayMagicForJava._
import play.twirl.api.Html
import play.twirl.api.HtmlFormat
import play.twirl.api.TwirlFeatureImports._
import views.Utils

/*
Valid values for `args` are:
   * icon 
   * decoration
   * id
   * link
   * modal
   * linkInNewTab
   * dropdownItems
   * divider
*/
object navbarbutton extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template4[String,String,Array[(Symbol, Any)],Messages,play.twirl.api.HtmlFormat.Appendable] {

  /*
Valid values for `args` are:
   * icon 
   * decoration
   * id
   * link
   * modal
   * linkInNewTab
   * dropdownItems
   * divider
*/
  def apply/*7.2*/(label: String, icon: String, args: (Symbol, Any)*)(implicit messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Twirl's _display_ joins the Seq of fragments built below into a single
    // HtmlFormat.Appendable, which is the return value of apply.
    _display_ {
      {

/**
 * Produces one i element per class string, placed inside the icon span or icon element. For
 * example, Array("a b", "c") gives <i class="a b"></i><i class="c"></i>.
 */
def /*103.2*/iconItems/*103.11*/( inArgsMap : java.util.Map[Symbol, Any] ) = {{
    // Without an iconItems entry the method returns empty Html, so callers can always embed the
    // result.
    if (inArgsMap.keySet.contains(Symbol("iconItems")))
        // The value must be an Array[String]; any other type fails this cast at render time. The
        // class strings are concatenated into the markup as given, without escaping.
        Html(inArgsMap(Symbol("iconItems")).asInstanceOf[Array[String]].map( (i) =>
            """<i class="""" + i + """"></i>"""
        ).mkString)
    else
        // This empty Html keeps the call usable inside the icon markup even when no extra icons
        // are given.
        Html("")
}};def /*41.2*/argsMap/*41.9*/( args : (Symbol, Any)* ) = {{ args.map { a => a._1 -> a._2}.toMap }};def /*113.2*/buttonClass/*113.13*/( args: (Symbol, Any)*) = {{ getArg(argsMap( args : _* ), Symbol("class"), "btn-secondary") }};def /*117.2*/prefixButtonClass/*117.18*/( args: (Symbol, Any)*) = {{ getArg(argsMap( args : _* ), Symbol("prefixClass"), "btn-secondary") }};def /*88.2*/getArg/*88.8*/( inArgsMap : java.util.Map[Symbol, Any] , key : Symbol, defaultValue : Any = null) = {{  
    // getArg treats a missing key and a key mapped to null the same way and returns defaultValue,
    // which is null unless given. Callers therefore compare the result with null to mean "option
    // not supplied". For example, buttonClass asks for 'class with default "btn-secondary"; with
    // no 'class entry the button gets class "btn btn-secondary".
    if (inArgsMap.containsKey(key) && inArgsMap(key) != null)
        inArgsMap(key)
    else
        defaultValue
}};def /*99.2*/buildArg/*99.10*/( inArgsMap : java.util.Map[Symbol, Any], tagName : String, key : Symbol, defaultValue : Any = null) = {{ 
	// buildArg looks the value up once through defining, so the same value feeds both the null
	// test and the output.
	defining(getArg(inArgsMap, key, defaultValue)) { attVal =>
		// A null result produces empty Html, so the attribute is left out rather than rendered as
		// an empty attribute.
		if (attVal != null)
			// The attribute name is escaped with HtmlFormat.escape and the value passes through
			// Utils.escapeNullsafe. For example, buildArg(m, "href", Symbol("link")) with link
			// "/home" yields href="/home".
			Html(HtmlFormat.escape(tagName).toString + "=\"" + Utils.escapeNullsafe(attVal).toString + "\"")
		else
			Html("")
	}
}};def /*125.2*/modalArg/*125.10*/( inArgsMap : java.util.Map[Symbol, Any]) = {{
    // modalArg returns a plain String rather than Html, so the surrounding _display_ treats it as
    // text. For example, modal "confirmDialog" gives data-bs-toggle=modal
    // data-bs-target=#confirmDialog, with unquoted attribute values.
    defining(getArg(inArgsMap, Symbol("modal"))) { arg =>
        // The modal value is appended directly after "#", so it must be the id of the target
        // element without a leading "#".
        if (arg != null) "data-bs-toggle=modal data-bs-target=#" + arg
        else ""
    }
}};def /*58.2*/dropdownOptions/*58.17*/( args: (Symbol, Any)*) = {{
    // dropdownOptions rebuilds argsMap on each call. The body calls it several times per render,
    // and each null test decides whether dropdown classes, toggle attributes and the list are
    // emitted.
    if (argsMap(args : _*).keySet.contains(Symbol("dropdownItems")))
        // Each element of the array is one item's own option pairs. Those pairs are later turned
        // into a map and read with the same keys as the button, plus hidden, divider, image and
        // _label. A value of another type fails this cast.
        argsMap(args : _*)(Symbol("dropdownItems")).asInstanceOf[Array[Seq[(Symbol, Any)]]]
    else
        // Null, not an empty array, signals "no dropdown". An empty array would still render the
        // dropdown classes and an empty list.
        null
}};def /*66.2*/prefixDropdownOptions/*66.23*/( args: (Symbol, Any)*) = {{
    // prefixDropdownOptions mirrors dropdownOptions, but reads the key spelled
    // 'prefixdropdownItems'. It drives the optional menu attached to the prefix block.
    if (argsMap(args : _*).keySet.contains(Symbol("prefixdropdownItems")))
        // The same per-item format as the main dropdown applies, so prefix items support the same
        // options.
        argsMap(args : _*)(Symbol("prefixdropdownItems")).asInstanceOf[Array[Seq[(Symbol, Any)]]]
    else
        // Null here means the prefix block renders as a plain full-width element (w-100) instead
        // of a dropdown toggle.
        null
}};def /*131.2*/dataArgs/*131.10*/( inArgsMap : java.util.Map[Symbol, Any]) = {{
    // dataArgs expands a 'data entry of (name, value) pairs into data- attributes. For example,
    // Seq("row" -> 3, "col" -> "x") gives  data-row="3"  data-col="x", with each piece starting
    // with a space and the pieces joined by another space.
    if (inArgsMap.keySet.contains(Symbol("data")))
        // Null pairs in the sequence are skipped before mapping, so a partly built list still
        // renders the remaining attributes.
        Html(inArgsMap(Symbol("data")).asInstanceOf[Seq[(String, Any)]].withFilter( _ != null).map{
				// Keys are escaped with HtmlFormat.escape and values go through
				// Utils.escapeNullsafe before they are quoted.
				case (key, value) => " data-" + HtmlFormat.escape(key) + "=\"" + Utils.escapeNullsafe(value) + "\""
			}.mkString(" "))
    else
        // Without a 'data entry the result is empty Html, so no stray attributes are emitted.
        Html("")
}};def /*137.2*/tooltipArg/*137.12*/( inArgsMap : java.util.Map[Symbol, Any]) = {{
    // The tooltip value is a message key translated through Messages, and the text is escaped.
    // The placement is always bottom.
    if (inArgsMap.keySet.contains(Symbol("tooltip")))
        // Callers in the body wrap the element in a span carrying these attributes only after
        // getArg finds a non-null 'tooltip. The span's closing tag is emitted under the same test.
        Html("data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"" + HtmlFormat.escape(Messages(inArgsMap(Symbol("tooltip")).toString)).toString + "\"")
    else
        // Empty Html lets the call sit inside an opening tag without adding text.
        Html("")
}}
      // The body emits an outer btn-group div; the div gets class "dropdown" and id
      // "<id>-dropDown-menu" only when dropdownItems is present. A non-null 'prefix adds a leading
      // block whose text is the translated prefix, with its own menu when prefix items exist. The
      // content (icon, iconItems, translated label, and the decoration after a non-breaking space)
      // is built once with defining. It goes into a button when 'link is absent, or into an anchor
      // otherwise. linkInNewTab is parsed with toBoolean: "true" adds target="_blank", "false"
      // leaves it out, and any other string throws. Dropdown items whose 'hidden is true are
      // skipped, and items whose 'divider is true render as hr. dropdownRight true adds
      // dropdown-menu-end.
      Seq[Any](format.raw/*8.1*/("""
    """),format.raw/*42.4*/("""

    """),format.raw/*59.4*/("""

    """),format.raw/*67.4*/("""

    """),format.raw/*89.4*/("""

    """),format.raw/*100.4*/("""

    """),format.raw/*114.4*/("""

    """),format.raw/*118.4*/("""

    """),format.raw/*126.4*/("""

    """),format.raw/*132.4*/("""

    """),format.raw/*138.4*/("""

    """),format.raw("""


    """),format.raw/*141.2*/("""<div class="btn-group bl-action-menu-button """),_display_(if (dropdownOptions(args : _*) != null )/*141.72*/ {_display_(Seq[Any](format.raw/*141.74*/("""dropdown""")))}),format.raw/*141.83*/("""" """),_display_(if (dropdownOptions(args : _*) != null )/*141.134*/ {_display_(Seq[Any](format.raw/*141.136*/("""
            """),format.raw/*142.13*/("""id=""""),_display_(getArg(argsMap(args : _*), Symbol("id"))),format.raw/*142.71*/("""-dropDown-menu"""")))}),format.raw/*142.87*/(""">
        """),_display_(if (getArg(argsMap(args : _*), Symbol("prefix")) != null)/*143.76*/ {_display_(Seq[Any](format.raw/*143.78*/("""
            """),format.raw/*144.13*/("""<div class="btn """),_display_(prefixButtonClass(args : _*)),format.raw/*144.72*/(""" """),_display_(if (prefixDropdownOptions(args : _*) != null )/*144.133*/ {_display_(Seq[Any](format.raw/*144.135*/("""dropdown-toggle h-100""")))}/*144.157*/else/*144.161*/{_display_(Seq[Any](format.raw/*144.162*/("""w-100""")))}),format.raw/*144.167*/(""""  """),_display_(if (prefixDropdownOptions(args : _*) != null )/*144.228*/ {_display_(Seq[Any](format.raw/*144.230*/("""
                """),format.raw/*145.17*/("""data-bs-toggle="dropdown" """)))}),format.raw/*145.44*/("""  """),_display_(buildArg(argsMap(args : _*), "id", Symbol("prefixId"))),format.raw/*145.82*/(""">
            """),_display_(Messages(getArg(argsMap(args : _*), Symbol("prefix")).toString())),format.raw/*146.92*/("""</div>

            """),_display_(if (prefixDropdownOptions(args : _*) != null )/*147.72*/ {_display_(Seq[Any](format.raw/*147.74*/("""
                """),format.raw/*148.17*/("""<ul class="dropdown-menu bl-combo-dropdown """),_display_(if (getArg(argsMap(args : _*), Symbol("dropdownRight"), false) == true )/*148.124*/ {_display_(Seq[Any](format.raw/*148.126*/("""dropdown-menu-end""")))}),format.raw/*148.144*/("""" id=""""),_display_(getArg(argsMap(args : _*), Symbol("prefixId"))),format.raw/*148.210*/("""_list">
                """),_display_(prefixDropdownOptions(args : _*).map/*149.43*/{dropdownArgs =>_display_(Seq[Any](format.raw/*149.59*/("""
                    """),_display_(defining( dropdownArgs.map { a => a._1 -> a._2}.toMap) { itemArgs =>_display_(Seq[Any](format.raw/*150.99*/("""
                        """),_display_(if(getArg(itemArgs, Symbol("hidden"), false) != true)/*151.91*/ {_display_(Seq[Any](format.raw/*151.93*/("""
                            """),_display_(if(getArg(itemArgs, Symbol("divider"), false) == true)/*152.96*/ {_display_(Seq[Any](format.raw/*152.98*/("""
                                """),format.raw/*153.33*/("""<li><hr class="dropdown-divider"></li>
                            """)))}/*154.32*/else/*154.37*/{_display_(Seq[Any](format.raw/*154.38*/("""
                                """),format.raw/*155.33*/("""<li """),_display_(buildArg(itemArgs, "id", Symbol("id"))),format.raw/*155.90*/(""">
                                    """),_display_(if (getArg(itemArgs, Symbol("tooltip")) != null)/*156.98*/ {_display_(Seq[Any](format.raw/*156.100*/("""
                                        """),format.raw/*157.41*/("""<span class="d-block" """),_display_(tooltipArg(itemArgs)),format.raw/*157.97*/(""">""")))}),format.raw/*157.99*/("""
                                    """),format.raw/*158.37*/("""<a class="dropdown-item """),_display_(getArg(itemArgs, Symbol("class"))),format.raw/*158.107*/("""" """),_display_(buildArg(itemArgs, "href", Symbol("link"))),format.raw/*159.101*/(""" """),_display_(modalArg(itemArgs)),format.raw/*160.76*/("""
                                        """),_display_(dataArgs(itemArgs)),format.raw/*161.77*/(""" """),_display_(buildArg(itemArgs, "id", Symbol("linkId"))),format.raw/*162.88*/(""" """),format.raw/*163.45*/("""role="button">
                                        """),_display_(if (getArg(itemArgs, Symbol("icon")) != null)/*164.101*/ {_display_(Seq[Any](format.raw/*164.103*/("""
                                            """),format.raw/*165.45*/("""<span class=""""),_display_(getArg(itemArgs, Symbol("icon"))),format.raw/*165.106*/(""" """),format.raw/*165.107*/("""bl-action-menu-icon">"""),_display_(iconItems(itemArgs)),format.raw/*165.133*/("""</span>
                                        """)))}),format.raw/*166.42*/("""
                                        """),_display_(if (getArg(itemArgs, Symbol("image")) != null)/*167.98*/ {_display_(Seq[Any](format.raw/*167.100*/("""
                                            """),format.raw/*168.45*/("""<img src=""""),_display_(getArg(itemArgs, Symbol("image"))),format.raw/*168.103*/("""" class="bl-action-menu-icon" alt="Icon">
                                            """)))}),format.raw/*169.46*/("""
                                        """),_display_(Messages(getArg(itemArgs, Symbol("_label"), "").toString())),format.raw/*170.112*/("""
                                    """),format.raw/*171.37*/("""</a>
                                    """),_display_(if (getArg(itemArgs, Symbol("tooltip")) != null)/*172.98*/ {_display_(Seq[Any](format.raw/*172.100*/("""</span>""")))}),format.raw/*172.108*/("""
                                """),format.raw/*173.33*/("""</li>
                            """)))}),format.raw/*174.30*/("""
                        """)))}),format.raw/*175.26*/("""
                    """)))}),format.raw/*176.22*/("""
                """)))}),format.raw/*177.18*/("""
                """),format.raw/*178.17*/("""</ul>
            """)))}),format.raw/*179.14*/("""
        """)))}),format.raw/*180.10*/("""
        """),_display_(defining(
                _display_(Seq[Any](format.raw/*181.34*/("""
            """),format.raw/*182.13*/("""<i class=""""),_display_(icon),format.raw/*182.23*/(""" """),format.raw/*182.24*/("""bl-button-icon">"""),_display_(iconItems(argsMap(args : _*))),format.raw/*182.69*/("""</i>
            """),_display_(Messages(label)),format.raw/*183.42*/("""
            """),_display_(if (argsMap(args : _*).contains(Symbol("decoration")) && argsMap(args : _*)(Symbol("decoration")) != null)/*184.146*/ {_display_(Seq[Any](format.raw/*184.148*/("""
                    """),format.raw/*185.21*/("""&nbsp;
                """),_display_(argsMap(args : _*)(Symbol("decoration"))),format.raw/*186.71*/("""
            """)))}),format.raw/*187.14*/("""
        """)))
      )/*188.10*/ { content =>_display_(Seq[Any](format.raw/*188.23*/("""
            """),_display_(if (getArg(argsMap(args : _*), Symbol("link")) == null )/*189.82*/ {_display_(Seq[Any](format.raw/*189.84*/("""
                """),_display_(if (getArg(argsMap(args : _*), Symbol("tooltip")) != null)/*190.82*/ {_display_(Seq[Any](format.raw/*190.84*/("""
                    """),format.raw/*191.21*/("""<span class="w-100 d-block" """),_display_(tooltipArg(argsMap(args : _*))),format.raw/*191.94*/(""">""")))}),format.raw/*191.96*/("""
                """),format.raw/*192.17*/("""<button class="btn """),_display_(buttonClass(args : _*)),format.raw/*192.59*/(""" """),_display_(if (dropdownOptions(args : _*) != null )/*192.120*/ {_display_(Seq[Any](format.raw/*192.122*/("""dropdown-toggle h-100""")))}/*192.144*/else/*192.148*/{_display_(Seq[Any](format.raw/*192.149*/("""w-100""")))}),format.raw/*192.154*/(""""
                    """),_display_(buildArg(argsMap(args : _*), "id", Symbol("id"))),format.raw/*193.83*/(""" """),_display_(modalArg(argsMap(args : _*))),format.raw/*193.126*/(""" """),_display_(dataArgs(argsMap(args : _*))),format.raw/*193.169*/(""" """),_display_(if (dropdownOptions(args : _*) != null )/*193.220*/ {_display_(Seq[Any](format.raw/*193.222*/("""
                    """),format.raw/*194.21*/("""data-bs-toggle="dropdown" """)))}),format.raw/*194.48*/(""">
                """),_display_(content),format.raw/*195.18*/("""
                """),format.raw/*196.17*/("""</button>
                """),_display_(if (getArg(argsMap(args : _*), Symbol("tooltip")) != null)/*197.82*/ {_display_(Seq[Any](format.raw/*197.84*/("""</span>""")))}),format.raw/*197.92*/("""
            """)))}/*198.15*/else/*198.20*/{_display_(Seq[Any](format.raw/*198.21*/("""
                """),_display_(defining(if ( argsMap(args : _*).keySet.contains(Symbol("linkInNewTab"))) 
                      argsMap(args : _*)(Symbol("linkInNewTab")).toString().toBoolean 
                     else false)/*199.142*/ { newTabArg =>_display_(Seq[Any](format.raw/*199.157*/("""
                    """),_display_(if (getArg(argsMap(args : _*), Symbol("tooltip")) != null)/*200.82*/ {_display_(Seq[Any](format.raw/*200.84*/("""
                        """),format.raw/*201.25*/("""<span class="w-100 d-block" """),_display_(tooltipArg(argsMap(args : _*))),format.raw/*201.98*/(""">""")))}),format.raw/*201.100*/("""
                    """),format.raw/*202.21*/("""<a """),_display_(buildArg(argsMap(args : _*), "href", Symbol("link"))),format.raw/*202.89*/(""" """),_display_(buildArg(argsMap(args : _*), "id", Symbol("id"))),format.raw/*202.151*/(""" """),format.raw/*202.152*/("""class="w-100 btn """),_display_(buttonClass(args : _*)),format.raw/*202.174*/(""""
                    role="button" """),_display_(dataArgs(argsMap(args : _*))),format.raw/*203.57*/(""" """),_display_(if(newTabArg)/*203.84*/{_display_(Seq[Any](format.raw/*203.85*/("""
                        """),format.raw/*204.25*/("""target="_blank"""")))}),format.raw/*205.44*/(""">
                    """),_display_(content),format.raw/*206.22*/("""
                    """),format.raw/*207.21*/("""</a>
                    """),_display_(if (getArg(argsMap(args : _*), Symbol("tooltip")) != null)/*208.86*/ {_display_(Seq[Any](format.raw/*208.88*/("""</span>""")))}),format.raw/*208.96*/("""
                """)))}),format.raw/*209.18*/("""
                """),_display_(if (dropdownOptions(args : _*) != null )/*210.78*/ {_display_(Seq[Any](format.raw/*210.80*/("""
                    """),format.raw/*211.21*/("""<button type="button" class="btn """),_display_(buttonClass(args : _*)),format.raw/*211.55*/(""" """),format.raw/*211.56*/("""dropdown-toggle" data-bs-toggle="dropdown"
                    aria-haspopup="true" aria-expanded="false" id=""""),_display_(getArg(argsMap(args : _*), Symbol("id"), "")),format.raw/*212.94*/("""-dropdown"></button>
                """)))}),format.raw/*213.18*/("""
            """)))}),format.raw/*214.14*/("""
        """)))}),format.raw/*215.10*/("""
        """),_display_(if (dropdownOptions(args : _*) != null )/*216.66*/ {_display_(Seq[Any](format.raw/*216.68*/("""
            """),format.raw/*217.13*/("""<ul class="dropdown-menu bl-combo-dropdown """),_display_(if (getArg(argsMap(args : _*), Symbol("dropdownRight"), false) == true )/*217.120*/ {_display_(Seq[Any](format.raw/*217.122*/("""dropdown-menu-end""")))}),format.raw/*217.140*/("""" id=""""),_display_(getArg(argsMap(args : _*), Symbol("id"))),format.raw/*217.198*/("""_list">
            """),_display_(dropdownOptions(args : _*).map/*218.41*/{dropdownArgs =>_display_(Seq[Any](format.raw/*218.57*/("""
                """),_display_(defining( dropdownArgs.map { a => a._1 -> a._2}.toMap) { itemArgs =>_display_(Seq[Any](format.raw/*219.91*/("""
                    """),_display_(if(getArg(itemArgs, Symbol("hidden"), false) != true)/*220.84*/ {_display_(Seq[Any](format.raw/*220.86*/("""
                        """),_display_(if(getArg(itemArgs, Symbol("divider"), false) == true)/*221.90*/ {_display_(Seq[Any](format.raw/*221.92*/("""
                            """),format.raw/*222.29*/("""<li><hr class="dropdown-divider"></li>
                        """)))}/*223.26*/else/*223.31*/{_display_(Seq[Any](format.raw/*223.32*/("""
                            """),format.raw/*224.29*/("""<li """),_display_(buildArg(itemArgs, "id", Symbol("id"))),format.raw/*224.86*/(""">
                                """),_display_(if (getArg(itemArgs, Symbol("tooltip")) != null)/*225.94*/ {_display_(Seq[Any](format.raw/*225.96*/("""
                                    """),format.raw/*226.37*/("""<span class="d-block" """),_display_(tooltipArg(itemArgs)),format.raw/*226.93*/(""">""")))}),format.raw/*226.95*/("""
                                """),format.raw/*227.33*/("""<a class="dropdown-item """),_display_(getArg(itemArgs, Symbol("class"))),format.raw/*227.103*/("""" """),_display_(buildArg(itemArgs, "href", Symbol("link"))),format.raw/*228.97*/(""" """),_display_(modalArg(itemArgs)),format.raw/*229.72*/("""
                                    """),_display_(dataArgs(itemArgs)),format.raw/*230.73*/(""" """),_display_(buildArg(itemArgs, "id", Symbol("linkId"))),format.raw/*231.84*/(""" """),format.raw/*232.41*/("""role="button">
                                    """),_display_(if (getArg(itemArgs, Symbol("icon")) != null)/*233.97*/ {_display_(Seq[Any](format.raw/*233.99*/("""
                                        """),format.raw/*234.41*/("""<span class=""""),_display_(getArg(itemArgs, Symbol("icon"))),format.raw/*234.102*/(""" """),format.raw/*234.103*/("""bl-action-menu-icon">"""),_display_(iconItems(itemArgs)),format.raw/*234.129*/("""</span>
                                    """)))}),format.raw/*235.38*/("""
                                    """),_display_(if (getArg(itemArgs, Symbol("image")) != null)/*236.94*/ {_display_(Seq[Any](format.raw/*236.96*/("""
                                        """),format.raw/*237.41*/("""<img src=""""),_display_(getArg(itemArgs, Symbol("image"))),format.raw/*237.99*/("""" class="bl-action-menu-icon" alt="Icon">
                                        """)))}),format.raw/*238.42*/("""
                                    """),_display_(Messages(getArg(itemArgs, Symbol("_label"), "").toString())),format.raw/*239.108*/("""
                                """),format.raw/*240.33*/("""</a>
                                """),_display_(if (getArg(itemArgs, Symbol("tooltip")) != null)/*241.94*/ {_display_(Seq[Any](format.raw/*241.96*/("""</span>""")))}),format.raw/*241.104*/("""
                            """),format.raw/*242.29*/("""</li>
                        """)))}),format.raw/*243.26*/("""
                    """)))}),format.raw/*244.22*/("""
                """)))}),format.raw/*245.18*/("""
            """)))}),format.raw("""
            """),format.raw/*246.13*/("""</ul>
        """)))}),format.raw/*247.10*/("""
    """),format.raw/*248.5*/("""</div>
"""))
      }
    }
  }

  // render is the Template4 entry point. It takes the options as an Array and spreads them into
  // apply's varargs, passing messages explicitly instead of implicitly.
  def render(label:String,icon:String,args:Array[(Symbol, Any)],messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(label,icon,args: _*)(messages)

  // f exposes the same call as a curried function, so callers can supply label, icon and options
  // first and the Messages later.
  def f:((String,String,Array[(Symbol, Any)]) => (Messages) => play.twirl.api.HtmlFormat.Appendable) = (label,icon,args) => (messages) => apply(label,icon,args: _*)(messages)

  // ref returns this template object itself, typed as its singleton type.
  def ref: this.type = this

}
