package controllers.util;

import de.businesslogics.banking.database.vo.SclDirectory;

import io.ebean.DB;
import io.ebean.Transaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * The daily update of the BIC list (the SEPA clearing directory that payments are checked
 * against), read from the source that the setting bl.bicList.url names: the directory as the
 * central bank publishes it, lines of BIC;name;schemes (SCT, SDD, COR1, B2B, ...) separated by
 * semicolons, UTF-8. A read list replaces the stored one. Without a source the stored list is kept; errors go to the catcher.
 */
public class FetchBicListScheduler implements Runnable {

    /** The URL of the SEPA clearing directory, from the setting bl.bicList.url; null when none is set. */
    public static String SOURCE;

    private final Consumer<Throwable> catcher;

    public FetchBicListScheduler(Consumer<Throwable> catcher) {
        this.catcher = catcher;
    }

    @Override
    public void run() {
        try {
            if (SOURCE == null || SOURCE.isBlank()) {
                int entries = DB.find(SclDirectory.class).findCount();
                BLLoggerPlay.info("BIC list not updated: no source is set (bl.bicList.url); keeping " + entries + " entries.");
                return;
            }
            java.util.List<SclDirectory> entries = new java.util.ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(URI.create(SOURCE.trim()).toURL().openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] fields = line.split(";", -1);
                    if (fields.length < 2 || !fields[0].trim().matches("[A-Z]{6}[A-Z0-9]{2}([A-Z0-9]{3})?")) continue;
                    SclDirectory entry = new SclDirectory();
                    entry.setBic(fields[0].trim());
                    entry.setName(fields[1].trim());
                    entry.setServices(String.join(",", java.util.Arrays.stream(fields, 2, fields.length).map(String::trim)
                            .filter(f -> !f.isEmpty()).toList()));
                    entries.add(entry);
                }
            }
            if (entries.isEmpty()) {
                BLLoggerPlay.warning("BIC list not updated: the source " + SOURCE + " holds no entries.");
                return;
            }
            try (Transaction transaction = DB.beginTransaction()) {
                DB.find(SclDirectory.class).delete();
                DB.saveAll(entries);
                transaction.commit();
            }
            BLLoggerPlay.info("BIC list updated: " + entries.size() + " entries.");
        } catch (Exception e) {
            catcher.accept(e);
        }
    }
}
