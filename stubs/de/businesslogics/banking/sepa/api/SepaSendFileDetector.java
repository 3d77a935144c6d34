/** Stand-in for the maker's banking library: finds the banks and order type for sending a SEPA file, from the accounts it debits or credits. */
package de.businesslogics.banking.sepa.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.transfer.api.SendFileAutoDetectException;
import de.businesslogics.banking.transfer.api.SendFileDetector;
import de.businesslogics.format.sepa.SEPAPaymentData;
import io.ebean.DB;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SepaSendFileDetector extends SendFileDetector {

    /**
     * Reads the file as a pain.001 credit transfer or pain.008 direct debit message and maps each
     * bank at which the user holds one of its originator accounts to the EBICS order type: CCT,
     * CCU for urgent and CIP for instant transfers; CDD, CDB (B2B) or C1C (COR1) for debits.
     */
    @Override
    public Result detect(File file, User user) throws SendFileAutoDetectException {
        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new SendFileAutoDetectException("Cannot read " + file.getName(), e);
        }
        String text = new String(content, StandardCharsets.UTF_8);
        boolean debit = text.contains("CstmrDrctDbtInitn");
        if (!debit && !text.contains("CstmrCdtTrfInitn")) {
            throw new SendFileAutoDetectException("Not a SEPA credit transfer or direct debit file: " + file.getName(), null);
        }
        List<SEPAPaymentData> payments;
        try {
            payments = SepaApi.readPayments(content, debit);
        } catch (IOException e) {
            throw new SendFileAutoDetectException("Cannot read the SEPA file " + file.getName(), e);
        }
        if (payments.isEmpty()) {
            throw new SendFileAutoDetectException("The SEPA file holds no payment: " + file.getName(), null);
        }
        String orderType = orderType(payments.get(0), debit, text);
        Set<String> ibans = new LinkedHashSet<>();
        for (SEPAPaymentData payment : payments) {
            if (payment.getOriginatorIban() != null) {
                ibans.add(payment.getOriginatorIban().replace(" ", "").toUpperCase());
            }
        }
        Map<BankSettings, String> banks = new LinkedHashMap<>();
        if (!ibans.isEmpty()) {
            for (Account account : DB.find(Account.class).where().in("iban", ibans).findList()) {
                BankSettings bank = account.getBank();
                if (bank != null && BankUser.findBankUser(bank, user) != null) {
                    banks.put(bank, orderType);
                }
            }
        }
        return new Result(banks);
    }

    private static String orderType(SEPAPaymentData payment, boolean debit, String text) {
        if (debit) {
            String scheme = payment.getDebitType();
            if (scheme == null) {
                scheme = text.contains(">B2B<") ? "B2B" : text.contains(">COR1<") ? "COR1" : "CORE";
            }
            return "B2B".equals(scheme) ? "CDB" : "COR1".equals(scheme) ? "C1C" : "CDD";
        }
        if (text.contains(">INST<")) {
            return "CIP";
        }
        return "URGP".equals(payment.getServiceLevel()) ? "CCU" : "CCT";
    }
}
