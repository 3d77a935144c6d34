package controllers.util;

import de.businesslogics.banking.api.DisplayFileException;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.ApOverwrite;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.banking.payments.api.BankOrderPayment;
import de.businesslogics.banking.payments.api.PaymentApiMessages;
import de.businesslogics.banking.sepa.api.SepaApi;
import de.businesslogics.banking.transfer.api.DisplayMessage;
import de.businesslogics.ebics.client.BTFTranslator;
import de.businesslogics.util.SystemUtils;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import models.BankOrderWithPayments;
import models.payments.PaymentException;
import models.payments.PaymentHandler;

/**
 * An order to send to a bank: the order data in an order file, the bank access that sends it, its order type or
 * business transaction format (BTF) and, for orders made from payments, the payments it holds.
 * <p>
 * Between preparing and signing, an order lives in the temporary folder: its order file and a small description
 * next to it. The string form of an order, {@code BO(<id>)}, names that description; a request string is the
 * string forms of several orders one after the other, so it can be cut after every ')'.
 */
public final class BankOrder {

    private static final String DESCRIPTION_PREFIX = "bankorder_";
    private static final String DESCRIPTION_SUFFIX = ".properties";
    private static final Pattern ORDER_STRING = Pattern.compile("BO\\(([0-9a-f]{32})\\)");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Orders of request strings being sent right now, by their string form. */
    private static final Set<String> ORDERS_IN_TRANSMISSION = ConcurrentHashMap.newKeySet();

    private final String id;
    private final BankUser bankUser;
    private final PaymentTransferType.PmtType pmtType;
    /** The order type or BTF without verification of payee. */
    private final String baseOrderType;
    private String orderType;
    private final File orderFile;
    private final long orderFileSize;
    private final String md5Hash;
    private String originalFileName;
    private final boolean externalFile;
    private final Send recalledOrder;
    private final List<SignedPayment> recalledSignedOrders;
    private final Locale locale;
    private List<PaymentHandler<?>> payments;
    private List<Integer> openPaymentIds = List.of();
    private DisplayMessage displayMessage;
    private String additionalInfo;
    private boolean vopOrder;
    /** Where the file of a directory scanner goes once sent (the folder's archive directory); null: it is deleted. */
    private String archiveDirectory;

