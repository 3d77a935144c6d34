/*
 * Backs the login message edit form. It copies a stored message's dates, default text and
 * per-locale texts into bindable fields, and it rejects a start date later than the end date.
 */
package models.preferences;

import controllers.Logins;

import de.businesslogics.banking.database.vo.LoginLocalMessage;
import de.businesslogics.banking.database.vo.LoginMessage;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import play.data.validation.Constraints;
import play.data.validation.ValidationError;

import scala.Tuple2;

@Constraints.Validate
public class LoginMessageForm implements Constraints.Validatable<List<ValidationError>> {

  public Date startDate;

  public Date endDate;

  @Constraints.Required
  public String message;

  public Map<String, String> messages = new HashMap<>();

  public LoginMessageForm(LoginMessage loginMessage) {
    LocalDate tmp = loginMessage.getStartDate();
    if (tmp != null) {
      // A LocalDate becomes midnight in the server's default zone, so a start date of the 5th
      // turns into the 5th at 00:00 local time.
      startDate = Date.from(tmp.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
    tmp = loginMessage.getEndDate();
    if (tmp != null) {
      endDate = Date.from(tmp.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
    message = loginMessage.getMessage();
    // Every language from Logins gets an empty entry first, so the form has a field per language;
    // stored locale texts then overwrite these, and stored locales outside that list are added as
    // extra keys.
    for (Tuple2<String, String> l: Logins.getLanguages()){
      messages.put(l._1, "");
    }
    if (loginMessage.getLocalMessages() != null) {
      for (LoginLocalMessage l: loginMessage.getLocalMessages()){
        messages.put(l.getLocale(), l.getMessage());
      }
    }
  }

  /**
   * Leaves every field null except the empty messages map, ready to be filled by form binding.
   */
  public LoginMessageForm() { }

  @Override
  public List<ValidationError> validate() {
    List<ValidationError> errors = new ArrayList<>();
    // Only checked when both dates are set, and equal dates pass because after is strict.
    if (this.startDate != null && this.endDate != null && this.startDate.after(this.endDate)) {
      errors.add(new ValidationError("startDate", "localMessages.startDate.after.endDate"));
    }
    // No errors gives null rather than an empty list.
    if (errors.isEmpty()) {
      return null;
    }
    return errors;
  }

}
