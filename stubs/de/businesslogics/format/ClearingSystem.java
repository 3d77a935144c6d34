/** Stand-in for the maker's banking library: clearing systems (ISO 20022 external clearing system codes) for a recipient bank without BIC. */
package de.businesslogics.format;

public enum ClearingSystem {
    ATBLZ("Austrian Bankleitzahl"),
    AUBSB("Australian Bank State Branch Code (BSB)"),
    CACPA("Canadian Payments Association Payment Routing Number"),
    CHBCC("Swiss Financial Institution Identification (short)"),
    CHSIC("Swiss Financial Institution Identification (long)"),
    CNAPS("CNAPS Identifier (China)"),
    DEBLZ("German Bankleitzahl"),
    ESNCC("Spanish Domestic Interbanking Code"),
    GBDSC("UK Domestic Sort Code"),
    GRBIC("Helenic Bank Identification Code"),
    HKNCC("Hong Kong Bank Code"),
    IENCC("Irish National Clearing Code"),
    INFSC("Indian Financial System Code (IFSC)"),
    ITNCC("Italian Domestic Identification Code"),
    JPZGN("Japan Zengin Clearing Code"),
    NZNCC("New Zealand National Clearing Code"),
    PLKNR("Polish National Clearing Code"),
    PTNCC("Portuguese National Clearing Code"),
    RUCBC("Russian Central Bank Identification Code"),
    SESBA("Sweden Bankgiro Clearing Code"),
    SGIBG("IBG Sort Code (Singapore)"),
    THCBC("Thai Central Bank Identification Code"),
    TWNCC("Financial Institution Code (Taiwan)"),
    USABA("United States Routing Number (Fedwire, NACHA)"),
    USPID("CHIPS Participant Identifier"),
    ZANCC("South African National Clearing Code");

    private final String description;

    ClearingSystem(String description) {
        this.description = description;
    }

    /** The code followed by the name of the clearing system, e.g. "USABA - United States Routing Number (Fedwire, NACHA)". */
    public String getDescription() {
        return name() + " - " + description;
    }
}
