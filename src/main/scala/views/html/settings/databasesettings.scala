package views.html.settings

import controllers.Preferences
import de.businesslogics.banking.api.BankingApiMessages
import models.PasswordForm.PasswordFieldType
import play.api.i18n.Messages
import play.core.j.PlayFormsMagicForJava._
import play.core.j.PlayMagicForJava._
import play.data.Form
import play.api.mvc.Call
import play.twirl.api.TwirlFeatureImports._
import views.Utils
import views.html.helper.FieldConstructor
import views.html.submitbutton
import views.html.forms.{mandatoryDescription, password, text}

/**
 * The connection settings of a database (JDBC URL, user and password) as the body and footer of a
 * card. The caller puts the card around it; the fields are posted to action.
 */
object databasesettings extends play.twirl.api.BaseScalaTemplate[play.twirl.api.HtmlFormat.Appendable,play.twirl.api.Format[play.twirl.api.HtmlFormat.Appendable]](play.twirl.api.HtmlFormat) with play.twirl.api.Template6[Form[models.Database],Call,String,Boolean,play.mvc.Http.Request,play.i18n.Messages,play.twirl.api.HtmlFormat.Appendable] {

  /**
   * @param form the database form; url and username are mandatory
   * @param action where the form posts to
   * @param submitLabel the text of the submit button
   * @param isNew the settings name a database that is still to be filled (the target of a
   *              migration), so a notice says that it has to be empty
   */
  def apply/*1.2*/(form: Form[models.Database], action: Call, submitLabel: String, isNew: Boolean = false)(implicit request: play.mvc.Http.Request, messages: play.i18n.Messages):play.twirl.api.HtmlFormat.Appendable = {
    _display_ {
      {
        implicit def implicitField: FieldConstructor = Utils.getFormFieldConstructor(false)

        // The URL templates per database type, labelled with the type's name where one is known,
        // e.g. ("jdbc:postgresql://<hostname>:5432/<db_name>", "PostgreSQL"). They are offered as
        // suggestions of the URL field.
        def urlTemplates: Seq[(String, String)] = {
          val labels = Preferences.getDatabaseTypes(messages).toMap
          Preferences.getDatabaseURLTemplates.map { t =>
            val dbType = t._1.stripPrefix("db_type_")
            t._2 -> labels.getOrElse(dbType, dbType.toUpperCase)
          }
        }

        // The form posts the fields of the card together with its CSRF token. The URL field
        // names its suggestions through the list attribute.
        Seq[Any](format.raw("""
"""),_display_(views.html.helper.form(action, 'id -> "database_settings_form", 'autocomplete -> "off") {_display_(Seq[Any](format.raw("""
    """),_display_(views.html.helper.CSRF.formField(play.core.j.PlayMagicForJava.javaRequestHeader2ScalaRequestHeader(request))),format.raw("""
    <div class="card-body">
        """),_display_(mandatoryDescription()),format.raw("""
        """),_display_(if (isNew) {_display_(Seq[Any](format.raw("""
        <div class="alert alert-info" role="alert">"""),_display_(Messages("databasesettings.newdatabase.info")),format.raw("""</div>
        """)))} else null),format.raw("""
        """),_display_(text(form("url"), 'id -> "db_url", 'list -> "db_url_templates", '_label -> Messages("databasesettings.url"), '_class -> "mandatory", '_help -> Messages("databasesettings.url.help"))),format.raw("""
        <datalist id="db_url_templates">
        """),_display_(for ((template, label) <- urlTemplates) yield {_display_(Seq[Any](format.raw("""
            <option value=""""),_display_(template),format.raw("""">"""),_display_(label),format.raw("""</option>
        """)))}),format.raw("""
        </datalist>
        """),_display_(text(form("username"), 'id -> "db_user", '_label -> Messages("databasesettings.username"), '_class -> "mandatory")),format.raw("""
        """),_display_(password(form("password"), PasswordFieldType.EXTERNAL, 'id -> "db_password", '_label -> BankingApiMessages.getString(messages.lang.locale, "GeneralMessages.password"))),format.raw("""
    </div>
    <div class="card-footer">
        <label for="" class="col-sm-3 col-form-label text-end fw-bold"></label>
        """),_display_(submitbutton("database_settings_submit", submitLabel)),format.raw("""
    </div>
""")))}),format.raw("""
"""))
      }
    }
  }

  /**
   * All arguments in one list, the request and messages last.
   */
  def render(form:Form[models.Database],action:Call,submitLabel:String,isNew:Boolean,request:play.mvc.Http.Request,messages:play.i18n.Messages): play.twirl.api.HtmlFormat.Appendable = apply(form,action,submitLabel,isNew)(request,messages)

  def f:((Form[models.Database],Call,String,Boolean) => (play.mvc.Http.Request,play.i18n.Messages) => play.twirl.api.HtmlFormat.Appendable) = (form,action,submitLabel,isNew) => (request,messages) => apply(form,action,submitLabel,isNew)(request,messages)

  def ref: this.type = this

}
