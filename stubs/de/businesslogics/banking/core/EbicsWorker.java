/**
 * Stand-in for the maker's banking library: EBICS orders of one bank user. The bank's server can't be reached from
 * here; the bank is the {@link StandInBank}'s folder: an order to send is stored in its outbox under a new order number,
 * counts as transmitted and gets an entry of the customer protocol; a lock request is recorded there as well, and
 * downloads take the files waiting there. The initialisation makes the bank user's RSA keys, sends their public
 * parts (INI, HIA), writes the INI letter as PDF (OpenPDF) and fetches the bank's keys (HPB).
 */
package de.businesslogics.banking.core;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.io.ContentFactory;
import de.businesslogics.zkasecurity.InvalidPasswordException;
import de.businesslogics.zkasecurity.KeyStore;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.time.LocalDateTime;
import java.util.List;

public class EbicsWorker {

    private final BankUser bankUser;
    private final File keyDirectory;
    /** The key pairs made by {@link #createUserKeys}: signature, authentication, encryption. */
    private KeyPair[] newKeys;

    /** A public key of the bank as fetched with HPB: its version (E002, X002) and its hash. */
    public record BankKey(String version, String hash) {
    }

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
     * Signs (HVE) or cancels (HVS) an order waiting for distributed signatures at the bank: the bank counts the
     * signature or drops the order (see {@link StandInBank}) and records the order in its outbox and the customer
     * protocol.
     *
     * @return the order number of the HVE or HVS order
     */
    public String sendDsOperation(String hvType, String orderId, String orderType) throws IOException {
        StandInBank.dsOperation(bankUser.getBank(), orderId, bankUser.getDefaultUser(), "HVE".equals(hvType));
        String orderNumber = nextOrderNumber();
        record(hvType, orderNumber, null, "order " + orderId + " (" + orderType + ")");
        StandInBank.protocol(bankUser.getBank(), orderNumber, hvType, bankUser.getDefaultUser(), true);
        return orderNumber;
    }

    /**
     * Fetches the order data (HVD) or the detail list (HVT) of an order waiting for distributed signatures at the
     * bank into the directory; null if the bank has none.
     */
    public File downloadOrderDetails(String hvType, String orderId, File targetDir) throws IOException {
        return StandInBank.orderDetails(bankUser.getBank(), hvType, orderId, targetDir);
    }

    /** Locks the user at the bank (SPR order with the existing signature key); recorded in the outbox. */
    public void lockUserWithExistingSignature() throws IOException, EbicsException {
        record("SPR", nextOrderNumber(), null, "lock of user " + bankUser.getDefaultUser());
        StandInBank.lock(bankUser.getBank(), bankUser.getDefaultUser());
    }

