/*
 * Renders the settings page for sending logs: a form that posts to the SendLogs controller with
 * optional category, comment, call-back and mail fields, plus a privacy checkbox, all wrapped in
 * the main layout. Branding flags from Utils.getBranding() decide which instruction text, fields
 * and required markers appear, and whether a card linking to the reset-user action is added. apply
 * builds the markup, and every field helper gets the implicit field constructor and messages
 * passed explicitly. render and f only adapt apply to the Template3 signatures.
 */
package views.html.settings

import de.businesslogics.banking.api.BankingApiMessages
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.twirl.api.Html
import views.Utils
import views.html._
import models.SendLogsForm

/**
 * Fixes the three template parameters as form, request and messages; HtmlFormat escapes dynamic
 * strings unless they are wrapped in Html.
 */
object sendlogs extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template3[play.data.Form[SendLogsForm],play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * The form provides the values and errors for the category, comment, callMe and mailMe fields;
   * request is needed only for the CSRF token; messages selects label texts and the privacy link
   * language.
   */
  def apply/*2.2*/(form: play.data.Form[SendLogsForm])(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    // Joins the literal markup and the nested helper results into one Appendable.
    _display_ {

      // Built with false and reused by every field helper below, which receive it explicitly as
      // (implicitField, messages).
      implicit def /*9.2*/implicitField/*9.15*/ = {{
        Utils.getFormFieldConstructor(false)
      }};
      // '_a -> "" is a neutral argument when the comment is optional
      def mandatoryClass = {{
        // With the flag set the textarea gets the class "mandatory", which styles the field as
        // required.
        if (Utils.getBranding().isSendLogsCommentMandatory()) '_class -> "mandatory" else '_a -> ""
      }};
      // Adds required="true" to the textarea only when branding makes the comment mandatory, so
      // the browser refuses to submit an empty comment. Otherwise it uses the same neutral pair as
      // mandatoryClass.
      def required = {{
        if (Utils.getBranding().isSendLogsCommentMandatory()) 'required -> "true" else '_a -> ""
      }};
      // Chooses the privacy page by the language code alone: "de" gets the German page and any
      // other code, such as "fr" or "en", gets the English one.
      def privacyLink = {{
        if ("de" == messages.lang().language()) "https://www.vendor.example/privacy.html"
        else "https://www.vendor.example/english/privacy.html"
      }};
      // Instruction text is chosen in order: when the category is shown it uses mandatoryAll,
      // otherwise a mandatory comment gives mandatoryComment, and otherwise the plain instruction
      // is used. The privacy sentence is wrapped in Html so the link markup inside the message is
      // not escaped. The checkbox always starts with value "false", and the submit button starts
      // with the class "disabled". The reset card appears only when showResetPasswordInSendLogs is
      // true. Untaken branches yield null, which adds nothing to the output.
      Seq[Any](format.raw/*2.112*/("""
"""),format.raw/*3.1*/("""

"""),format.raw/*5.1*/("""

"""),format.raw/*7.1*/("""

"""),format.raw/*9.1*/("""

"""),_display_(/*12.2*/main(Utils.getBranding().sendLogsSubmitButtonLabel(messages), null, views.Menu.SendTraces, "settings/send-traces")/*12.120*/ {_display_(Seq[Any](format.raw/*12.122*/("""

    """),_display_(/*14.6*/javascript("settings/sendlogs.js", "sendlogs_js")()),format.raw/*14.55*/("""

    """),_display_(/*16.6*/helper/*16.12*/.form(controllers.routes.SendLogs.sendLogs())/*16.57*/ {_display_(Seq[Any](format.raw/*16.59*/("""
        """),_display_(/*17.10*/helper/*17.16*/.CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw/*17.107*/("""

        """),_display_(/*19.10*/forms/*19.15*/.free()/*19.21*/ {_display_(Seq[Any](format.raw/*19.23*/("""
            """),format.raw/*20.13*/("""<div class="card mb-3 border-info">
                """),_display_(/*21.18*/cardheaderinfo(Utils.getBranding().sendLogsSubmitButtonLabel(messages), null)),format.raw/*21.95*/("""
                """),format.raw/*22.17*/("""<div class="card-body">
                    """),_display_(if(Utils.getBranding().showCategoryInSendLogs())/*23.66*/ {_display_(Seq[Any](format.raw/*23.68*/("""
                        """),format.raw/*24.25*/("""<p class="card-text">"""),_display_(/*24.47*/Messages("sendlogs.instruction.mandatoryAll", Utils.getBranding().sendLogsSubmitButtonLabel(messages))),format.raw/*24.149*/("""</p>
                    """)))}/*25.23*/else/*25.28*/if(Utils.getBranding().isSendLogsCommentMandatory())/*25.91*/ {_display_(Seq[Any](format.raw/*25.93*/("""
                        """),format.raw/*26.25*/("""<p class="card-text">"""),_display_(/*26.47*/Messages("sendlogs.instruction.mandatoryComment", Utils.getBranding().sendLogsSubmitButtonLabel(messages))),format.raw/*26.152*/("""</p>
                    """)))}/*27.23*/else/*27.28*/{_display_(Seq[Any](format.raw/*27.29*/("""
                        """),format.raw/*28.25*/("""<p class="card-text">"""),_display_(/*28.47*/Messages("sendlogs.instruction", Utils.getBranding().sendLogsSubmitButtonLabel(messages))),format.raw/*28.137*/("""</p>
                    """)))}),format.raw/*29.22*/("""

                    """),_display_(/*31.22*/globalErrors(form.globalErrors())),format.raw/*31.65*/("""

                    """),_display_(if(Utils.getBranding().isSendLogsCommentMandatory())/*33.86*/ {_display_(Seq[Any](format.raw/*33.88*/("""
                        """),_display_(/*34.26*/forms/*34.31*/.mandatoryDescription()(implicitField,messages)),format.raw/*34.72*/("""
                    """)))} else {null} ),format.raw/*35.43*/("""

                    """),_display_(if(Utils.getBranding().showCategoryInSendLogs())/*37.66*/ {_display_(Seq[Any](format.raw/*37.68*/("""
                        """),_display_(/*38.26*/forms/*38.31*/.select(
                            form("category"),
                            SendLogsForm.categoryOptions(),
                            '_label -> Messages("sendlogs.category")
                        )/*41.26*/(implicitField,messages)),format.raw/*41.50*/("""
                    """)))} else {null} ),format.raw/*42.43*/("""
                    """),_display_(/*43.22*/helper/*43.28*/.textarea(form("comment"), '_label -> BankingApiMessages.getString(messages.lang().locale, "GeneralMessages.comment"), 'class -> "form-control", mandatoryClass, required)/*43.199*/(implicitField,messages)),format.raw/*43.223*/("""
                    """),_display_(/*44.22*/forms/*44.27*/.text(
                        form("callMe"),
                        '_label -> Messages("sendlogs.callMe")
                    )/*47.22*/(implicitField,messages)),format.raw/*47.46*/("""
                    """),_display_(/*48.22*/forms/*48.27*/.text(
                        form("mailMe"),
                        '_label -> Messages("sendlogs.mailMe")
                    )/*51.22*/(implicitField,messages)),format.raw/*51.46*/("""
                    """),_display_(/*52.22*/forms/*52.27*/.free()/*52.34*/ {_display_(Seq[Any](format.raw/*52.36*/("""
                        """),format.raw/*53.25*/("""<input class="form-check-input" type="checkbox" id="acceptPrivacyPolicy" name="acceptPrivacyPolicy" value="false">
                        <br>
                        <span>"""),_display_(/*55.32*/Html(Messages("sendlogs.privacyPolicy.accept", privacyLink))),format.raw/*55.94*/("""</span>
                    """)))}),format.raw/*56.22*/("""
                """),format.raw/*57.17*/("""</div>

                <div class="card-footer">
                    <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                    """),_display_(/*61.22*/submitbutton("send_logs_submit", Utils.getBranding().sendLogsSubmitButtonLabel(messages), 'icon -> "fa-chart-column", '_class -> "btn btn-primary disabled")),format.raw/*61.199*/("""
                """),format.raw/*62.17*/("""</div>
            </div>
        """)))}),format.raw/*64.10*/("""

        """),_display_(/*66.10*/if(Utils.getBranding().showResetPasswordInSendLogs())/*66.63*/ {_display_(Seq[Any](format.raw/*66.65*/("""
            """),_display_(/*67.14*/forms/*67.19*/.free()/*67.25*/ {_display_(Seq[Any](format.raw/*67.27*/("""
                """),format.raw/*68.17*/("""<div class="card mb-3 ">
                    <div class="card-body">
                        <div class="mb-3">
                        """),_display_(/*71.26*/Messages("sendlogs.instruction.resetPassword")),format.raw/*71.72*/("""
                        """),format.raw/*72.25*/("""</div>
                    </div>
                    <div class="card-footer">
                        <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
                        <a href=""""),_display_(/*76.35*/controllers/*76.46*/.routes.GevaSetup.resetUser()),format.raw/*76.75*/("""" class="btn btn-secondary" role="button">
                        """),_display_(/*77.26*/Messages("geva.resetuser")),format.raw/*77.52*/("""
                        """),format.raw/*78.25*/("""</a>
                    </div>
                </div>
            """)))}),format.raw/*81.14*/("""
        """)))} else {null} ),format.raw/*82.31*/("""
    """)))}),format.raw/*83.6*/("""
""")))}),format.raw/*84.2*/("""
"""))}
  }

  /**
   * Positional entry point for the Template3 interface that passes the same three arguments to
   * apply.
   */
  def render(form:play.data.Form[SendLogsForm],request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form)(request,messages)

  /**
   * Curried function form, taking the form first and then request and messages, that also
   * delegates to apply.
   */
  def f:((play.data.Form[SendLogsForm]) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form) => (request,messages) => apply(form)(request,messages)

  /**
   * Returns this same singleton template object.
   */
  def ref: this.type = this

}
