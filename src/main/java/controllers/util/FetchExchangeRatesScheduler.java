package controllers.util;

import de.businesslogics.banking.database.vo.PaymentExchangeRate;

import io.ebean.DB;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The daily update of the exchange rates used for payments in foreign currencies, run in the
 * afternoon after the reference rates are published. The euro reference rates are read from the
 * source that the setting bl.exchangeRates.url names (an XML file of Cube elements with time,
 * currency and rate, as the central bank publishes it); each currency keeps one stored rate.
 * Without a source the stored rates are kept; errors go to the catcher.
 */
public class FetchExchangeRatesScheduler implements Runnable {

    /** The URL of the reference rates, from the setting bl.exchangeRates.url; null when none is set. */
    public static String SOURCE;

    private final Consumer<Throwable> catcher;

    public FetchExchangeRatesScheduler(Consumer<Throwable> catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        try {
            if (SOURCE == null || SOURCE.isBlank()) {
                Date latest = PaymentExchangeRate.getLatestExchangeRateDate();
                BLLoggerPlay.info("Exchange rates not updated: no source is set (bl.exchangeRates.url); "
                        + (latest == null ? "no rates stored." : "keeping the rates of " + latest + "."));
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document document;
            try (InputStream in = URI.create(SOURCE.trim()).toURL().openStream()) {
                document = factory.newDocumentBuilder().parse(in);
            }
            Date rateDate = null;
            int count = 0;
            NodeList cubes = document.getElementsByTagNameNS("*", "Cube");
            if (cubes.getLength() == 0) cubes = document.getElementsByTagName("Cube");
            for (int i = 0; i < cubes.getLength(); i++) {
                Element cube = (Element) cubes.item(i);
                if (!cube.getAttribute("time").isEmpty()) {
                    rateDate = new SimpleDateFormat("yyyy-MM-dd").parse(cube.getAttribute("time"));
                }
                String currency = cube.getAttribute("currency");
                if (currency.isEmpty() || cube.getAttribute("rate").isEmpty()) continue;
                PaymentExchangeRate rate = DB.find(PaymentExchangeRate.class).where().eq("currencyCode", currency).findOne();
                if (rate == null) {
                    rate = new PaymentExchangeRate();
                    rate.setCurrencyCode(currency);
                }
                rate.setExchangeRate(new BigDecimal(cube.getAttribute("rate")));
                rate.setRateDate(rateDate);
                DB.save(rate);
                count++;
            }
            BLLoggerPlay.info("Exchange rates updated: " + count + " rates of " + rateDate + ".");
        } catch (Exception e) {
            catcher.accept(e);
        }
    }
}
