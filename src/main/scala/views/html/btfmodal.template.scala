/*
 * Renders a Bootstrap modal dialog in which a user enters the parts of a BTF definition: service
 * name, service option, scope, message name, variant, version, format and container type. apply
 * does all the work by handing two content blocks, the body and the footer, to the modal helper.
 * render and f only forward their arguments to apply unchanged, so markup changes belong in apply
 * alone. Every form element id is htmlID plus a fixed suffix such as _serviceName or _submit, so
 * the JavaScript callback a controller wires to the submit button depends on those exact suffixes.
 * Labels and dropdown texts are looked up for the locale from messages.lang().
 */
package views.html

import de.businesslogics.banking.api.BankingApiMessages

import de.businesslogics.ebics.client.{BTFServiceOption, BTFContainerFlag, BTFScope, BTFServiceName, BTFMessageName}

import play.i18n.Messages
import play.mvc.Http
import play.twirl.api.{BaseScalaTemplate, Format}

/**
 * Template object typed as a Template6 over the four view arguments plus the request and the
 * messages. Callers can reach it three ways: through apply with the last two supplied implicitly,
 * through the six-argument render, or through the curried function f. It declares no fields, so
 * each call builds a fresh HTML fragment purely from its arguments and from the enum constants at
 * that moment. The Appendable result type lets the fragment be embedded into a larger page without
 * being escaped a second time.
 */
