/*
 * Shows a problem-report form and, on submit, packs a ZIP of two UTF-8 text files: report.txt with
 * the product, user, time and form answers, and log.txt with the user's newest log entries. The
 * ZIP then goes to the support inbox in the workspace directory. The user comes from the
 * Security.USERNAME attribute that the class's authenticator puts on the request. Both outcomes
 * redirect back to the form page with a flash message; a failure keeps the comment for a retry.
 */
package controllers;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Log;
import de.businesslogics.banking.database.vo.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;

import models.SendLogsForm;

import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import standin.support.SupportInbox;

/**
 * Sending the application's logs to the support (settings, send logs; linked from the error page): the user's
 * description of the problem and the log entries of the user go, as one ZIP file, to the support's service.
 */
@Security.Authenticated(Authenticator.class)
public class SendLogs extends Controller {

    /** The most log entries a report holds, the newest ones. */
    private static final int MAX_LOG_ENTRIES = 1000;

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public SendLogs(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The page, its comment filled in (such as the id of an internal error). */
    public Result index(Http.Request request, String comment) {
        SendLogsForm form = new SendLogsForm();
        form.comment = comment;
        // The comment is copied into a filled form so that the rendered field shows it; with a
        // null comment the field stays empty.
        return ok(views.html.settings.sendlogs.render(formFactory.form(SendLogsForm.class).fill(form), request, messagesApi.preferred(request)));
    }

    /** Sends the form's details and the user's log entries to the support. */
    public Result sendLogs(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Form<SendLogsForm> form = formFactory.form(SendLogsForm.class).bindFromRequest(request);
        // A form with errors is shown again with status 400, keeping what the user typed.
        if (form.hasErrors()) {
            return badRequest(views.html.settings.sendlogs.render(form, request, messages));
        }
        SendLogsForm data = form.get();
        // The report's Time line and the ZIP's file name both use this one instant, so they match.
        Date now = new Date();
        try {
            StringBuilder report = new StringBuilder()
                    .append("Product: ").append(Setup.PRODUCT_ID).append(' ').append(Setup.VERSION).append('\n')
                    .append("User: ").append(user.getName()).append('\n')
                    .append("Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(now)).append('\n')
                    .append("Category: ").append(text(data.category)).append('\n')
                    .append("Call me: ").append(text(data.callMe)).append('\n')
                    .append("Mail me: ").append(text(data.mailMe)).append('\n')
                    .append("Comment:\n").append(text(data.comment)).append('\n');
            StringBuilder log = new StringBuilder();
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The query sorts newest first, with id as a tie-breaker for equal times, and caps the
            // rows at MAX_LOG_ENTRIES. A user with 1500 entries therefore sends the 1000 newest,
            // with the newest at the top of log.txt.
            for (Log entry : DB.find(Log.class).where().eq("actor", user).orderBy("logTime desc, id desc").setMaxRows(MAX_LOG_ENTRIES).findList()) {
                // An entry without a time still gets its tab, so every line keeps two
                // tab-separated columns.
                log.append(entry.getLogTime() == null ? "" : time.format(entry.getLogTime())).append('\t')
                        .append(Logger.getMessage(user, entry, Locale.ENGLISH)).append('\n');
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // Closing the stream at the end of this block finishes the archive before toByteArray
            // reads it. Each putNextEntry also closes the entry before it.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("report.txt"));
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("log.txt"));
                out.write(log.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any character in the user name outside letters, digits, underscore, dot and hyphen
            // becomes an underscore, so "a b/c" gives "logs-a_b_c-" followed by the time stamp and
            // ".zip".
            SupportInbox.deliver(Setup.WORKSPACE_DIRECTORY, "logs-" + user.getName().replaceAll("[^A-Za-z0-9_.-]", "_") + "-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + ".zip", zip.toByteArray());
        } catch (IOException e) {
            BLLoggerPlay.error("Could not send the logs of user " + user.getName(), e);
            // The redirect carries the comment back, so the form page is filled again for a retry,
            // and the flash holds the exception's message.
            return redirect(routes.SendLogs.index(data.comment)).flashing("error", messages.at("sendlogs.failed", e.getMessage()));
        }
        return redirect(routes.SendLogs.index(null)).flashing("success", messages.at("sendlogs.sent"));
    }

    /**
     * Null form fields become empty text, so the report shows "Call me: " instead of "null".
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
