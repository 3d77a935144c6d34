/**
 * Stand-in for the maker's banking library: the purpose of an Austrian Postbar payment (cash paid
 * out by the post), which carries the payout data as fields separated by '+' behind the prefix
 * "PB": A1/A2 address lines, PLZ post code, NF no forwarding, IP in person only, ED earliest and
 * SD store-until date (yyyyMMdd), PM payout mode, SMS number, PP post office post code, VZ
 * purpose. E.g. "PB+A1:Hauptstrasse 1+PLZ:1010+PM:PayOffSms+SMS:06641234567+VZ:Rent".
 */
package de.businesslogics.format.sepa.at;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostbarPurpose {

    /** Where and how the money is paid out. */
    public enum PayOffMode {
        /** At any post office. */
        PayOffAnyPostOffice,
        /** At the post office of a post code. */
        PayOffPostPlz,
        /** Recipient notified by SMS. */
        PayOffSms
    }

    private static final String PREFIX = "PB";

    private final String address1;
    private final String address2;
    private final String plz;
    private final String earliestDate;
    private final boolean noForward;
    private final boolean inPerson;
    private final String storeDate;
    private final PayOffMode payOffMode;
    private final String smsNumber;
    private final String postPLZ;
    private final String purpose;

    public PostbarPurpose(String address1, String address2, String plz, String earliestDate, boolean noForward,
            boolean inPerson, String storeDate, PayOffMode payOffMode, String smsNumber, String postPLZ, String purpose) {
        this.address1 = address1;
        this.address2 = address2;
        this.plz = plz;
        this.earliestDate = earliestDate;
        this.noForward = noForward;
        this.inPerson = inPerson;
        this.storeDate = storeDate;
        this.payOffMode = payOffMode == null ? PayOffMode.PayOffAnyPostOffice : payOffMode;
        this.smsNumber = smsNumber;
        this.postPLZ = postPLZ;
        this.purpose = purpose;
    }

    /** Reads a purpose written by {@link #getTotalPurpose()}; null for any other text. */
    public static PostbarPurpose getPostbarPurpose(String totalPurpose) {
        if (totalPurpose == null || !totalPurpose.startsWith(PREFIX + "+"))
            return null;
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : totalPurpose.substring(PREFIX.length() + 1).split("\\+")) {
            int colon = part.indexOf(':');
            if (colon > 0)
                fields.put(part.substring(0, colon), part.substring(colon + 1));
            else if (!part.isEmpty())
                fields.put(part, "");
        }
        PayOffMode mode;
        try {
            mode = fields.containsKey("PM") ? PayOffMode.valueOf(fields.get("PM")) : PayOffMode.PayOffAnyPostOffice;
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new PostbarPurpose(fields.get("A1"), fields.get("A2"), fields.get("PLZ"), fields.get("ED"),
                fields.containsKey("NF"), fields.containsKey("IP"), fields.get("SD"), mode, fields.get("SMS"),
                fields.get("PP"), fields.get("VZ"));
    }

    public String getTotalPurpose() {
        StringBuilder sb = new StringBuilder(PREFIX);
        field(sb, "A1", address1);
        field(sb, "A2", address2);
        field(sb, "PLZ", plz);
        if (noForward)
            sb.append("+NF");
        if (inPerson)
            sb.append("+IP");
        field(sb, "ED", earliestDate);
        field(sb, "SD", storeDate);
        field(sb, "PM", payOffMode.name());
        if (payOffMode == PayOffMode.PayOffSms)
            field(sb, "SMS", smsNumber);
        if (payOffMode == PayOffMode.PayOffPostPlz)
            field(sb, "PP", postPLZ);
        field(sb, "VZ", purpose);
        return sb.toString();
    }

    private static void field(StringBuilder sb, String key, String value) {
        if (value != null && !value.isEmpty())
            sb.append('+').append(key).append(':').append(value.replace('+', ' '));
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getPlz() {
        return plz;
    }

    public String getEarliestDate() {
        return earliestDate;
    }

    public boolean isNoForward() {
        return noForward;
    }

    public boolean isInPerson() {
        return inPerson;
    }

    public String getStoreDate() {
        return storeDate;
    }

    public PayOffMode getPayOffMode() {
        return payOffMode;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public String getPostPLZ() {
        return postPLZ;
    }

    public String getPurpose() {
        return purpose;
    }
}
