package controllers.branding.raisin;

import java.util.function.Consumer;

/**
 * The daily update of the accounts held through the Raisin API, scheduled when the Raisin bank is
 * configured (bl.raisin). Errors go to the catcher.
 */
public class RaisinDailyScheduler implements Runnable {

    private final Consumer<Throwable> catcher;

    public RaisinDailyScheduler(Consumer<Throwable> catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        try {
            if (RaisinApiEndpoint.USE_RAISIN_BANK) {
                RaisinApiEndpoint.loadAllAccountsFromAPI();
            }
        } catch (Exception e) {
            catcher.accept(e);
        }
    }
}
