/** Stand-in for the maker's banking library: the patterns that fields of payments, accounts and bank accesses must match. */
package de.businesslogics.validation;

import java.util.regex.Pattern;

public enum RegularExpressions {
    /** Form of an IBAN without blanks; the check digits are IbanUtil's business. */
    IBAN("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}"),
    BIC("[A-Z]{6}[A-Z2-9][A-NP-Z0-9]([A-Z0-9]{3})?"),
    GERMAN_BANK_CODE("[1-8][0-9]{7}"),
    GERMAN_ACCOUNT_NUMBER("[0-9]{1,10}"),
    DIGITS("[0-9]+"),
    HEX_STRING("[0-9A-Fa-f]+"),
    /** Characters a SEPA text may be entered with; umlauts and sharp s are transcribed on writing. */
    SEPA_GUI("[A-Za-z0-9/?:().,'+ \\-&*$%\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF]*"),
    /** Characters of a text in a foreign payment, including placeholders such as ${name} or #1#. */
    SEPA_FOREIGN_GUI_WITH_PLACEHOLDER("[A-Za-z0-9/?:().,'+ \\-&*$%\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF{}#_@!;=]*"),
    /** EPC RestrictedIdentificationSEPA1, e.g. a mandate reference. */
    SEPA_RESTRICTED_IDENTIFICATION_1("[A-Za-z0-9+?/\\-:().,']{1,35}"),
    /** Legal entity identifier (ISO 17442). */
    SEPA_LEI("[A-Z0-9]{18}[0-9]{2}"),
    /** Austrian payment reference (Zahlungsreferenz). */
    CREDITOR_REFERENCE_AUSTRIA("[A-Za-z0-9]{1,35}"),
    /** Characters a DTAZV text may be entered with. */
    DTAZV_GUI("[A-Za-z0-9 .,&\\-/+*$%\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF]*"),
    EBICS_V24_HOST_ID("[A-Za-z0-9_.\\-]{1,35}"),
    EBICS_V24_PARTNER_ID("[a-zA-Z0-9,=]{1,35}"),
    EBICS_V24_USER_ID("[a-zA-Z0-9,=]{1,35}"),
    /** EBICS 2 order type. */
    ORDER_TYPE("[A-Z0-9]{3}"),
    /**
     * EBICS 3 business transaction format in text form: service name, option, scope, container,
     * message, variant, version and format, separated by colons.
     */
    BTF_SERVICE_PATTERN("[A-Z0-9]{3}:([A-Z0-9]{2,3})?:[^:\\s]{0,10}:([A-Z]{3})?:[^:\\s]+:([0-9]{3})?:([0-9]{2})?:[^:\\s]{0,4}"),
    /** File format of French EBICS, e.g. camt.053.001.02 or CFONB120. */
    FRENCH_FILE_TYPE("(?=.{4,40}$)[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*");

    private final Pattern pattern;

    RegularExpressions(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public Pattern getPattern() {
        return pattern;
    }

    /** Whether the whole text matches; null never does. */
    public boolean matches(String text) {
        return text != null && pattern.matcher(text).matches();
    }
}
