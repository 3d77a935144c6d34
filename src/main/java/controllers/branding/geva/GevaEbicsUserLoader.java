package controllers.branding.geva;

import de.businesslogics.banking.database.vo.BankUser;

import io.ebean.DB;

import play.Environment;

/**
 * Tracks the GEVA setup, in which the installation's EBICS user is entered at its bank and
 * initialised. Until an EBICS user is ready to use, the application sends the setup to the GEVA
 * setup pages. The state is read from the stored bank accesses.
 */
public class GevaEbicsUserLoader {

    /** How far the GEVA setup has got. */
    public enum SetupState {
        /** No active bank access with an EBICS user ID is stored yet. */
        NOT_STARTED,
        /** An EBICS user is entered, but none is initialised at its bank yet. */
        INITIALIZING,
        /** An EBICS user is initialised and ready to use. */
        DONE
    }

    private static final GevaEbicsUserLoader INSTANCE = new GevaEbicsUserLoader();

    private GevaEbicsUserLoader() {
    }

    public static GevaEbicsUserLoader getInstance() {
        return INSTANCE;
    }

    /** The current state of the setup, read from the active bank accesses. */
    public SetupState getDoneState() {
        int ready = DB.find(BankUser.class).where()
                .eq("deactivated", false)
                .eq("state", BankUser.UserState.READY)
                .findCount();
        if (ready > 0) {
            return SetupState.DONE;
        }
        int entered = DB.find(BankUser.class).where()
                .eq("deactivated", false)
                .isNotNull("defaultUser")
                .findCount();
        return entered > 0 ? SetupState.INITIALIZING : SetupState.NOT_STARTED;
    }

    /**
     * True once the setup is done. The check is the same in every environment (development, test
     * and production).
     */
    public boolean isSetupComplete(Environment environment) {
        return getDoneState() == SetupState.DONE;
    }
}
