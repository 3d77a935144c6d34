/**
 * Stand-in for the bank's EBICS server, which can't be had here: a folder per bank on this machine, reached through
 * {@link EbicsWorker}. No EBICS messages are exchanged; the folder is the bank.
 * <p>
 * The folder of a bank is {@code <root>/<bank's unique key, e.g. bank3>}; the root is the system property
 * {@code bl.standinbank.dir}, else {@code standinbank} in the workspace. In it:
 * <ul>
 * <li>{@code outbox/}: the orders the bank received, {@code <order number>.dat} byte for byte, and {@code orders.log}
 * (time, order number, order type, EBICS user, file name, details; tab-separated, one line per order);</li>
 * <li>{@code download/<order or file type>/}: files waiting for download (any name, handed out in name order); a
 * download hands each file out once and removes it;</li>
 * <li>{@code protocol.log}: the customer protocol entries not yet handed out, one per received order or step of
 * distributed signature (time, order number, order type, EBICS user, partner, accepted, HAC action, reason code). A
 * download of HAC hands them out as a pain.002 document, one {@code OrgnlPmtInfAndSts} per entry:
 * {@code OrgnlPmtInfId} the action ({@code ORDER_HAC_FINAL_POS} accepted, {@code ORDER_HAC_FINAL_NEG} refused, or
 * the step), {@code StsRsnInf/Orgtr/Id/OrgId/Othr/Id} the EBICS user, {@code Rsn/Cd} the reason (DS06 or DS07 for a
 * received order), and {@code AddtlInf} lines {@code Order ID=}, {@code Order type=}, {@code Time stamp=} (ISO) and
 * {@code Partner ID=}; a download of PTK hands them out as text, one line per entry
 * ({@code dd.MM.yyyy HH:mm:ss order number order type user accepted|refused}).</li>
 * <li>{@code veu/<order id>}: the orders the bank holds for distributed signatures (order type, signatures required,
 * signatures done, partner, submitting user's id and name, submission time, data size, ready to be signed, the users
 * who signed here), as the HVU answers put under {@code download/HVU/} list them, and the orders it received signed
 * only with one first or second signature (A, B), which need two ({@code VEU_FORWARDING} in the customer protocol). A download of HVU hands out the
 * orders it holds as one HVU answer (with no order when it holds none), an order ready to be signed by a user who hasn't signed it here yet; the files
 * put under {@code download/HVU/} are taken in first. A signature (HVE) counts one more and is entered in
 * the customer protocol for that order ({@code VEU_VERIFICATION}, DS01); with the last one the order leaves
 * ({@code VEU_VERIFICATION_END}, DS06); a cancellation (HVS) removes it ({@code VEU_CANCEL_ORDER}, DS02). An order
 * the bank doesn't hold is refused. With an order it keeps the order's data ({@code <order id>.HVD}) and detail list
 * ({@code <order id>.HVT}, an HVT answer) that waited as {@code download/HVD/<order id>} and
 * {@code download/HVT/<order id>} when the HVU answer was handed out; the data of an order it received itself are
 * those in its outbox. HVD and HVT hand them out while the order waits.</li>
 * <li>{@code subscribers/<EBICS user>/}: the public keys a subscriber sent with INI and HIA ({@code <key version>.der});
 * a lock (SPR) removes them, so the subscriber has to initialise again;</li>
 * <li>{@code bankkeys/}: the bank's own key pairs (E002, X002), made at the first HPB request, handed out to
 * subscribers whose INI and HIA arrived.</li>
 * </ul>
 * It speaks EBICS 2.5 and 3.0 (H004, H005), the answer to the HEV request.
 */
package de.businesslogics.banking.core;

