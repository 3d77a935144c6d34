package controllers.util;

import de.businesslogics.banking.database.vo.SclDirectory;

import io.ebean.DB;

import java.util.function.Consumer;

/**
 * The daily update of the BIC list (the SEPA clearing directory that payments are checked
 * against). No source of the list can be reached from this installation, so the stored list is
 * kept as it is and its size is logged; errors go to the catcher.
 */
public class FetchBicListScheduler implements Runnable {

    private final Consumer<Throwable> catcher;

    public FetchBicListScheduler(Consumer<Throwable> catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        try {
            int entries = DB.find(SclDirectory.class).findCount();
            BLLoggerPlay.info("BIC list not updated: no source of the list is reachable; keeping " + entries + " entries.");
        } catch (Exception e) {
            catcher.accept(e);
        }
    }
}
