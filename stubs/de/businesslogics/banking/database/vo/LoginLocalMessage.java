/** Stand-in for the maker's banking library: the translation of a login message into one language, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_login_local_message")
public class LoginLocalMessage {

    @Id private Integer id;
    private String locale;
    @ManyToOne private LoginMessage loginMessage;
    private String message;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String v0) {
        this.locale = v0;
    }

    public LoginMessage getLoginMessage() {
        return loginMessage;
    }

    public void setLoginMessage(LoginMessage v0) {
        this.loginMessage = v0;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String v0) {
        this.message = v0;
    }
}
