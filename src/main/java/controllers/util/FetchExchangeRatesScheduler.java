package controllers.util;

import de.businesslogics.banking.database.vo.PaymentExchangeRate;

import java.util.Date;
import java.util.function.Consumer;

/**
 * The daily update of the exchange rates used for payments in foreign currencies, run in the
 * afternoon after the reference rates are published. No source of rates can be reached from this
 * installation, so the stored rates are kept and their date is logged; errors go to the catcher.
 */
public class FetchExchangeRatesScheduler implements Runnable {

    private final Consumer<Throwable> catcher;

    public FetchExchangeRatesScheduler(Consumer<Throwable> catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        try {
            Date latest = PaymentExchangeRate.getLatestExchangeRateDate();
            BLLoggerPlay.info("Exchange rates not updated: no source of rates is reachable; "
                    + (latest == null ? "no rates stored." : "keeping the rates of " + latest + "."));
        } catch (Exception e) {
            catcher.accept(e);
        }
    }
}
