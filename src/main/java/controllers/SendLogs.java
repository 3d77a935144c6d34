package controllers;

import controllers.util.BLLoggerPlay;
import controllers.util.EbicsUtil;
import de.businesslogics.banking.database.vo.User;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import standin.support.SupportLogsStandIn;

/**
 * Sending the program's logs to the support (settings, and the error page's link): the user's report and his EBICS
 * communication logs go to the support service in one ZIP file.
 */
@Security.Authenticated(Authenticator.class)
public class SendLogs extends Controller {

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public SendLogs(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The form, with the comment given (such as the error page's error id). */
    public Result index(Http.Request request, String comment) {
        SendLogsForm values = new SendLogsForm();
        values.comment = comment;
        return ok(views.html.settings.sendlogs.render(formFactory.form(SendLogsForm.class).fill(values), request, messagesApi.preferred(request)));
    }

    /**
     * Sends the report (category, comment, how to answer, user, program version and time) and the user's EBICS logs,
     * once the user accepted the privacy policy.
     */
    public Result sendLogs(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        Form<SendLogsForm> form = formFactory.form(SendLogsForm.class).bindFromRequest(request);
        if (!form.hasErrors() && !form.get().acceptPrivacyPolicy) {
            form = form.withError("acceptPrivacyPolicy", "error.required");
        }
        if (form.hasErrors()) {
            return badRequest(views.html.settings.sendlogs.render(form, request, messages));
        }
        SendLogsForm values = form.get();
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            String report = "user: " + user.getName() + "\nversion: " + Setup.VERSION + "\ntime: " + time
                    + "\ncategory: " + text(values.category) + "\ncallMe: " + text(values.callMe) + "\nmailMe: " + text(values.mailMe)
                    + "\ncomment:\n" + text(values.comment) + "\n";
            out.putNextEntry(new ZipEntry("report.txt"));
            out.write(report.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            File[] logs = EbicsUtil.getLogDir(user).listFiles(File::isFile);
            if (logs != null) {
                for (File log : logs) {
                    out.putNextEntry(new ZipEntry("ebics/" + log.getName()));
                    out.write(Files.readAllBytes(log.toPath()));
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to collect the logs to send.", e);
            return badRequest(views.html.settings.sendlogs.render(form.withGlobalError(e.toString()), request, messages));
        }
        try {
            SupportLogsStandIn.receive("logs-" + user.getName() + "-" + time + ".zip", zip.toByteArray());
        } catch (IOException e) {
            BLLoggerPlay.error("Failed to send the logs.", e);
            return badRequest(views.html.settings.sendlogs.render(form.withGlobalError(e.toString()), request, messages));
        }
        return redirect(routes.Application.index()).flashing("success", messages.at("sendlogs.sent"));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
