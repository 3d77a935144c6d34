/**
 * Stand-in for the maker's banking library: the fee types of Austrian tax office payments, read
 * from a text file in UTF-8. Each line holds "code;description;date types;priority;credit", where
 * date types are names of {@link DateType} separated by commas (or "*" for all), priority is H
 * (offered first) or L, and credit is Y if the fee may be a credit. Empty lines and lines
 * starting with '#' are skipped.
 */
package de.businesslogics.format.sepa.at;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class AustrianFeeTypeProvider {

    /** The kinds of tax periods a fee can refer to. */
    public enum DateType {
        YEAR, MONTH, INTERVAL, QUARTER, YEAR_01_12, DATE
    }

    private final List<AustrianFeeType> feeTypes = new ArrayList<>();

    public AustrianFeeTypeProvider(File file) throws IOException {
        int number = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            number++;
            String l = line.strip();
            if (l.isEmpty() || l.startsWith("#"))
                continue;
            String[] parts = l.split(";", -1);
            if (parts.length < 5 || parts[0].isBlank() || parts[0].strip().contains(" "))
                throw new IOException(file + ", line " + number + ": expected code;description;date types;priority;credit");
            Set<DateType> dateTypes = EnumSet.noneOf(DateType.class);
            if (parts[2].strip().equals("*")) {
                dateTypes = EnumSet.allOf(DateType.class);
            } else {
                for (String t : parts[2].split(",")) {
                    try {
                        dateTypes.add(DateType.valueOf(t.strip()));
                    } catch (IllegalArgumentException e) {
                        throw new IOException(file + ", line " + number + ": unknown date type " + t.strip());
                    }
                }
            }
            feeTypes.add(new AustrianFeeType(parts[0].strip(), parts[1].strip(), dateTypes,
                    parts[3].strip().equalsIgnoreCase("H"), parts[4].strip().equalsIgnoreCase("Y")));
        }
    }

    /** All fee types for the date type, in the order of the file. */
    public List<AustrianFeeType> getFeeTypes(DateType dateType) {
        return feeTypes.stream().filter(f -> f.appliesTo(dateType)).toList();
    }

    public List<AustrianFeeType> getHighPriorityFeeTypes(DateType dateType) {
        return feeTypes.stream().filter(f -> f.appliesTo(dateType) && f.isHighPriority()).toList();
    }

    public List<AustrianFeeType> getLowPriorityFeeTypes(DateType dateType) {
        return feeTypes.stream().filter(f -> f.appliesTo(dateType) && !f.isHighPriority()).toList();
    }

    /** The fee type of the code for the date type; null if there is none. */
    public AustrianFeeType getFeeType(String code, DateType dateType) {
        if (code == null)
            return null;
        for (AustrianFeeType f : feeTypes) {
            if (f.getCode().equals(code) && f.appliesTo(dateType))
                return f;
        }
        return null;
    }
}