    /**
     * Makes the bank user's RSA key pairs in the given lengths and sets their private keys on the bank user (the
     * signature key protected by the password); the caller saves the bank user.
     */
    public void createUserKeys(char[] password, int sigKeyLength, int authKeyLength, int encKeyLength)
            throws GeneralSecurityException, InvalidPasswordException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        newKeys = new KeyPair[3];
        int[] lengths = {sigKeyLength, authKeyLength, encKeyLength};
        for (int i = 0; i < 3; i++) {
            generator.initialize(lengths[i]);
            newKeys[i] = generator.generateKeyPair();
        }
        bankUser.setSigKey(KeyStore.encryptData(newKeys[0].getPrivate().getEncoded(), password));
        bankUser.setAuthKey(newKeys[1].getPrivate().getEncoded());
        bankUser.setEncrKey(newKeys[2].getPrivate().getEncoded());
    }

    /** Sends the public signature key of the keys just made (INI). */
    public void sendINI() throws IOException {
        record("INI", "", null, "signature key " + bankUser.getSignatureVersion());
        StandInBank.receiveKey(bankUser.getBank(), bankUser.getDefaultUser(), bankUser.getSignatureVersion(), newKeys[0].getPublic());
    }

    /** Sends the public authentication and encryption keys of the keys just made (HIA). */
    public void sendHIA() throws IOException {
        record("HIA", "", null, "authentication key X002, encryption key E002");
        StandInBank.receiveKey(bankUser.getBank(), bankUser.getDefaultUser(), "X002", newKeys[1].getPublic());
        StandInBank.receiveKey(bankUser.getBank(), bankUser.getDefaultUser(), "E002", newKeys[2].getPublic());
    }

    /** Writes the INI letter of the keys just made (the letter the bank gets on paper) as PDF; returns its file. */
    public File createINILetter() throws IOException, GeneralSecurityException {
        BankSettings bank = bankUser.getBank();
        File file = getINILetter(keyDirectory, bank);
        Files.createDirectories(file.getParentFile().toPath());
        Document document = new Document();
        try (FileOutputStream out = new FileOutputStream(file)) {
            PdfWriter.getInstance(document, out);
            document.open();
            document.add(new Paragraph("INI letter"));
            document.add(new Paragraph("Bank: " + bank.getDisplayName() + ", host ID " + bank.getHostId()));
            document.add(new Paragraph("Customer ID: " + bank.getCustomerId() + ", user ID: " + bankUser.getDefaultUser()));
            document.add(new Paragraph("Date: " + LocalDate.now()));
            String[] versions = {bankUser.getSignatureVersion(), "X002", "E002"};
            for (int i = 0; i < 3; i++) {
                RSAPublicKey key = (RSAPublicKey) newKeys[i].getPublic();
                document.add(new Paragraph(versions[i] + " (" + key.getModulus().bitLength() + " bits), hash: " + keyHash(key)));
            }
            document.add(new Paragraph("Signature: ______________________"));
            document.close();
        } catch (DocumentException e) {
            throw new IOException(e);
        }
        return file;
    }

    /** Fetches the bank's public keys (HPB), which the bank hands out once it has the user's INI and HIA. */
    public List<BankKey> downloadHPB() throws IOException, GeneralSecurityException, EbicsException {
        record("HPB", "", null, "download of the bank's keys");
        List<BankKey> result = new ArrayList<>();
        for (var entry : StandInBank.bankKeys(bankUser.getBank(), bankUser.getDefaultUser()).entrySet()) {
            result.add(new BankKey(entry.getKey(), keyHash(entry.getValue())));
        }
        return result;
    }

    /** The hash of a public key as EBICS prints it: SHA-256 over exponent and modulus in hex, upper case. */
    public static String keyHash(PublicKey publicKey) throws GeneralSecurityException {
        RSAPublicKey key = (RSAPublicKey) publicKey;
        String text = key.getPublicExponent().toString(16) + " " + key.getModulus().toString(16);
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Downloads the customer and subscriber data (HTD) of the bank user that wait at the bank and stores them
     * (accounts, order types, the subscriber and its permissions); the download is recorded in the outbox.
     *
     * @return whether stored data changed
     */
    public boolean downloadHTD() throws IOException, EbicsException {
        record("HTD", "", null, "download of customer and subscriber data");
        Path dir = Files.createTempDirectory("htd");
        List<File> files = download("HTD", dir.toFile());
        for (File file : files) {
            HtdData.store(bankUser, file);
            Files.delete(file.toPath());
        }
        Files.delete(dir);
        return !files.isEmpty();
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
        List<BankUser> signingUsers = new ArrayList<>();
        for (EbicsWorker signer : transportOnly || signers == null ? new EbicsWorker[0] : signers) {
            signingUsers.add(signer.bankUser);
        }
        if (!StandInBank.holdReceived(bankUser, orderNumber, type, signingUsers, Files.size(target))) {
            StandInBank.protocol(bankUser.getBank(), orderNumber, type, bankUser.getDefaultUser(), true);
        }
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
     * out once, and refuses a type the bank user isn't permitted.
     */
    public List<File> download(String orderType, File targetDir) throws IOException, EbicsException {
        StandInBank.checkDownload(bankUser, orderType);
        return StandInBank.take(bankUser.getBank(), orderType, targetDir, bankUser.getDefaultUser());
    }

    private Path outbox() throws IOException {
        return StandInBank.outbox(bankUser.getBank());
    }

    /**
     * The next order number of the customer at the bank, counted on from the last one any of its bank users got: a letter
     * and three base-36 digits, A000 to Z ZZZ, then from the start.
     */
    private String nextOrderNumber() {
        synchronized (EbicsWorker.class) {
            // other workers of the bank's users may have counted since this one's copy was loaded; all keep the last number,
            // so that it stays the highest after Z ZZZ
            List<BankUser> customer = io.ebean.DB.find(BankUser.class).where().eq("bank", bankUser.getBank()).findList();
            String last = customer.stream().map(BankUser::getOrderNumber).filter(n -> n != null && n.matches("[A-Z][A-Z0-9]{3}"))
                    .max(String::compareTo).orElse(null);
            int next = 0;
            if (last != null) {
                next = ((last.charAt(0) - 'A') * 36 * 36 * 36 + Integer.parseInt(last.substring(1), 36) + 1)
                        % (26 * 36 * 36 * 36);
            }
            String digits = Integer.toString(next % (36 * 36 * 36), 36).toUpperCase();
            String number = (char) ('A' + next / (36 * 36 * 36)) + "000".substring(digits.length()) + digits;
            for (BankUser user : customer) {
                user.setOrderNumber(number);
                user.save();
            }
            bankUser.setOrderNumber(number);
            return number;
        }
    }
}
