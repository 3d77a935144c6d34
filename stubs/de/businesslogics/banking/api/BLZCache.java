/**
 * Stand-in for the maker's banking library: the German bank code directory (Bundesbank file data/blz.txt in the workspace,
 * else the blz.properties that hbci4j-core ships), with IBANs built from bank code and account number.
 */
package de.businesslogics.banking.api;

import de.businesslogics.account.BankInfo;
import de.businesslogics.account.Result;
import de.businesslogics.account.iban.SEPABankConnection;
import de.businesslogics.util.BLLogger;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.iban4j.CountryCode;
import org.iban4j.Iban;

public final class BLZCache {

    /** The loaded directory; null until {@link #initialize}. */
    public static BLZCache CACHE;

    private final Map<String, BankInfo> banks;

    private BLZCache(Map<String, BankInfo> banks) {
        this.banks = banks;
    }

    /**
     * Loads the directory from data/blz.txt (fixed columns as published by the Bundesbank: bank code 1-8,
     * marker 9, name 10-67, BIC 140-150; only the main entry, marker 1, of each code is taken); without that file, from
     * blz.properties on the class path (UTF-8, "bank code=name|town|BIC|..." a line).
     */
    public static synchronized void initialize(File workspaceDir, BLLogger logger) {
        Map<String, BankInfo> banks = new LinkedHashMap<>();
        File file = new File(new File(workspaceDir, "data"), "blz.txt");
        if (file.isFile()) {
            try (BufferedReader in = Files.newBufferedReader(file.toPath(), Charset.forName("ISO-8859-1"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.length() < 150 || line.charAt(8) != '1') {
                        continue;
                    }
                    String code = line.substring(0, 8);
                    String name = line.substring(9, 67).trim();
                    String bic = line.substring(139, 150).trim();
                    banks.putIfAbsent(code, new BankInfo(code, name, bic.isEmpty() ? null : bic));
                }
            } catch (IOException e) {
                if (logger != null) {
                    logger.warning("Failed to read the bank code directory " + file.getAbsolutePath() + ": " + e.getMessage());
                }
            }
        } else {
            try (InputStream in = BLZCache.class.getResourceAsStream("/blz.properties")) {
                if (in != null) {
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().sorted().forEach(line -> {
                        String[] fields = line.split("[=|]", -1);
                        if (fields.length > 3) {
                            banks.putIfAbsent(fields[0], new BankInfo(fields[0], fields[1], fields[3].isEmpty() ? null : fields[3]));
                        }
                    });
                } else if (logger != null) {
                    logger.warning("No bank code directory at " + file.getAbsolutePath());
                }
            } catch (IOException e) {
                if (logger != null) {
                    logger.warning("Failed to read the bank code directory blz.properties: " + e.getMessage());
                }
            }
        }
        CACHE = new BLZCache(banks);
    }

    public BankInfo findByBankCode(String bankCode) {
        return bankCode == null ? null : banks.get(bankCode.trim());
    }

    public Collection<BankInfo> getAllBankInfos() {
        return Collections.unmodifiableCollection(banks.values());
    }

    /** The name of the bank with the code, or null. */
    public static String getBankName(String bankCode) {
        BankInfo info = cache().findByBankCode(bankCode);
        return info == null ? null : info.getName();
    }

    /** The name of the bank of a German IBAN, or null. */
    public static String getBankNameFromIBAN(String iban) {
        if (iban == null) {
            return null;
        }
        String compact = iban.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        if (compact.length() != 22 || !compact.startsWith("DE")) {
            return null;
        }
        return getBankName(compact.substring(4, 12));
    }

    /** IBAN and BIC of a German account, or null if bank code or account number are unusable. */
    public static SEPABankConnection getSEPABankConnection(String bankCode, String accountNumber) {
        if (checkAccountNumber(bankCode, accountNumber) == Result.INVALID) {
            return null;
        }
        String iban = new Iban.Builder().countryCode(CountryCode.DE).bankCode(bankCode.trim())
                .accountNumber(accountNumber.trim()).leftPadding(true).build().toString();
        BankInfo info = cache().findByBankCode(bankCode.trim());
        return new SEPABankConnection(iban, info == null ? null : info.getBicCode());
    }

    /**
     * Checks form and bank code of a German account number; the banks' own check digit methods are not
     * known here, so a well-formed number at a known bank counts as valid.
     */
    public static Result checkAccountNumber(String bankCode, String accountNumber) {
        if (bankCode == null || accountNumber == null || !bankCode.trim().matches("\\d{8}")
                || !accountNumber.trim().matches("\\d{1,10}") || accountNumber.trim().matches("0+")) {
            return Result.INVALID;
        }
        BLZCache cache = cache();
        if (cache.banks.isEmpty()) {
            return Result.UNKNOWN;
        }
        return cache.findByBankCode(bankCode.trim()) == null ? Result.INVALID : Result.VALID;
    }

    private static BLZCache cache() {
        if (CACHE == null) {
            initialize(Util.WORKSPACEDIR, null);
        }
        return CACHE;
    }
}