    /**
     * An order for a file found by a directory scanner, sent from where it lies (not encrypted); once sent, the file
     * leaves the folder for the scanner's archive directory, or is deleted if it has none.
     *
     * @param originalFileName the name to show for the file; null for the name of the file itself
     * @throws KnownFormatException if the file is in a known format that does not fit the order type
     */
    public BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, File file, String originalFileName,
                     DirectoryScanner scanner, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
        this(newId(), bankUser, pmtType, orderTypeForScanner(bankUser, pmtType, scanner), file, file.length(),
                md5Hash(file), originalFileName != null ? originalFileName : file.getName(), true, null, null, locale);
        if (scanner != null && scanner.getArchiveDirectory() != null && !scanner.getArchiveDirectory().isBlank()) {
            archiveDirectory = FolderFileItem.inWorkspace(scanner.getArchiveDirectory()).getAbsolutePath();
        }
        getDisplayMessage();
    }

    /**
     * An order for an uploaded file, taken over into an order file; the payment type follows from the order type
     * where the bank sends payments with it.
     *
     * @throws IllegalArgumentException if there is no order type
     * @throws KnownFormatException     if the file is in a known format that does not fit the order type
     */
    public BankOrder(BankUser bankUser, String orderOrFileType, File orderFile, long originalFileSize, String md5Hash,
                     String originalFileName, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
        this(newId(), bankUser, SendParameters.getPmtType(bankUser.getBank(), requireOrderType(orderOrFileType)),
                orderOrFileType, orderFile, originalFileSize, md5Hash, originalFileName, false, null, null, locale);
        getDisplayMessage();
    }

    /**
     * An order of the given payment type in an order file, sent with the bank's order type or BTF for it.
     *
     * @throws KnownFormatException if the file is in a known format that does not fit the order type
     */
    public BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, File orderFile, long orderFileSize,
                     String md5Hash, Locale locale) throws DisplayFileException, KnownFormatException, IOException {
        this(newId(), bankUser, pmtType, SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType), orderFile,
                orderFileSize, md5Hash, null, false, null, null, locale);
        getDisplayMessage();
    }

    /**
     * An order recalling a sent order, or some of its payments.
     *
     * @param recalledOrder        the sent order to recall
     * @param recalledSignedOrders the payments of the sent order to recall; null or empty for all of them
     */
    public BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, File orderFile, long orderDataSize,
                     Send recalledOrder, List<SignedPayment> recalledSignedOrders, String md5Hash, Locale locale) {
        this(newId(), bankUser, pmtType, SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType), orderFile,
                orderDataSize, md5Hash, null, false, recalledOrder, recalledSignedOrders, locale);
    }

    /** An order made from payments, with the payments in the order they have in the order file. */
    BankOrder(BankUser bankUser, PaymentTransferType.PmtType pmtType, String orderType, File orderFile,
              long orderFileSize, String md5Hash, List<PaymentHandler<?>> payments, Locale locale) {
        this(newId(), bankUser, pmtType, orderType, orderFile, orderFileSize, md5Hash, null, false, null, null, locale);
        this.payments = new ArrayList<>(payments);
    }

    private BankOrder(String id, BankUser bankUser, PaymentTransferType.PmtType pmtType, String orderType,
                      File orderFile, long orderFileSize, String md5Hash, String originalFileName, boolean externalFile,
                      Send recalledOrder, List<SignedPayment> recalledSignedOrders, Locale locale) {
        this.id = id;
        this.bankUser = bankUser;
        this.pmtType = pmtType;
        this.baseOrderType = orderType;
        this.orderType = orderType;
        this.orderFile = orderFile;
        this.orderFileSize = orderFileSize;
        this.md5Hash = md5Hash;
        this.originalFileName = originalFileName;
        this.externalFile = externalFile;
        this.recalledOrder = recalledOrder;
        this.recalledSignedOrders = recalledSignedOrders;
        this.locale = locale;
    }

    //
    // Loading payments
    //

    /**
     * The open payments of the query with their payment data, for orders to save or payments to modify.
     *
     * @throws PaymentException if the data of a payment can't be read
     */
    public static List<BankOrderPayment<PaymentHandler<?>>> loadPayments(Query<OpenPayment> query, User user)
            throws PaymentException {
        List<BankOrderPayment<PaymentHandler<?>>> result = new ArrayList<>();
        for (OpenPayment payment : query.findList()) {
            if (BankUser.findBankUser(payment.getBank(), user) == null) {
                continue;
            }
            PaymentHandler<?> handler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
            result.add(new BankOrderPayment<>(payment, handler));
        }
        return result;
    }

    /**
     * The open payments of the query the user can sign, with their payment data: those of banks at which the user
     * has a bank access that is ready. Payments of deactivated bank accesses are among them; signing refuses them
     * later (see {@link BankOrderFactory#checkOpenPayments}).
     *
     * @throws PaymentException if the data of a payment can't be read
     */
    public static List<BankOrderPayment<PaymentHandler<?>>> loadPaymentsToSign(Query<OpenPayment> query, User user)
            throws PaymentException {
        List<BankOrderPayment<PaymentHandler<?>>> result = new ArrayList<>();
        Map<Integer, BankUser> bankUsers = new LinkedHashMap<>();
        for (OpenPayment payment : query.findList()) {
            BankSettings bank = payment.getBank();
            if (bank == null) {
                continue;
            }
            BankUser bankUser = bankUsers.computeIfAbsent(bank.getBankId(), k -> BankUser.findBankUser(bank, user));
            if (bankUser == null || bankUser.getState() != BankUser.UserState.READY) {
                continue;
            }
            PaymentHandler<?> handler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
            result.add(new BankOrderPayment<>(payment, handler));
        }
        return result;
    }

    //
    // Order files and request strings
    //

    /**
     * A new, empty order file in the temporary folder, named after the order type, the bank and the time.
     *
     * @param pmtType the payment type of the order data, which gives the file's extension; null if unknown
     */
    public static File createOrderFile(String bankUniqueKey, String orderOrFileType, PaymentTransferType.PmtType pmtType)
            throws IOException {
        File folder = Util.getTempDir();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Failed to create " + folder.getAbsolutePath());
        }
        String base = safeName(orderOrFileType) + "_" + safeName(bankUniqueKey) + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String extension = extensionFor(pmtType);
        for (int i = 1; ; i++) {
            File file = new File(folder, base + "_" + i + extension);
            try {
                Files.createFile(file.toPath());
                return file;
            } catch (FileAlreadyExistsException e) {
                // try the next number
            }
        }
    }

    /**
     * The request string of the orders, their string forms one after the other. Remembers each order with its
     * payments, so the orders can be found again from the request string.
     *
     * @return the request string; null if there are no orders or an order can't be remembered
     */
    public static String getRequestStringForBankOrders(List<BankOrderWithPayments> bankOrders) {
        if (bankOrders == null || bankOrders.isEmpty()) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (BankOrderWithPayments bankOrder : bankOrders) {
            try {
                bankOrder.getBankOrder().store(bankOrder.getOpenPayments());
            } catch (IOException e) {
                BLLoggerPlay.error("Failed to store bank order " + bankOrder.getBankOrder(), e);
                return null;
            }
            result.append(bankOrder.getBankOrder());
        }
        return result.toString();
    }

    /**
     * The order of the string form, if it belongs to one of the user's bank accesses and its order file is still
     * there; else null.
     */
    public static BankOrder fromString(User user, String bankOrderString, Locale locale) throws IOException {
        Matcher matcher = bankOrderString == null ? null : ORDER_STRING.matcher(bankOrderString.trim());
        if (matcher == null || !matcher.matches()) {
            return null;
        }
        String id = matcher.group(1);
        File description = descriptionFile(id);
        if (!description.isFile()) {
            return null;
        }
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(description.toPath(), StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        BankUser bankUser = BankUser.findById(Integer.valueOf(p.getProperty("bankUser")));
        if (bankUser == null || bankUser.getUser() == null || user == null
                || !Objects.equals(bankUser.getUser().getId(), user.getId())) {
            return null;
        }
        File file = new File(p.getProperty("orderFile"));
        if (!file.isFile()) {
            return null;
        }
        String pmtTypeName = p.getProperty("pmtType");
        String recalledOrderId = p.getProperty("recalledOrder");
        Send recalledOrder = recalledOrderId == null ? null : DB.find(Send.class, Integer.valueOf(recalledOrderId));
        List<Integer> recalledPaymentIds = ids(p.getProperty("recalledPayments"));
        List<SignedPayment> recalledPayments = recalledPaymentIds.isEmpty() ? null
                : DB.find(SignedPayment.class).where().idIn(recalledPaymentIds).findList();
        BankOrder order = new BankOrder(id, bankUser,
                pmtTypeName == null ? null : PaymentTransferType.PmtType.valueOf(pmtTypeName), p.getProperty("orderType"),
                file, Long.parseLong(p.getProperty("orderFileSize")), p.getProperty("md5Hash"),
                p.getProperty("originalFileName"), Boolean.parseBoolean(p.getProperty("externalFile")), recalledOrder,
                recalledPayments, locale);
        order.openPaymentIds = ids(p.getProperty("openPayments"));
        order.archiveDirectory = p.getProperty("archiveDirectory");
        return order;
    }

    /**
     * The orders of a request string with their open payments, ready to send: the additional information and the
     * choice of verification of payee of each order as given by the signer.
     *
     * @param additionalInfos additional information per order (in the order of the request string); may be null
     * @param useVop          whether to send each order with verification of payee; may be null
     * @return the orders; empty if none of them is there any more
     * @throws IOException if some of the orders or their payments are not there any more
     */
    public static List<BankOrderWithPayments> getBankOrdersFromRequestString(User user, String requestString,
            List<String> additionalInfos, List<Boolean> useVop, Locale locale)
            throws KnownFormatException, DisplayFileException, IOException {
        List<String> orderStrings = split(requestString);
        List<BankOrderWithPayments> result = new ArrayList<>();
        int missing = 0;
        for (int i = 0; i < orderStrings.size(); i++) {
            BankOrder order = fromString(user, orderStrings.get(i), locale);
            if (order == null) {
                missing++;
                continue;
            }
            if (additionalInfos != null && i < additionalInfos.size() && additionalInfos.get(i) != null
                    && !additionalInfos.get(i).isBlank()) {
                order.additionalInfo = additionalInfos.get(i).trim();
            }
            if (useVop != null && i < useVop.size() && Boolean.TRUE.equals(useVop.get(i))) {
                order.useVerificationOfPayee();
            }
            order.getDisplayMessage();
            List<OpenPayment> openPayments = null;
            if (!order.openPaymentIds.isEmpty()) {
                Map<Integer, OpenPayment> found = DB.find(OpenPayment.class).where().idIn(order.openPaymentIds).findList()
                        .stream().collect(Collectors.toMap(OpenPayment::getId, p -> p));
                if (found.size() != order.openPaymentIds.size()) {
                    throw new IOException(PaymentApiMessages.getString(locale, "BankOrder.paymentsChanged", order.getOrderType()));
                }
                openPayments = order.openPaymentIds.stream().map(found::get).collect(Collectors.toList());
            }
            result.add(new BankOrderWithPayments(order, openPayments));
        }
        if (missing > 0 && !result.isEmpty()) {
            throw new IOException(PaymentApiMessages.getString(locale, "BankOrder.ordersMissing", missing));
        }
        return result;
    }

    /**
     * Marks the orders of the request string as being sent.
     *
     * @return false if one of them is being sent already
     */
    public static boolean checkForDoubleTransmission(String requestString) {
        List<String> orderStrings = split(requestString);
        synchronized (ORDERS_IN_TRANSMISSION) {
            for (String orderString : orderStrings) {
                if (ORDERS_IN_TRANSMISSION.contains(orderString)) {
                    return false;
                }
            }
            ORDERS_IN_TRANSMISSION.addAll(orderStrings);
        }
        return true;
    }

    /** Ends the sending of the orders of the request string (see {@link #checkForDoubleTransmission}). */
    public static void finishedBankOrder(String requestString) {
        synchronized (ORDERS_IN_TRANSMISSION) {
            split(requestString).forEach(ORDERS_IN_TRANSMISSION::remove);
        }
    }

    /** Whether the order of the string form is being sent right now. */
    static boolean isInTransmission(String bankOrderString) {
        return bankOrderString != null && ORDERS_IN_TRANSMISSION.contains(bankOrderString.trim());
    }

    //
    // The order
    //

    public BankUser getBankUser() {
        return bankUser;
    }

    public BankSettings getBank() {
        return bankUser.getBank();
    }

    /** The payment type of the order data; null if the order holds no payments of a known type. */
    public PaymentTransferType.PmtType getPmtType() {
        return pmtType;
    }

    /** The order type or BTF the order is sent with. */
    public String getOrderType() {
        return orderType;
    }

    public File getOrderFile() {
        return orderFile;
    }

    /** The size of the order data in bytes. */
    public long getOrderFileSize() {
        return orderFileSize;
    }

    /** The MD5 hash of the order data, for finding files sent before. */
    public String getMd5Hash() {
        return md5Hash;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    /** Whether the order file lies outside the workspace and is not encrypted. */
    public boolean isExternalFile() {
        return externalFile;
    }

    /** The sent order this order recalls; null if it recalls none. */
    public Send getRecalledOrder() {
        return recalledOrder;
    }

    /** The payments of the recalled order this order recalls; null or empty if it recalls all of them. */
    public List<SignedPayment> getRecalledSignedOrders() {
        return recalledSignedOrders;
    }

    /** The additional information the signer gave the order; null if none. */
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /** Whether the order is sent with verification of payee. */
    public boolean isVopOrder() {
        return vopOrder;
    }

    /** The order data as the signer is shown it. */
    public DisplayMessage getDisplayMessage() throws DisplayFileException, KnownFormatException, IOException {
        if (displayMessage == null) {
            try (InputStream in = openOrderData()) {
                displayMessage = DisplayMessage.create(bankUser, orderType,
                        originalFileName != null ? originalFileName : orderFile.getName(), in, locale);
            }
        }
        return displayMessage;
    }

    /** The text of the display message; the reason instead if it can't be made. */
    public String getDisplayText(Locale locale) {
        StringBuilder buffer = new StringBuilder();
        try {
            getDisplayMessage().getSigningInfo().appendText(locale, buffer);
        } catch (DisplayFileException | KnownFormatException | IOException e) {
            buffer.append(e.getLocalizedMessage());
        }
        return buffer.toString();
    }

    /**
     * The payments of the order: those it was made from, else those read from the order data; empty if the order
     * holds no payments of a known type or they can't be read.
     */
    public List<PaymentHandler<?>> getPayments() {
        try {
            return loadOrderPayments();
        } catch (PaymentException | IOException e) {
            BLLoggerPlay.error("Failed to read the payments of bank order " + this, e);
            return Collections.emptyList();
        }
    }

    /**
     * Checks the order before it is signed: the order data fits the order type, and each payment has an amount, an
     * originator account known at the bank, a valid recipient account and, for salaries, the user's permission;
     * the payments of an account stay within the amount limit of the bank access. The first problem found goes to
     * the handler.
     */
    public void checkPaymentInformation(User user, Locale locale, BankOrderCheckHandler checkHandler) {
        try {
            getDisplayMessage();
        } catch (DisplayFileException | KnownFormatException | IOException e) {
            checkHandler.handleException(e);
            if (checkHandler.hasError() || !(e instanceof KnownFormatException)) {
                return;
            }
        }
        List<PaymentHandler<?>> orderPayments;
        try {
            orderPayments = loadOrderPayments();
        } catch (PaymentException | IOException e) {
            checkHandler.handleException(e);
            return;
        }
        Map<Account, BigDecimal> sums = new LinkedHashMap<>();
        for (PaymentHandler<?> payment : orderPayments) {
            BigDecimal amount = payment.getAmount();
            if (amount == null || amount.signum() <= 0) {
                checkHandler.invalidAmount();
                return;
            }
            if (payment.isSalaryPayment() && !Util.sendSalaries(user)) {
                checkHandler.noSalaryPermission();
                return;
            }
            Account account = payment.getOriginatorAccount(getBank());
            if (account == null) {
                checkHandler.unknownOriginatorAccount(payment.getOriginatorAccount());
                return;
            }
            if (!payment.checkRecipientAccount()) {
                checkHandler.invalidBankConnection(payment.getRecipientAccount());
                return;
            }
            sums.merge(account, amount, BigDecimal::add);
        }
        for (Map.Entry<Account, BigDecimal> sum : sums.entrySet()) {
            ApOverwrite overwrite = ApOverwrite.findByBankAndAccount(bankUser, sum.getKey());
            if (overwrite != null && overwrite.getAmountLimit() != null
                    && sum.getValue().compareTo(overwrite.getAmountLimit()) > 0) {
                checkHandler.exceededAmount(PaymentApiMessages.getString(locale, "BankOrder.amountLimitExceeded",
                        Account.getDefaultDisplayName(sum.getKey()), overwrite.getAmountLimit().toPlainString(),
                        sum.getValue().toPlainString()));
                return;
            }
        }
    }

    /**
     * Records the sent order: the order data goes into the workspace, a sent order entry is stored with the order
     * number the bank gave, and each payment of the order becomes a signed payment of it. The order can't be found
     * from its string form any more afterwards. Problems with the payments are reported to the result handler.
     *
     * @param orderId      the order number the bank gave
     * @param hasPayments  whether the order was made from open payments
     * @param pmtType      the payment type to record; null for the order's own
     * @param openPayments the open payments the order was made from, in the order of the order data; may be null
     * @param csvMd5Hash   the MD5 hash of the CSV file the order was converted from; null if there was none
     * @param ipAddress    the address the order was signed from
     * @param state        the state of the sent order
     */
    public Send storeSend(String orderId, boolean hasPayments, BankOrderResultHandler resultHandler,
                          PaymentTransferType.PmtType pmtType, List<OpenPayment> openPayments, String csvMd5Hash,
                          String ipAddress, Send.State state) throws IOException {
        User user = bankUser.getUser();
        BankSettings bank = getBank();
        Send send = new Send();
        send.setBank(bank);
        send.setUser(user);
        send.setSendingUser(user);
        send.setSender(user.getName());
        send.setSent(new Date());
        send.setState(state != null ? state : Send.State.SENT);
        send.setOrderNumber(orderId);
        send.setPmtType(pmtType != null ? pmtType : this.pmtType);
        if (BTFTranslator.isBTFString(orderType)) {
            send.setOrderType("BTU");
            send.setFileType(orderType);
        } else {
            send.setOrderType(orderType);
        }
        send.setOriginalSendType(orderType);
        send.setOrigFileName(originalFileName);
        send.setHash(csvMd5Hash != null ? csvMd5Hash : md5Hash);
        send.setSize(orderFileSize);
        try {
            DisplayMessage.SigningInfo info = getDisplayMessage().getSigningInfo();
            send.setAmount(info.getAmount());
            send.setCurrency(info.getCurrency());
        } catch (DisplayFileException | KnownFormatException e) {
            BLLoggerPlay.warning("No amount for sent order " + orderId + ": " + e.getMessage());
        }
        List<PaymentHandler<?>> orderPayments = getPayments();
        Set<Account> accounts = new java.util.HashSet<>();
        for (PaymentHandler<?> payment : orderPayments) {
            accounts.add(payment.getOriginatorAccount(bank));
        }
        if (accounts.size() == 1) {
            send.setAccount(accounts.iterator().next());
        }
        send.setFile(takeOverOrderData(user));
        send.save();
        BLLoggerPlay.info("Stored sent order " + orderId + " (" + orderType + ") of user " + user.getName()
                + " at " + bank.getDisplayName() + ", signed from " + ipAddress + ".");
        storeSignedPayments(send, orderPayments, hasPayments ? openPayments : null, resultHandler);
        if (externalFile) {
            leaveFolder();
        }
        Files.deleteIfExists(descriptionFile(id).toPath());
        return send;
    }

    /** Takes the sent file of a directory scanner out of its folder: into the archive directory, else deleted. */
    private void leaveFolder() {
        try {
            if (archiveDirectory == null) {
                Files.deleteIfExists(orderFile.toPath());
            } else {
                File dir = new File(archiveDirectory);
                Files.createDirectories(dir.toPath());
                Files.move(orderFile.toPath(), new File(dir, orderFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            BLLoggerPlay.error("The sent file " + orderFile.getAbsolutePath() + " could not be taken out of its folder.", e);
        }
    }

    /** The order could not be sent: its order file stays for another attempt. */
    public void handleSendFailed() {
        displayMessage = null;
        BLLoggerPlay.warning("Bank order " + this + " (" + orderType + ") to " + getBank().getDisplayName()
                + " was not sent; its order file " + orderFile.getName() + " stays for another attempt.");
    }

    /** Removes the order file (unless it is an external one) and the description of an order that won't be sent. */
    void discard() {
        if (!externalFile && orderFile.exists() && !orderFile.delete()) {
            orderFile.deleteOnExit();
        }
        try {
            Files.deleteIfExists(descriptionFile(id).toPath());
        } catch (IOException e) {
            BLLoggerPlay.warning("Failed to delete the description of bank order " + this, e);
        }
    }

    /** The ids of the open payments the order was made from, as remembered with it. */
    List<Integer> getOpenPaymentIds() {
        return openPaymentIds;
    }

    /** The string form, BO(id). */
    @Override
    public String toString() {
        return "BO(" + id + ")";
    }

    //
    // Helpers
    //

    /** Switches to the bank's order type or BTF with verification of payee for the payment type, if it has one. */
    private void useVerificationOfPayee() {
        if (pmtType == null) {
            return;
        }
        String vopType = SendParameters.getTransferTypeVopByBank(getBank(), pmtType);
        if (vopType != null) {
            orderType = vopType;
            vopOrder = true;
            displayMessage = null;
        }
    }

    private List<PaymentHandler<?>> loadOrderPayments() throws PaymentException, IOException {
        if (payments == null) {
            if (pmtType == null || !PaymentHandler.isHandlerPresent(pmtType)) {
                payments = new ArrayList<>();
            } else {
                try (InputStream in = openOrderData()) {
                    payments = new ArrayList<>(PaymentHandler.getHandlers(in, pmtType, getBank().getCountryCode()));
                }
            }
        }
        return payments;
    }

    private InputStream openOrderData() throws IOException {
        if (externalFile) {
            return Files.newInputStream(orderFile.toPath());
        }
        try {
            return EncryptData.getInstance().openInputStream(orderFile);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // the workspace's data key is not available
            throw new IOException("Failed to open order file " + orderFile.getName() + ": " + e.getMessage(), e);
        }
    }

    private static OutputStream openEncrypted(File file) throws IOException {
        try {
            return EncryptData.getInstance().openOutputStream(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // the workspace's data key is not available
            throw new IOException("Failed to write " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Moves the order file into the workspace; an external file is copied there, encrypted. */
    private WorkspaceFile takeOverOrderData(User user) throws IOException {
        File source = orderFile;
        if (externalFile) {
            source = Util.createTempFile("sent", ".dat", true);
            try (InputStream in = Files.newInputStream(orderFile.toPath());
                 OutputStream out = openEncrypted(source)) {
                in.transferTo(out);
            }
        }
        try {
            return WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.SENT_ORDER, source, orderFileSize, user,
                    getBank().getTenant());
        } catch (java.io.UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** Stores each payment as a signed payment of the sent order, paired with its open payment where known. */
    private void storeSignedPayments(Send send, List<PaymentHandler<?>> orderPayments, List<OpenPayment> openPayments,
                                     BankOrderResultHandler resultHandler) {
        boolean paired = openPayments != null && openPayments.size() == orderPayments.size();
        User user = bankUser.getUser();
        for (int i = 0; i < orderPayments.size(); i++) {
            PaymentHandler<?> payment = orderPayments.get(i);
            OpenPayment openPayment = paired ? openPayments.get(i) : null;
            try {
                SignedPayment signedPayment = new SignedPayment();
                signedPayment.setSend(send);
                signedPayment.setPmtType(openPayment != null ? openPayment.getPmtType()
                        : payment.getPaymentType(send.getPmtType()));
                signedPayment.setAccount(openPayment != null && openPayment.getAccount() != null
                        ? openPayment.getAccount() : payment.getOriginatorAccount(getBank()));
                signedPayment.setManualPayment(openPayment != null);
                signedPayment.setCreatedUser(openPayment != null && openPayment.getCreator() != null
                        ? openPayment.getCreator() : user);
                if (openPayment != null) {
                    signedPayment.setFolder(openPayment.getFolder());
                }
                payment.updateSignedPayment(signedPayment);
                signedPayment.save();
            } catch (PaymentException | RuntimeException e) {
                BLLoggerPlay.error("Failed to store payment " + (i + 1) + " of sent order " + send.getOrderNumber(), e);
                resultHandler.paymentNotStored(send, i + 1, e);
            }
        }
    }

    /** Writes the description of the order next to its order file. */
    private void store(List<OpenPayment> openPayments) throws IOException {
        Properties p = new Properties();
        p.setProperty("bankUser", String.valueOf(bankUser.getId()));
        if (pmtType != null) {
            p.setProperty("pmtType", pmtType.name());
        }
        if (baseOrderType != null) {
            p.setProperty("orderType", baseOrderType);
        }
        p.setProperty("orderFile", orderFile.getAbsolutePath());
        p.setProperty("orderFileSize", String.valueOf(orderFileSize));
        if (md5Hash != null) {
            p.setProperty("md5Hash", md5Hash);
        }
        if (originalFileName != null) {
            p.setProperty("originalFileName", originalFileName);
        }
        p.setProperty("externalFile", String.valueOf(externalFile));
        if (archiveDirectory != null) {
            p.setProperty("archiveDirectory", archiveDirectory);
        }
        if (recalledOrder != null) {
            p.setProperty("recalledOrder", String.valueOf(recalledOrder.getId()));
        }
        if (recalledSignedOrders != null && !recalledSignedOrders.isEmpty()) {
            p.setProperty("recalledPayments", recalledSignedOrders.stream().map(s -> String.valueOf(s.getId()))
                    .collect(Collectors.joining(",")));
        }
        if (openPayments != null && !openPayments.isEmpty()) {
            openPaymentIds = openPayments.stream().map(OpenPayment::getId).filter(Objects::nonNull).toList();
            p.setProperty("openPayments", openPaymentIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        try (Writer writer = Files.newBufferedWriter(descriptionFile(id).toPath(), StandardCharsets.UTF_8)) {
            p.store(writer, "bank order");
        }
    }

    private static File descriptionFile(String id) {
        return new File(Util.getTempDir(), DESCRIPTION_PREFIX + id + DESCRIPTION_SUFFIX);
    }

    /** The string forms of the orders of a request string. */
    private static List<String> split(String requestString) {
        if (requestString == null || requestString.isEmpty()) {
            return List.of();
        }
        return Arrays.stream(requestString.split("(?<=\\))")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static List<Integer> ids(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        return Arrays.stream(text.split(",")).map(String::trim).map(Integer::valueOf).toList();
    }

    private static String newId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String requireOrderType(String orderOrFileType) {
        if (orderOrFileType == null || orderOrFileType.isBlank()) {
            throw new IllegalArgumentException("No order type for the bank order");
        }
        return orderOrFileType;
    }

    private static String orderTypeForScanner(BankUser bankUser, PaymentTransferType.PmtType pmtType,
                                              DirectoryScanner scanner) {
        if (scanner != null && scanner.getOrderOrFileType() != null) {
            return scanner.getOrderOrFileType();
        }
        return SendParameters.getTransferTypeByBank(bankUser.getBank(), pmtType);
    }

    private static String md5Hash(File file) throws IOException {
        try {
            return SystemUtils.calculateMD5Hash(file);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 is not available", e);
        } catch (java.io.UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private static String safeName(String text) {
        if (text == null || text.isEmpty()) {
            return "order";
        }
        return text.replaceAll("[^A-Za-z0-9.-]+", "_");
    }

    private static String extensionFor(PaymentTransferType.PmtType pmtType) {
        if (pmtType == null) {
            return ".dat";
        }
        if (SepaApi.isCreditPmtType(pmtType) || SepaApi.isDebitPmtType(pmtType)
                || pmtType == PaymentTransferType.PmtType.C55_CALLBACK
                || pmtType == PaymentTransferType.PmtType.C55_SDD_CALLBACK) {
            return ".xml";
        }
        return ".txt";
    }
}
