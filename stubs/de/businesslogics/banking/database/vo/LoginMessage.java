/** Stand-in for the maker's banking library: a message shown after login within its dates, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

@Entity
@javax.persistence.Table(name = "app_login_message")
public class LoginMessage {

    private LocalDate startDate;
    private LocalDate endDate;
    private String message;
    @Id private Integer id;

    @OneToMany(mappedBy = "loginMessage")
    private List<LoginLocalMessage> localMessages = new ArrayList<>();
    @ManyToMany
    @JoinTable(name = "app_login_message_disabled")
    private List<User> disabledForUsers = new ArrayList<>();

    public List<LoginLocalMessage> getLocalMessages() {
        return localMessages;
    }

    /** Deletes the message with its translations. */
    public static void delete(Integer id) {
        LoginMessage m = id == null ? null : DB.find(LoginMessage.class, id);
        if (m != null) {
            DB.find(LoginLocalMessage.class).where().eq("loginMessage", m).delete();
            DB.delete(m);
        }
    }

    /** The user does not want to see the message again. */
    public static void disableMessageForUser(int id, User user) {
        LoginMessage m = DB.find(LoginMessage.class, id);
        if (m != null && user != null && !m.disabledForUsers.contains(user)) {
            m.disabledForUsers.add(user);
            DB.save(m);
        }
    }

    /** Messages shown now (within their dates) and not switched off by the user. */
    public static List<LoginMessage> getLoginMessages(User user) {
        LocalDate today = LocalDate.now();
        List<LoginMessage> result = new ArrayList<>();
        for (LoginMessage m : DB.find(LoginMessage.class).orderBy("id").findList()) {
            boolean started = m.startDate == null || !m.startDate.isAfter(today);
            boolean notEnded = m.endDate == null || !m.endDate.isBefore(today);
            if (started && notEnded && (user == null || !m.disabledForUsers.contains(user))) {
                result.add(m);
            }
        }
        return result;
    }

    /** The text for the locale's language, else the default text. */
    public String getLocalizedMessage(Locale locale) {
        for (LoginLocalMessage lm : localMessages) {
            if (lm.getLocale() != null && locale != null && lm.getLocale().equalsIgnoreCase(locale.getLanguage())) {
                return lm.getMessage();
            }
        }
        return message;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDate v0) {
        this.startDate = v0;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate v0) {
        this.endDate = v0;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String v0) {
        this.message = v0;
    }

    public Integer getId() {
        return id;
    }
}
