/**
 * Stand-in for the maker's banking library: the Austrian tax offices known as payment
 * recipients, read from the workspace file data/KnownTaxOfficeRecipients.txt (UTF-8, one
 * "name;IBAN" a line, '#' starts a comment). Without the file no recipient is known.
 */
package de.businesslogics.format.sepa.at;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.businesslogics.banking.api.Util;

public class KnownTaxOfficeRecipient {

    private final String name;
    private final String iban;

    private KnownTaxOfficeRecipient(String name, String iban) {
        this.name = name;
        this.iban = iban;
    }

    public static List<KnownTaxOfficeRecipient> getKnownRecipients() {
        if (Util.WORKSPACEDIR == null)
            return List.of();
        File file = new File(new File(Util.WORKSPACEDIR, "data"), "KnownTaxOfficeRecipients.txt");
        if (!file.isFile())
            return List.of();
        List<KnownTaxOfficeRecipient> result = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String l = line.strip();
                if (l.isEmpty() || l.startsWith("#"))
                    continue;
                String[] parts = l.split(";", -1);
                result.add(new KnownTaxOfficeRecipient(parts[0].strip(), parts.length > 1 ? parts[1].replace(" ", "") : ""));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getIban() {
        return iban;
    }
}
