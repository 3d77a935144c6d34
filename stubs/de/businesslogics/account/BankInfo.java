/** Stand-in for the maker's banking library: a bank of the bank code directory. */
package de.businesslogics.account;

public class BankInfo {

    private final String bankCode;
    private final String name;
    private final String bicCode;

    public BankInfo(String bankCode, String name, String bicCode) {
        this.bankCode = bankCode;
        this.name = name;
        this.bicCode = bicCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getName() {
        return name;
    }

    public String getBicCode() {
        return bicCode;
    }
}
