/** Stand-in for the maker's banking library: a login session of a user with its last activity, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_login_session")
public class LoginSession {

    /** If false, a new login closes the user's other open sessions. */
    public static boolean ALLOW_MULTIPLE_LOGIN = false;

    @Id
    private Long id;
    @ManyToOne
    private User user;
    private boolean active;
    private Date loginTime;
    private Date sessionActivity;

    /** Opens a session for the user (closing the others unless multiple logins are allowed). */
    public static LoginSession createSession(User user) {
        if (!ALLOW_MULTIPLE_LOGIN) {
            for (LoginSession s : DB.find(LoginSession.class).where().eq("user", user).eq("active", true).findList()) {
                s.store(false, s.sessionActivity, s.user);
            }
        }
        LoginSession s = new LoginSession();
        s.user = user;
        s.active = true;
        s.loginTime = new Date();
        s.sessionActivity = s.loginTime;
        DB.save(s);
        return s;
    }

    public static LoginSession findById(long id) {
        return DB.find(LoginSession.class, id);
    }

    /** The session if it is open and its last activity lies within the timeout (0 or less: none); else null. */
    public static LoginSession findActiveSession(long id, long timeoutMillis) {
        LoginSession s = findById(id);
        if (s == null || !s.active) {
            return null;
        }
        return s.isExpired(timeoutMillis) ? null : s;
    }

    /** Records activity on an open, unexpired session; closes an expired one. False if the session is not usable. */
    public static boolean updateSession(long id, long timeoutMillis) {
        LoginSession s = findById(id);
        if (s == null || !s.active) {
            return false;
        }
        if (s.isExpired(timeoutMillis)) {
            s.store(false, s.sessionActivity, s.user);
            return false;
        }
        s.store(true, new Date(), s.user);
        return true;
    }

    public static void closeSession(long id) {
        LoginSession s = findById(id);
        if (s != null && s.active) {
            s.store(false, s.sessionActivity, s.user);
        }
    }

    /** Switches the user of an open session (an admin acting as another user, or back). */
    public static void impersonateUser(long id, User user) {
        LoginSession s = findById(id);
        if (s != null && s.active && user != null) {
            s.store(true, s.sessionActivity, user);
        }
    }

    /** Changes the fields in an instance method, where Ebean's enhancement sees the writes, and saves them. */
    private void store(boolean active, Date sessionActivity, User user) {
        this.active = active;
        this.sessionActivity = sessionActivity;
        this.user = user;
        DB.save(this);
    }

    private boolean isExpired(long timeoutMillis) {
        return timeoutMillis > 0 && sessionActivity != null
                && System.currentTimeMillis() - sessionActivity.getTime() > timeoutMillis;
    }

    public Long getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public Date getSessionActivity() {
        return sessionActivity;
    }
}
