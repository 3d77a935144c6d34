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
 * <li>{@code protocol.log}: the customer protocol entries not yet handed out, one per received order (time, order
 * number, order type, EBICS user, partner, accepted). A download of HAC hands them out as a pain.002 document, one
 * {@code OrgnlPmtInfAndSts} per entry: {@code OrgnlPmtInfId} the action ({@code ORDER_HAC_FINAL_POS} accepted,
 * {@code ORDER_HAC_FINAL_NEG} refused), {@code StsRsnInf/Orgtr/Id/OrgId/Othr/Id} the EBICS user, {@code Rsn/Cd}
 * DS06 or DS07, and {@code AddtlInf} lines {@code Order ID=}, {@code Order type=}, {@code Time stamp=} (ISO) and
 * {@code Partner ID=}; a download of PTK hands them out as text, one line per entry
 * ({@code dd.MM.yyyy HH:mm:ss order number order type user accepted|refused}).</li>
 * </ul>
 */
package de.businesslogics.banking.core;

import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.vo.BankSettings;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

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
     * Hands out the files waiting under the order or file type into the directory, each once; for HAC and PTK the
     * customer protocol entries not yet handed out come first, as one file.
     */
    public static synchronized List<File> take(BankSettings bank, String orderType, File targetDir) throws IOException {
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
            result.add(target);
        }
        return result;
    }

    /** Records a received order in the customer protocol the bank hands out next. */
    static synchronized void protocol(BankSettings bank, String orderNumber, String orderType, String userId, boolean accepted)
            throws IOException {
        String line = String.join("\t", LocalDateTime.now().withNano(0).toString(), orderNumber, orderType,
                userId == null ? "" : userId, bank.getCustomerId() == null ? "" : bank.getCustomerId(), String.valueOf(accepted));
        Files.writeString(folder(bank).resolve("protocol.log"), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String hac(List<String[]> entries) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt>"
                + "<GrpHdr><MsgId>HAC" + System.currentTimeMillis() + "</MsgId><CreDtTm>" + LocalDateTime.now().withNano(0)
                + "</CreDtTm></GrpHdr><OrgnlGrpInfAndSts><OrgnlMsgId>EBICS-HAC</OrgnlMsgId><OrgnlMsgNmId>HAC</OrgnlMsgNmId>"
                + "</OrgnlGrpInfAndSts>\n");
        for (String[] e : entries) {
            boolean accepted = Boolean.parseBoolean(e[5]);
            xml.append("<OrgnlPmtInfAndSts><OrgnlPmtInfId>").append(accepted ? "ORDER_HAC_FINAL_POS" : "ORDER_HAC_FINAL_NEG")
                    .append("</OrgnlPmtInfId><StsRsnInf><Orgtr><Id><OrgId><Othr><Id>").append(escape(e[3]))
                    .append("</Id></Othr></OrgId></Id></Orgtr><Rsn><Cd>").append(accepted ? "DS06" : "DS07")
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
