/**
 * Stand-in for the maker's banking library: EBICS orders of one bank user. The bank's server can't be reached from
 * here; the bank is the {@link StandInBank}'s folder: an order to send is stored in its outbox under a new order number,
 * counts as transmitted and gets an entry of the customer protocol; a lock request is recorded there as well, and
 * downloads take the files waiting there.
 */
package de.businesslogics.banking.core;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.io.ContentFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.util.List;

public class EbicsWorker {

    private final BankUser bankUser;
    private final File keyDirectory;

    /**
     * @param bankUser the bank user whose orders this worker makes
     * @param keyDirectory the key directory of the user (holds INI letters and the outbox)
     */
    public EbicsWorker(BankUser bankUser, File keyDirectory) {
        this.bankUser = bankUser;
        this.keyDirectory = keyDirectory;
    }

    /** The INI letter of a bank in the given key directory (file of older versions). */
    public static File getINILetter(File keyDirectory, BankSettings bank) {
        return new File(new File(keyDirectory, bank.getUniqueKey()), "INILetter.pdf");
    }

    /** Sends a file with a classic order type; returns the order number. */
    public String sendFile(ContentFactory content, String fileName, String orderType, EbicsWorker[] signers,
                           boolean transportOnly, String additionalInfo)
            throws IOException, GeneralSecurityException, EbicsException, TransmittedException {
        if (orderType == null || !orderType.matches("[A-Z0-9]{3}")) {
            throw new IOException("Invalid order type: " + orderType);
        }
        return store(content, fileName, orderType, signers, transportOnly, additionalInfo);
    }

    /** Sends a file with an EBICS 3.0 business transaction format; returns the order number. */
    public String sendFile30(ContentFactory content, String fileName, RestrictedServiceType service, EbicsWorker[] signers,
                             boolean transportOnly, String additionalInfo)
            throws IOException, GeneralSecurityException, EbicsException, TransmittedException {
        if (service == null) {
            throw new IOException("Missing business transaction format");
        }
        return store(content, fileName, service.toString(), signers, transportOnly, additionalInfo);
    }

    /**
     * Signs (HVE) or cancels (HVS) an order waiting for distributed signatures at the bank: the bank records the
     * order in its outbox and the customer protocol.
     *
     * @return the order number of the HVE or HVS order
     */
    public String sendDsOperation(String hvType, String orderId, String orderType) throws IOException {
        String orderNumber = nextOrderNumber();
        record(hvType, orderNumber, null, "order " + orderId + " (" + orderType + ")");
        StandInBank.protocol(bankUser.getBank(), orderNumber, hvType, bankUser.getDefaultUser(), true);
        return orderNumber;
    }

    /** Locks the user at the bank (SPR order with the existing signature key); recorded in the outbox. */
    public void lockUserWithExistingSignature() throws IOException, EbicsException {
        record("SPR", nextOrderNumber(), null, "lock of user " + bankUser.getDefaultUser());
    }

    /**
     * Downloads the customer and subscriber data (HTD) of the bank user and stores what changed; the bank's server
     * can't be reached from here, so the download is recorded in the outbox and brings nothing new.
     *
     * @return whether stored data changed
     */
    public boolean downloadHTD() throws IOException, EbicsException {
        record("HTD", "", null, "download of customer and subscriber data");
        return false;
    }

    /**
     * Downloads the customer data with all subscribers of the customer (HKD) and stores what changed; recorded in
     * the outbox like {@link #downloadHTD()}, bringing nothing new.
     *
     * @return whether stored data changed
     */
    public boolean downloadHKD() throws IOException, EbicsException {
        record("HKD", "", null, "download of customer data");
        return false;
    }

    private String store(ContentFactory content, String fileName, String type, EbicsWorker[] signers,
                         boolean transportOnly, String additionalInfo) throws IOException, TransmittedException {
        String orderNumber = nextOrderNumber();
        Path target = outbox().resolve(orderNumber + ".dat");
        try (InputStream in = content.getContent()) {
            if (in == null) {
                throw new IOException("No content for order " + type);
            }
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Files.deleteIfExists(target);
            throw e;
        }
        int signatures = signers == null ? 0 : signers.length;
        record(type, orderNumber, fileName, (transportOnly ? "transport signature" : signatures + " signature(s)")
                + (additionalInfo == null ? "" : ", " + additionalInfo));
        StandInBank.protocol(bankUser.getBank(), orderNumber, type, bankUser.getDefaultUser(), true);
        return orderNumber;
    }

    private void record(String type, String orderNumber, String fileName, String details) throws IOException {
        try (Writer w = Files.newBufferedWriter(outbox().resolve("orders.log"), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            w.write(LocalDateTime.now() + "\t" + orderNumber + "\t" + type + "\t" + bankUser.getDefaultUser() + "\t"
                    + (fileName == null ? "" : fileName) + "\t" + details + System.lineSeparator());
        }
    }

    /**
     * Downloads the files of the order or file type that wait at the bank into the directory; the bank hands each
     * out once.
     */
    public List<File> download(String orderType, File targetDir) throws IOException {
        return StandInBank.take(bankUser.getBank(), orderType, targetDir);
    }

    private Path outbox() throws IOException {
        return StandInBank.outbox(bankUser.getBank());
    }

    /** The next order number of the bank user: a letter and three base-36 digits, A000 to Z ZZZ, then from the start. */
    private String nextOrderNumber() {
        synchronized (EbicsWorker.class) {
            String last = bankUser.getOrderNumber();
            int next = 0;
            if (last != null && last.matches("[A-Z][A-Z0-9]{3}")) {
                next = ((last.charAt(0) - 'A') * 36 * 36 * 36 + Integer.parseInt(last.substring(1), 36) + 1)
                        % (26 * 36 * 36 * 36);
            }
            String digits = Integer.toString(next % (36 * 36 * 36), 36).toUpperCase();
            String number = (char) ('A' + next / (36 * 36 * 36)) + "000".substring(digits.length()) + digits;
            bankUser.setOrderNumber(number);
            bankUser.save();
            return number;
        }
    }
}