object btfmodal extends BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[String,String,Boolean,Boolean,Http.Request,Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
 * Modal dialog for entering the parts of a BTF definition.
 *
 * The submit button has no handler here - up to each controller to provide a working JS callback function.
 *
 * @param title The modal title.
 * @param htmlID The ID prefix for the elements of this modal.
 * @param includeResetButton Whether a reset button is shown in the footer.
 * @param isSendDialog Not used by this template.
 */
  def apply/*11.2*/(title: String, htmlID: String, includeResetButton: Boolean, isSendDialog: Boolean)(implicit request: Http.Request, messages: Messages):play.twirl.api.HtmlFormat.Appendable = {
    // _display_ joins the raw fragments and displayed values into one Html result. Raw fragments
    // go in verbatim, while String values such as htmlID + "_pmtType" or a localized label are
    // HTML-escaped. Several id and for attributes are unquoted, as in id=<htmlID>_serviceName, so
    // htmlID must hold no spaces or quotes for them to stay whole. With htmlID "btfDialog", for
    // example, the input is btfDialog_serviceName inside the wrapper btfDialog_serviceName_field.
    // In the footer, cancel closes the modal through data-bs-dismiss, and the reset button appears
    // only when includeResetButton is true; the other branch yields null, which renders as
    // nothing.
    _display_ {
      {

// modal gets the title, htmlID as id and htmlID + "_title" as title id, then two blocks: the form
// body and, after the closing brace, the footer. Each dropdown lists every constant of its enum.
// Item and link ids are select_<field>_item_ or select_<field>_link_ plus the constant name,
// without htmlID. The chosen value sits in a data attribute: data-servicename holds name(), while
// data-messagename holds getName(). Only service name and message are required. The container
// select opens with an empty option, so no flag is preselected. Both warning spans start hidden
// and are reached through their htmlID-based ids.
Seq(format.raw/*11.115*/("""
    """),_display_(/*12.6*/modal(title, 'id -> htmlID, 'titleId -> (htmlID+"_title"))/*12.64*/{_display_(Seq(format.raw/*12.65*/("""
        """),format.raw/*13.9*/("""<input type="hidden" name="pmtType" id="""),_display_(/*13.50*/htmlID + "_pmtType"),format.raw/*13.56*/(""">
        <div class="row">
            <div class="col-sm-4 form-group mandatory" id="""),_display_(/*15.60*/htmlID + "_serviceName_field"),format.raw/*15.66*/(""">
                <label class="control-label" for="""),_display_(/*16.52*/htmlID + "_serviceName"),format.raw/*16.58*/(""">
                """),_display_(/*17.18*/BankingApiMessages/*17.37*/.getString(messages.lang().locale, "Btf.serviceName")),format.raw/*17.93*/("""
                """),format.raw/*18.17*/("""</label>
                <div class="input-group">
                    <input class="form-control" id="""),_display_(/*20.54*/htmlID + "_serviceName"),format.raw/*20.60*/(""" """),format.raw/*20.75*/("""name="serviceName" maxlength="3"
                    required type="text" value="" autocomplete="off">
                    <button type="button" class="btn btn-secondary dropdown-toggle" data-bs-toggle="dropdown">
                    </button>
                    <ul class="dropdown-menu pull-right bl-combo-dropdown" role="menu">
                    """),_display_(/*23.22*/for(serviceName <- BTFServiceName.values()) yield /*23.65*/ {_display_(Seq(format.raw/*23.67*/("""
                        """),format.raw/*24.25*/("""<li id="select_serviceName_item_"""),_display_(/*24.58*/serviceName/*24.69*/.name()),format.raw/*24.75*/("""">
                            <a id="select_serviceName_link_"""),_display_(/*25.61*/serviceName/*25.72*/.name()),format.raw/*25.78*/("""" role="button" class="dropdown-item"
                            data-servicename=""""),_display_(/*26.47*/serviceName/*26.58*/.name()),format.raw/*26.64*/("""">
                            """),_display_(/*27.30*/BTFServiceName/*27.44*/.getDescription(serviceName, messages.lang().locale)),format.raw/*27.99*/("""
                            """),format.raw/*28.29*/("""</a>
                        </li>
                    """)))}),format.raw/*30.22*/("""
                    """),format.raw/*31.21*/("""</ul>
                </div>
            </div>
            <div class="col-sm-4 form-group" id="""),_display_(/*34.50*/htmlID + "_serviceOption_field"),format.raw/*34.56*/(""">
                <label class="control-label" for="""),_display_(/*35.52*/htmlID + "_serviceOption"),format.raw/*35.58*/(""">
                """),_display_(/*36.18*/BankingApiMessages/*36.37*/.getString(messages.lang().locale, "Btf.serviceOption")),format.raw/*36.94*/("""
                """),format.raw/*37.17*/("""</label>
                <div class="input-group">
                    <input class="form-control" id="""),_display_(/*39.54*/htmlID + "_serviceOption"),format.raw/*39.60*/(""" """),format.raw/*39.76*/("""name="serviceOption" maxlength="10"
                    type="text" value="" autocomplete="off">
                    <button type="button" class="btn btn-secondary dropdown-toggle" data-bs-toggle="dropdown">
                    </button>
                    <ul class="dropdown-menu pull-right bl-combo-dropdown" role="menu">
                    """),_display_(/*42.22*/for(serviceOption <- BTFServiceOption.values()) yield /*42.69*/ {_display_(Seq(format.raw/*42.71*/("""
                        """),format.raw/*43.25*/("""<li id="select_serviceOption_item_"""),_display_(/*43.59*/serviceOption/*43.72*/.name()),format.raw/*43.79*/("""">
                            <a id="select_serviceOption_link_"""),_display_(/*44.62*/serviceOption/*44.75*/.name()),format.raw/*44.82*/("""" role="button" class="dropdown-item"
                            data-serviceoption=""""),_display_(/*45.50*/serviceOption/*45.63*/.name()),format.raw/*45.70*/("""">
                            """),_display_(/*46.30*/BTFServiceOption/*46.46*/.getDescription(serviceOption, messages.lang().locale)),format.raw/*46.102*/("""
                            """),format.raw/*47.29*/("""</a>
                        </li>
                    """)))}),format.raw/*49.22*/("""
                    """),format.raw/*50.21*/("""</ul>
                </div>
            </div>
            <div class="col-sm-4 form-group" id="""),_display_(/*53.50*/htmlID + "_scope_field"),format.raw/*53.56*/(""">
                <label class="control-label" for="""),_display_(/*54.52*/htmlID + "_scope"),format.raw/*54.58*/(""">
                """),_display_(/*55.18*/BankingApiMessages/*55.37*/.getString(messages.lang().locale, "Btf.scope")),format.raw/*55.86*/("""
                """),format.raw/*56.17*/("""</label>
                <div class="input-group">
                    <input class="form-control" id="""),_display_(/*58.54*/htmlID + "_scope"),format.raw/*58.60*/(""" """),format.raw/*58.68*/("""name="scope" maxlength="3"
                    type="text" value="" autocomplete="off">
                    <button type="button" class="btn btn-secondary dropdown-toggle" data-bs-toggle="dropdown">
                    </button>
                    <ul class="dropdown-menu pull-right bl-combo-dropdown" role="menu">
                    """),_display_(/*61.22*/for(scope <- BTFScope.values()) yield /*61.53*/ {_display_(Seq(format.raw/*61.55*/("""
                        """),format.raw/*62.25*/("""<li id="select_scope_item_"""),_display_(/*62.52*/scope/*62.57*/.name()),format.raw/*62.63*/("""">
                            <a id="select_scope_link_"""),_display_(/*63.55*/scope/*63.60*/.name()),format.raw/*63.66*/("""" role="button" class="dropdown-item"
                            data-scope=""""),_display_(/*64.42*/scope/*64.47*/.name()),format.raw/*64.53*/("""">
                            """),_display_(/*65.30*/BTFScope/*65.38*/.getDescription(scope, messages.lang().locale)),format.raw/*65.86*/("""
                            """),format.raw/*66.29*/("""</a>
                        </li>
                    """)))}),format.raw/*68.22*/("""
                    """),format.raw/*69.21*/("""</ul>
                </div>
            </div>
        </div>

        <div class="row">
            <div class="col-sm-4 form-group mandatory" id="""),_display_(/*75.60*/htmlID + "_message_field"),format.raw/*75.66*/(""">
                <label class="control-label" for="""),_display_(/*76.52*/htmlID + "_message"),format.raw/*76.58*/(""">
                """),_display_(/*77.18*/BankingApiMessages/*77.37*/.getString(messages.lang().locale, "Btf.message")),format.raw/*77.88*/("""
                """),format.raw/*78.17*/("""</label>
                <div class="input-group">
                    <input class="form-control" id="""),_display_(/*80.54*/htmlID + "_message"),format.raw/*80.60*/(""" """),format.raw/*80.71*/("""name="message" maxlength="10"
                    required type="text" value="" autocomplete="off">
                    <button type="button" class="btn btn-secondary dropdown-toggle" data-bs-toggle="dropdown">
                    </button>
                    <ul class="dropdown-menu pull-right bl-combo-dropdown" role="menu">
                    """),_display_(/*83.22*/for(messageName <- BTFMessageName.values()) yield /*83.65*/ {_display_(Seq(format.raw/*83.67*/("""
                        """),format.raw/*84.25*/("""<li id="select_message_item_"""),_display_(/*84.53*/messageName/*84.64*/.name()),format.raw/*84.70*/("""">
                            <a id="select_message_link_"""),_display_(/*85.56*/messageName/*85.67*/.name()),format.raw/*85.73*/("""" class="dropdown-item" role="button"
                            data-messagename=""""),_display_(/*86.48*/messageName/*86.59*/.getName()),format.raw/*86.69*/("""">
                            """),_display_(/*87.30*/messageName/*87.41*/.getName()),format.raw/*87.51*/("""
                            """),format.raw/*88.29*/("""</a>
                        </li>
                    """)))}),format.raw/*90.22*/("""
                    """),format.raw/*91.21*/("""</ul>
                </div>
            </div>
            <div class="col-sm-2 form-group" id="""),_display_(/*94.50*/htmlID + "_variant_field"),format.raw/*94.56*/(""">
                <label class="control-label" for="""),_display_(/*95.52*/htmlID + "_variant"),format.raw/*95.58*/(""">
                """),_display_(/*96.18*/BankingApiMessages/*96.37*/.getString(messages.lang().locale, "Btf.variant")),format.raw/*96.88*/("""
                """),format.raw/*97.17*/("""</label>
                <input class="form-control" id="""),_display_(/*98.50*/htmlID + "_variant"),format.raw/*98.56*/(""" """),format.raw/*98.66*/("""name="variant" maxlength="3"
                type="text" value="">
            </div>
            <div class="col-sm-2 form-group" id="""),_display_(/*101.50*/htmlID + "_version_field"),format.raw/*101.56*/(""">
                <label class="control-label" for="""),_display_(/*102.52*/htmlID + "_version"),format.raw/*102.58*/(""">
                """),_display_(/*103.18*/BankingApiMessages/*103.37*/.getString(messages.lang().locale, "Btf.version")),format.raw/*103.88*/("""
                """),format.raw/*104.17*/("""</label>
                <input class="form-control" id="""),_display_(/*105.50*/htmlID + "_version"),format.raw/*105.56*/(""" """),format.raw/*105.67*/("""name="version" maxlength="2"
                type="text" value="">
            </div>
            <div class="col-sm-4 form-group" id="""),_display_(/*108.50*/htmlID + "_format_field"),format.raw/*108.56*/(""">
                <label class="control-label" for="""),_display_(/*109.52*/htmlID + "_format"),format.raw/*109.58*/(""">
                """),_display_(/*110.18*/BankingApiMessages/*110.37*/.getString(messages.lang().locale, "GeneralMessages.format")),format.raw/*110.99*/("""
                """),format.raw/*111.17*/("""</label>
                <input class="form-control" id="""),_display_(/*112.50*/htmlID + "_format"),format.raw/*112.56*/(""" """),format.raw/*112.65*/("""name="format" maxlength="4"
                type="text" value="">
            </div>
        </div>

        <div class="row">
            <div class="col-sm-3 form-group" id="""),_display_(/*118.50*/htmlID + "_containerType_field"),format.raw/*118.56*/(""">
                <label class="control-label" for="""),_display_(/*119.52*/htmlID + "_containerType"),format.raw/*119.58*/(""">
                """),_display_(/*120.18*/BankingApiMessages/*120.37*/.getString(messages.lang().locale, "Btf.containerType")),format.raw/*120.95*/("""
                """),format.raw/*121.17*/("""</label>
                <select class="form-select form-control" id="""),_display_(/*122.63*/htmlID + "_containerType"),format.raw/*122.69*/(""" """),format.raw/*122.86*/("""name="containerType">
                    resultList.add(Scala.Tuple("", ""));
                        <option value=""></option>
                """),_display_(/*125.18*/for(tuple <- BTFContainerFlag.values()) yield /*125.57*/ {_display_(Seq(format.raw/*125.59*/("""
                    """),format.raw/*126.21*/("""<option value="""),_display_(/*126.37*/tuple/*126.42*/.name()),format.raw/*126.49*/(""">"""),_display_(/*126.52*/BTFContainerFlag/*126.68*/.getDescription(tuple, messages.lang().locale)),format.raw/*126.116*/("""</option>
                """)))}),format.raw/*127.18*/("""
                """),format.raw/*128.17*/("""</select>
            </div>
        </div>

        <div class="text-danger hidden">
            <span class="help-block" id="""),_display_(/*133.43*/htmlID + "_invalid_input_warning"),format.raw/*133.49*/(""">
            """),_display_(/*134.14*/BankingApiMessages/*134.33*/.getString(messages.lang().locale, "Btf.configure.invalid.params")),format.raw/*134.102*/("""
            """),format.raw/*135.13*/("""</span>
        </div>
        <div class="text-danger hidden">
            <span class="help-block" id="""),_display_(/*138.43*/htmlID + "_invalid_btf_string_warning"),format.raw/*138.49*/(""">
            """),_display_(/*139.14*/BankingApiMessages/*139.33*/.getString(messages.lang().locale, "Btf.configure.invalid.btf")),format.raw/*139.98*/("""
            """),format.raw/*140.13*/("""</span>
        </div>
    """)))}/*142.6*/{_display_(Seq(format.raw("""
        """),format.raw("""<button class="btn btn-primary" id="""),_display_(htmlID + "_submit"),format.raw(""" """),format.raw("""type="button">
        """),_display_(play.api.i18n.Messages("general.submit")),format.raw("""
        """),format.raw("""</button>
        <button class="btn btn-secondary" data-bs-dismiss="modal" id=""""),_display_(htmlID),format.raw("""_cancel" type="button">
        """),_display_(play.api.i18n.Messages("general.abort")),format.raw("""
        """),format.raw("""</button>
        """),_display_(if(includeResetButton) {_display_(Seq(format.raw("""
            """),format.raw("""<button class="btn btn-secondary" type="button" id=""""),_display_(htmlID),format.raw("""_reset">
            """),_display_(BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.reset")),format.raw("""
            """),format.raw("""</button>
        """)))} else null),format.raw("""
    """)))}),format.raw("""
"""))
      }
    }
  }

  // Positional form that Template6 requires. Request and messages arrive as ordinary arguments and
  // are passed explicitly into apply's implicit parameter list, in the same order. The output is
  // therefore identical to calling apply with those two values in implicit scope. isSendDialog is
  // forwarded unchanged like the other view arguments, so callers using render and callers using
  // apply see the same markup and the same element ids for a given htmlID.
  def render(title:String,htmlID:String,includeResetButton:Boolean,isSendDialog:Boolean,request:Http.Request,messages:Messages): play.twirl.api.HtmlFormat.Appendable = apply(title,htmlID,includeResetButton,isSendDialog)(request,messages)

  // Curried function value of apply. The first parameter list takes the four view arguments and
  // returns a function still waiting for request and messages. This lets a caller fix title,
  // htmlID and the two flags once and supply the request later. For example, f("BTF", "btfDialog",
  // true, false)(request, messages) renders the same dialog, including the reset button, as apply
  // with those values.
  def f:((String,String,Boolean,Boolean) => (Http.Request,Messages) => play.twirl.api.HtmlFormat.Appendable) = (title,htmlID,includeResetButton,isSendDialog) => (request,messages) => apply(title,htmlID,includeResetButton,isSendDialog)(request,messages)

  // Returns this object typed as its own singleton type, so code holding ref still sees apply,
  // render and f with their exact signatures rather than only the Template6 interface.
  def ref: this.type = this

}
