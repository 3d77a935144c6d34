/** Stand-in for the maker's banking library: an account as IBAN and the BIC of its bank. */
package de.businesslogics.account.iban;

public class SEPABankConnection {

    private final String iban;
    private final String bic;

    public SEPABankConnection(String iban, String bic) {
        this.iban = iban;
        this.bic = bic;
    }

    public String getIban() {
        return iban;
    }

    public String getBic() {
        return bic;
    }
}