import de.businesslogics.banking.api.SendParameters;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OrderType;
import de.businesslogics.banking.database.vo.PaymentTransferType.PmtType;
import de.businesslogics.banking.database.vo.UserPermission;
import de.businesslogics.ebics.schema.h000.EbicsHEVResponse;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.ReturnCode;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StandInBank {

    private StandInBank() {
    }

    /** The folder of the bank. */
    public static Path folder(BankSettings bank) throws IOException {
        String configured = System.getProperty("bl.standinbank.dir");
        File root = configured != null && !configured.isBlank() ? new File(configured) : new File(Util.WORKSPACEDIR, "standinbank");
        Path dir = root.toPath().resolve(bank.getUniqueKey());
        Files.createDirectories(dir);
        return dir;
    }

    /** Where the bank keeps what it received. */
    public static Path outbox(BankSettings bank) throws IOException {
        Path dir = folder(bank).resolve("outbox");
        Files.createDirectories(dir);
        return dir;
    }

    /** Where files of the order or file type wait for download. */
    public static Path downloads(BankSettings bank, String orderType) throws IOException {
        Path dir = folder(bank).resolve("download").resolve(orderType);
        Files.createDirectories(dir);
        return dir;
    }

    /** Puts a file at the bank for download under the order or file type. */
    public static Path put(BankSettings bank, String orderType, String fileName, byte[] content) throws IOException {
        return Files.write(downloads(bank, orderType).resolve(fileName), content);
    }

    /**
     * Refuses, as a bank does (EBICS_AUTHORISATION_ORDER_TYPE_FAILED), a download of an order or file type that the bank
     * user's permissions (its customer data, HTD) don't list; the HTD itself, and every type before any are stored, pass.
     */
    static void checkDownload(BankUser bankUser, String orderType) throws EbicsException {
        if (!"HTD".equals(orderType) && !Util.isPermitted(bankUser, orderType)) {
            throw new EbicsException(ReturnCode.EBICS_AUTHORISATION_ORDER_TYPE_FAILED,
                    "Order type " + orderType + " is not permitted for " + bankUser.getDefaultUser());
        }
    }

    /**
     * Hands out the files waiting under the order or file type into the directory, each once; for HAC and PTK the
     * customer protocol entries not yet handed out come first, as one file; for HVU the answer of the orders held for
     * signatures, as the user sees them.
     */
    public static synchronized List<File> take(BankSettings bank, String orderType, File targetDir, String userId) throws IOException {
        Files.createDirectories(targetDir.toPath());
        List<File> result = new ArrayList<>();
        if ("HAC".equals(orderType) || "PTK".equals(orderType)) {
            Path log = folder(bank).resolve("protocol.log");
            if (Files.exists(log)) {
                List<String[]> entries = Files.readAllLines(log, StandardCharsets.UTF_8).stream()
                        .filter(l -> !l.isBlank()).map(l -> l.split("\t", -1)).toList();
                if (!entries.isEmpty()) {
                    String name = orderType + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS"))
                            + ("HAC".equals(orderType) ? ".xml" : ".txt");
                    File file = new File(targetDir, name);
                    Files.writeString(file.toPath(), "HAC".equals(orderType) ? hac(entries) : ptk(entries), StandardCharsets.UTF_8);
                    result.add(file);
                }
                Files.delete(log);
            }
        }
        List<Path> waiting;
        try (Stream<Path> files = Files.list(downloads(bank, orderType))) {
            waiting = files.filter(Files::isRegularFile).sorted().toList();
        }
        for (Path path : waiting) {
            File target = new File(targetDir, path.getFileName().toString());
            Files.move(path, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if ("HVU".equals(orderType)) {
                hold(bank, target);
                Files.delete(target.toPath());
            } else {
                result.add(target);
            }
        }
        if ("HVU".equals(orderType)) {
            result.add(heldOrders(bank, targetDir, userId));
        }
        return result;
    }

    /** The HVU answer of the orders the bank holds for signatures, as the user sees them; an empty list if it holds none. */
    private static File heldOrders(BankSettings bank, File targetDir, String userId) throws IOException {
        Path veu = folder(bank).resolve("veu");
        List<Path> held;
        try (Stream<Path> files = Files.isDirectory(veu) ? Files.list(veu) : Stream.empty()) {
            held = files.filter(f -> !f.getFileName().toString().contains(".")).sorted().toList();
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<HVUResponseOrderData xmlns=\"urn:org:ebics:H004\">\n");
        for (Path path : held) {
            String[] o = Files.readString(path).split("\t", -1);
            boolean ready = Boolean.parseBoolean(o[8]) && !List.of(o[9].split(",")).contains(userId);
            xml.append("<OrderDetails>").append(element("OrderType", o[0])).append(element("OrderID", path.getFileName().toString()))
                    .append(element("OrderDataSize", o[7])).append("<SigningInfo readyToBeSigned=\"").append(ready).append("\" NumSigRequired=\"")
                    .append(o[1]).append("\" NumSigDone=\"").append(o[2]).append("\"/><OriginatorInfo>").append(element("PartnerID", o[3]))
                    .append(element("UserID", o[4])).append(element("Name", o[5])).append(element("Timestamp", o[6])).append("</OriginatorInfo></OrderDetails>\n");
        }
        File answer = new File(targetDir, "HVU_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + ".xml");
        Files.writeString(answer.toPath(), xml.append("</HVUResponseOrderData>\n"), StandardCharsets.UTF_8);
        return answer;
    }

    /** Keeps the orders of a handed-out HVU answer as the orders waiting for signatures at the bank. */
    private static void hold(BankSettings bank, File hvu) throws IOException {
        NodeList orders;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            orders = factory.newDocumentBuilder().parse(hvu).getElementsByTagNameNS("*", "OrderDetails");
        } catch (Exception e) {
            throw new IOException("No HVU answer in " + hvu.getName() + ": " + e.getMessage(), e);
        }
        Path dir = folder(bank).resolve("veu");
        Files.createDirectories(dir);
        for (int i = 0; i < orders.getLength(); i++) {
            Element details = (Element) orders.item(i);
            Element signing = (Element) details.getElementsByTagNameNS("*", "SigningInfo").item(0);
            String type = text(details, "OrderType");
            String id = text(details, "OrderID");
            Files.writeString(dir.resolve(id), String.join("\t", type != null ? type : text(details, "ServiceName"),
                    signing == null ? "1" : signing.getAttribute("NumSigRequired"), signing == null ? "0" : signing.getAttribute("NumSigDone"),
                    nullToEmpty(text(details, "PartnerID")), nullToEmpty(text(details, "UserID")), nullToEmpty(text(details, "Name")),
                    nullToEmpty(text(details, "Timestamp")), nullToEmpty(text(details, "OrderDataSize")),
                    String.valueOf(signing != null && Boolean.parseBoolean(signing.getAttribute("readyToBeSigned"))), ""));
            for (String kind : List.of("HVD", "HVT")) {
                Path waiting = downloads(bank, kind).resolve(id);
                if (Files.isRegularFile(waiting)) {
                    Files.move(waiting, dir.resolve(id + "." + kind), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Holds a received order for distributed signatures when its signatures don't suffice: signed only with first or
     * second signatures (A, B: the signers' levels in the bank's customer data, for the order type and, as an EBICS 3.0
     * bank grants them, for BTU with the service of the same payment type), it needs two; an order with a single
     * signature (E), a transport signature only or levels the bank didn't send is processed.
     * A held order is entered in the customer protocol as forwarded to the distributed signature.
     *
     * @return whether the bank holds the order
     */
    static synchronized boolean holdReceived(BankUser submitter, String orderNumber, String orderType, List<BankUser> signers, long size)
            throws IOException {
        BankSettings bank = submitter.getBank();
        Set<String> types = new HashSet<>(Set.of(orderType));
        for (PmtType pmtType : SendParameters.getPmtTypes(bank, orderType)) {
            String btf = SendParameters.getBTF(bank, pmtType);
            // a service granted without a scope is granted for every scope: the BTF with its scope (second part) left empty
            Stream.of(SendParameters.getOrderType(bank, pmtType), btf, btf == null ? null : btf.replaceFirst(":[^:]*", ":"))
                    .filter(Objects::nonNull).forEach(types::add);
        }
        List<String> signed = new ArrayList<>();
        for (BankUser signer : signers) {
            Set<UserPermission.AuthorizationLevel> levels = EnumSet.noneOf(UserPermission.AuthorizationLevel.class);
            for (String type : types) {
                UserPermission.findUserPermission(signer, OrderType.TransferType.SEND, type).forEach(p -> levels.add(p.getAuthLevel()));
            }
            if (levels.contains(UserPermission.AuthorizationLevel.SINGLE)) {
                return false;
            }
            if (levels.contains(UserPermission.AuthorizationLevel.FIRST) || levels.contains(UserPermission.AuthorizationLevel.SECOND)) {
                signed.add(signer.getDefaultUser());
            }
        }
        if (signed.size() != 1) {
            return false;
        }
        Path dir = Files.createDirectories(folder(bank).resolve("veu"));
        String name = submitter.getUser() == null ? "" : nullToEmpty(submitter.getUser().getName());
        Files.writeString(dir.resolve(orderNumber), String.join("\t", orderType, "2", "1", nullToEmpty(bank.getCustomerId()),
                submitter.getDefaultUser(), name, OffsetDateTime.now().withNano(0).toString(), String.valueOf(size), "true", signed.get(0)));
        protocol(bank, orderNumber, orderType, submitter.getDefaultUser(), true, "VEU_FORWARDING", "DS01");
        return true;
    }

    /**
     * The order data (HVD) or detail list (HVT) of an order waiting for signatures at the bank, copied into the
     * directory; null if the bank holds none.
     */
    static synchronized File orderDetails(BankSettings bank, String kind, String orderId, File targetDir) throws IOException {
        Path veu = folder(bank).resolve("veu");
        Path held = veu.resolve(orderId + "." + kind);
        if (!Files.isRegularFile(held) && "HVD".equals(kind)) {
            held = outbox(bank).resolve(orderId + ".dat");
        }
        if (!Files.isRegularFile(veu.resolve(orderId)) || !Files.isRegularFile(held)) {
            return null;
        }
        File target = new File(targetDir, kind + "_" + orderId);
        Files.copy(held, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** The order leaves the orders waiting for signatures, with its data and detail list. */
    private static void release(Path held) throws IOException {
        Files.delete(held);
        Files.deleteIfExists(held.resolveSibling(held.getFileName() + ".HVD"));
        Files.deleteIfExists(held.resolveSibling(held.getFileName() + ".HVT"));
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** An element with the text; none for an empty text. */
    private static String element(String name, String text) {
        return text.isEmpty() ? "" : "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    /**
     * A signature (sign) or cancellation of the user for an order waiting for signatures at the bank: entered in the
     * customer protocol for that order; the order leaves with its last signature or the cancellation.
     */
    static synchronized void dsOperation(BankSettings bank, String orderId, String userId, boolean sign) throws IOException {
        Path held = folder(bank).resolve("veu").resolve(orderId);
        if (!Files.isRegularFile(held)) {
            throw new IOException("Order " + orderId + " does not wait for signatures at the bank");
        }
        String[] order = Files.readString(held).split("\t", -1);
        if (!sign) {
            protocol(bank, orderId, order[0], userId, true, "VEU_CANCEL_ORDER", "DS02");
            release(held);
            return;
        }
        int done = Integer.parseInt(order[2]) + 1;
        protocol(bank, orderId, order[0], userId, true, "VEU_VERIFICATION", "DS01");
        if (done >= Integer.parseInt(order[1])) {
            protocol(bank, orderId, order[0], userId, true, "VEU_VERIFICATION_END", "DS06");
            release(held);
        } else {
            order[2] = String.valueOf(done);
            order[9] = order[9].isEmpty() ? userId : order[9] + "," + userId;
            Files.writeString(held, String.join("\t", order));
        }
    }

    /** Records a received order in the customer protocol the bank hands out next. */
    static synchronized void protocol(BankSettings bank, String orderNumber, String orderType, String userId, boolean accepted)
            throws IOException {
        protocol(bank, orderNumber, orderType, userId, accepted, accepted ? "ORDER_HAC_FINAL_POS" : "ORDER_HAC_FINAL_NEG",
                accepted ? "DS06" : "DS07");
    }

    /** Records a step of an order in the customer protocol: its HAC action and reason code. */
    private static synchronized void protocol(BankSettings bank, String orderNumber, String orderType, String userId, boolean accepted,
                                              String action, String reason) throws IOException {
        String line = String.join("\t", LocalDateTime.now().withNano(0).toString(), orderNumber, orderType,
                userId == null ? "" : userId, bank.getCustomerId() == null ? "" : bank.getCustomerId(), String.valueOf(accepted),
                action, reason);
        Files.writeString(folder(bank).resolve("protocol.log"), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The EBICS versions the bank speaks: its answer to the HEV request. */
    public static EbicsHEVResponse versions() {
        return new EbicsHEVResponse(EnumSet.of(ProtocolVersion.H004, ProtocolVersion.H005));
    }

    /** Receives a public key of the subscriber (INI: the signature key; HIA: authentication and encryption key). */
    static synchronized void receiveKey(BankSettings bank, String userId, String version, PublicKey key) throws IOException {
        Path dir = folder(bank).resolve("subscribers").resolve(userId);
        Files.createDirectories(dir);
        Files.write(dir.resolve(version + ".der"), key.getEncoded());
    }

    /** Locks the subscriber: the keys it sent are dropped, so it has to initialise again. */
    static synchronized void lock(BankSettings bank, String userId) throws IOException {
        Path dir = folder(bank).resolve("subscribers").resolve(userId);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.toList()) {
                    Files.delete(file);
                }
            }
            Files.delete(dir);
        }
    }

    /**
     * The bank's public keys by version (E002, X002), handed out (HPB) only to a subscriber whose signature key (INI)
     * and authentication and encryption keys (HIA) arrived; the bank makes its key pairs at the first request.
     */
    static synchronized Map<String, PublicKey> bankKeys(BankSettings bank, String userId) throws IOException, GeneralSecurityException, EbicsException {
        Path subscriber = folder(bank).resolve("subscribers").resolve(userId);
        boolean ini;
        try (Stream<Path> files = Files.exists(subscriber) ? Files.list(subscriber) : Stream.empty()) {
            ini = files.anyMatch(f -> f.getFileName().toString().startsWith("A"));
        }
        if (!ini || !Files.exists(subscriber.resolve("X002.der")) || !Files.exists(subscriber.resolve("E002.der"))) {
            throw new EbicsException(ReturnCode.EBICS_INVALID_USER_OR_USER_STATE, "Subscriber " + userId + " is not initialised at the bank");
        }
        Path dir = folder(bank).resolve("bankkeys");
        Files.createDirectories(dir);
        Map<String, PublicKey> keys = new LinkedHashMap<>();
        for (String version : List.of("E002", "X002")) {
            Path file = dir.resolve(version + ".der");
            if (!Files.exists(file)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Files.write(dir.resolve(version + ".key"), pair.getPrivate().getEncoded());
                Files.write(file, pair.getPublic().getEncoded());
            }
            keys.put(version, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(file))));
        }
        return keys;
    }

    private static String hac(List<String[]> entries) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt>"
                + "<GrpHdr><MsgId>HAC" + System.currentTimeMillis() + "</MsgId><CreDtTm>" + LocalDateTime.now().withNano(0)
                + "</CreDtTm></GrpHdr><OrgnlGrpInfAndSts><OrgnlMsgId>EBICS-HAC</OrgnlMsgId><OrgnlMsgNmId>HAC</OrgnlMsgNmId>"
                + "</OrgnlGrpInfAndSts>\n");
        for (String[] e : entries) {
            xml.append("<OrgnlPmtInfAndSts><OrgnlPmtInfId>").append(e[6])
                    .append("</OrgnlPmtInfId><StsRsnInf><Orgtr><Id><OrgId><Othr><Id>").append(escape(e[3]))
                    .append("</Id></Othr></OrgId></Id></Orgtr><Rsn><Cd>").append(e[7])
                    .append("</Cd></Rsn><AddtlInf>Order ID=").append(escape(e[1])).append("</AddtlInf><AddtlInf>Order type=")
                    .append(escape(e[2])).append("</AddtlInf><AddtlInf>Time stamp=").append(e[0])
                    .append("</AddtlInf><AddtlInf>Partner ID=").append(escape(e[4])).append("</AddtlInf></StsRsnInf></OrgnlPmtInfAndSts>\n");
        }
        return xml.append("</CstmrPmtStsRpt></Document>\n").toString();
    }

    private static String ptk(List<String[]> entries) {
        StringBuilder text = new StringBuilder();
        for (String[] e : entries) {
            text.append(LocalDateTime.parse(e[0]).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))).append(' ')
                    .append(e[1]).append(' ').append(e[2]).append(' ').append(e[3]).append(' ')
                    .append(Boolean.parseBoolean(e[5]) ? "accepted" : "refused").append(System.lineSeparator());
        }
        return text.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
