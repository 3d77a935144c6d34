package controllers.util;

import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.LoginSession;
import de.businesslogics.banking.preferences.PreferenceConstants;

import java.util.Date;
import java.util.List;

/**
 * The daily clean-up of login sessions: removes the sessions that were closed and those idle for
 * longer than the longest session timeout, which can no longer be used.
 */
public class LoginSessionCleanUp implements Runnable {

    @Override
    public void run() {
        Date cutoff = new Date(System.currentTimeMillis() - maxTimeoutMillis());
        List<LoginSession> sessions = DB.find(LoginSession.class).where()
                .or()
                .eq("active", false)
                .isNull("sessionActivity")
                .lt("sessionActivity", cutoff)
                .endOr()
                .findList();
        if (!sessions.isEmpty()) {
            DB.deleteAll(sessions);
            BLLoggerPlay.info("Removed " + sessions.size() + " closed or expired login sessions.");
        }
    }

    /**
     * The longest time a session may stay idle: the application's session timeout (the default of
     * the preference, in minutes); tenants can only shorten it.
     */
    private static long maxTimeoutMillis() {
        long minutes;
        try {
            minutes = Long.parseLong(PreferenceConstants.SESSION_TIMEOUT.getDefaultValue().trim());
        } catch (RuntimeException e) {
            minutes = 0;
        }
        // Never less than a day, so no session in use is removed.
        return Math.max(minutes, 24L * 60L) * 60L * 1000L;
    }
}
