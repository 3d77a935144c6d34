package controllers.util;

import java.util.function.Consumer;

/**
 * The daily check for a newer version of the application. This installation has no update server
 * it can reach, so the check finds no update; it says so in the log.
 */
public class UpdateCheck implements Runnable {

    private final Consumer<Throwable> catcher;

    /** @param catcher receives what goes wrong during the check */
    public UpdateCheck(Consumer<Throwable> catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        try {
            BLLoggerPlay.info("Update check: no update server available, no update found.");
        } catch (RuntimeException e) {
            catcher.accept(e);
        }
    }
}
