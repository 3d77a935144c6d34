/*
 * Serves the admin-only settings pages that list, delete, create and edit login messages. Each
 * action first loads the user named in the session and sends anyone who is not an admin back to
 * the application start page. create and edit render the same form view, and both post to update.
 * update binds the form and turns its dates into local dates. It then cleans all HTML with the
 * policy built once in the constructor. Inside one transaction it saves the main message and then
 * brings its per-locale texts in line with the submitted map.
 */
package controllers;

import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.LoginLocalMessage;
import de.businesslogics.banking.database.vo.LoginMessage;
import de.businesslogics.banking.database.vo.User;

import io.ebean.Transaction;
import io.ebean.Update;

import java.time.ZoneId;
import java.util.Optional;

import javax.inject.Inject;

import models.preferences.LoginMessageForm;

import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.concurrent.ClassLoaderExecutionContext;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.html.settings.loginMessage;
import views.html.settings.loginMessages;

@Security.Authenticated(AuthenticatorFor.Settings.class)
public class LoginMessages extends Controller {

    private final MessagesApi       messagesApi;
    private final ClassLoaderExecutionContext executionContext;
    private final FormFactory  formFactory;
    /**
     * Built once and shared by every request; it keeps only what the block, formatting and link
     * sanitizers allow.
     */
    private final PolicyFactory policyFactory;


    @Inject
    public LoginMessages(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi, ClassLoaderExecutionContext executionContext) {
        this.formFactory      = formFactory;
        this.messagesApi      = messagesApi;
        this.executionContext = executionContext;

        // HTML allowed in login messages: block elements, formatting and links
        this.policyFactory = Sanitizers.BLOCKS.and(Sanitizers.FORMATTING).and(Sanitizers.LINKS);
    }

    /**
     * Loads every LoginMessage row with findList, with no filter or paging, and hands the full
     * list to the view.
     */
    public Result index(Http.Request request) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        if (!user.isAdmin())
            return redirect(routes.Application.index());
        return ok(loginMessages.render(DB.find(LoginMessage.class).findList(), request, messagesApi.preferred(request)));
    }

    /**
     * Deletes through LoginMessage.delete by id and returns to the list whatever the outcome.
     */
    public Result delete(Http.Request request, Integer id) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        if (!user.isAdmin())
            return redirect(routes.Application.index());
        LoginMessage.delete(id);
        return redirect(routes.LoginMessages.index());
    }

    /**
     * Renders an empty form with a null id; update treats a null or non-positive id as a new
     * message.
     */
    public Result create(Http.Request request) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        if (!user.isAdmin())
            return redirect(routes.Application.index());

        return ok(loginMessage.render(null, formFactory.form(LoginMessageForm.class), request, messagesApi.preferred(request)));
    }

    public Result edit(Http.Request request, Integer id) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        if (!user.isAdmin())
            return redirect(routes.Application.index());

        // Resolved up front because the not-found branch needs it for its flash text.
        Messages messages = messagesApi.preferred(request);
        LoginMessage db = DB.find(LoginMessage.class, id);
        if (db == null) {
            return redirect(routes.LoginMessages.index()).flashing("error", messages.at("loginMessages.notFound"));
        }

        Form<LoginMessageForm> form = formFactory.form(LoginMessageForm.class);
        // The form is pre-filled from a LoginMessageForm built from the stored entity, so the view
        // shows current values.
        form = form.fill(new LoginMessageForm(db));
        return ok(loginMessage.render(id, form, request, messagesApi.preferred(request)));
    }

    public Result update(Http.Request request, Integer id) {
        User user = User.getUser( request.attrs().get(Security.USERNAME) );
        if (!user.isAdmin())
            return redirect(routes.Application.index());

        Form<LoginMessageForm> form = formFactory.form(LoginMessageForm.class).bindFromRequest(request);
        // On validation errors the form is rendered again with status 200, keeping the submitted
        // values and the same id.
        if (form.hasErrors())
            return ok(loginMessage.render(id, form, request, messagesApi.preferred(request)));
        LoginMessageForm lmForm = form.get();

        LoginMessage db = null;
        // Only a positive id refers to an existing row; a missing row aborts before anything is
        // written.
        if (id != null && id > 0) {
            db = DB.find(LoginMessage.class, id);
            if (db == null) {
                Messages messages = messagesApi.preferred(request);
                return redirect(routes.LoginMessages.index()).flashing("error", messages.at("loginMessages.notFound"));
            }
        }
        else
            db = new LoginMessage();

        // A null date clears the stored value. Otherwise the Date's instant is read as a day in
        // the server's default zone, so an instant just after midnight UTC becomes the previous
        // day on a server behind UTC.
        if (lmForm.startDate == null)
            db.setStartDate(null);
        else
            db.setStartDate( lmForm.startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() );
        if (lmForm.endDate == null)
            db.setEndDate(null);
        else
            db.setEndDate( lmForm.endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() );
        // The main text is cleaned the same way as each locale text below.
        db.setMessage( policyFactory.sanitize(lmForm.message) );

        // try-with-resources closes the transaction; if commit is not reached because an exception
        // escapes, the work is not committed.
        try (Transaction t = DB.beginTransaction()) {
            if (id != null && id > 0)
                DB.update(db);
            else
                DB.save(db);

            // per locale: delete emptied texts, update existing ones, insert new ones
            for (String locale : lmForm.messages.keySet()) {
                // Sanitizing runs first, so a text that contains only stripped markup or
                // whitespace ends up null and counts as "remove this locale".
                String text = policyFactory.sanitize( lmForm.messages.get(locale) );
                if (text != null && text.trim().isEmpty())
                    text = null;

                // Locales are matched case-insensitively against the texts already attached to the
                // entity loaded above.
                Optional<LoginLocalMessage> localMessage = db.getLocalMessages().stream().filter(lm -> locale.equalsIgnoreCase(lm.getLocale())).findAny();
                if (localMessage.isPresent()) {
                    if (text == null) {
                        // An existing text that is now empty is deleted by a direct statement
                        // keyed on its stored locale and the request id.
                        Update<LoginLocalMessage> update = DB.createUpdate(LoginLocalMessage.class, "DELETE from LoginLocalMessage where locale = :locale and login_message_id=:id");
                        update.setParameter("locale", localMessage.get().getLocale());
                        update.setParameter("id", id);
                        update.execute();
                    }
                    else {
                        // Uses the stored locale spelling and the owning message's id, so the
                        // WHERE clause matches the existing row even if the submitted key differs
                        // in case.
                        Update<LoginLocalMessage> update = DB.createUpdate(LoginLocalMessage.class, "UPDATE LoginLocalMessage SET message = :message WHERE locale = :locale and login_message_id = :id");
                        update.set("message", text);
                        update.set("locale", localMessage.get().getLocale());
                        update.set("id", localMessage.get().getLoginMessage().getId());
                        update.execute();
                    }

                } else
                if (text != null) {
                    // A text for a locale with no stored row and a non-empty value becomes a new
                    // row linked to the saved message.
                    LoginLocalMessage loginLocalMessage = new LoginLocalMessage();
                    loginLocalMessage.setLocale(locale);
                    loginLocalMessage.setMessage(text);
                    loginLocalMessage.setLoginMessage(db);
                    DB.save(loginLocalMessage);
                }
            }

            // Only here do the main message and all locale changes take effect together.
            t.commit();
        }

        return redirect(routes.LoginMessages.index());
    }

}
