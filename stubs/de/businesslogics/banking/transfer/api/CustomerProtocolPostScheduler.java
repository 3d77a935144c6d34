/**
 * Stand-in for the maker's banking library: fetches the customer protocol of a bank user (HAC from H004 on, else
 * PTK), at once, a while after a send (preference PTK_DELAY, in minutes) or after each scheduled fetch, from the
 * {@link de.businesslogics.banking.core.StandInBank}, and stores its entries as {@link HacEntry} or {@link PtkEntry}
 * rows (the forms the stand-in bank hands out are described there); protocol files a schedule fetched are read alike.
 * An order the protocol reports as signed by all or cancelled in distributed signature goes to the history of signed
 * and rejected orders ({@link ProtocolListenerDS}). A sent order takes the state its entries tell: waiting for signatures
 * when forwarded to the distributed signature, finished with error when cancelled there or not processed, sent when
 * processed or signed by all.
 */
package de.businesslogics.banking.transfer.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.ProtocolListenerDS;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.core.EbicsWorker;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.Fetch;
import de.businesslogics.banking.database.vo.HacEntry;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.PtkEntry;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.transfer.gui.PreferenceConstants;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.format.iso20022.pain00200103.HAC30Entry;
import io.ebean.DB;
import io.ebean.plugin.BeanType;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.DocumentBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CustomerProtocolPostScheduler implements FetchPostProcessing {
    private static final Logger LOG = LoggerFactory.getLogger(CustomerProtocolPostScheduler.class);
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "customer-protocol");
        t.setDaemon(true);
        return t;
    });

    /** Fetches the protocol now, in the background. */
    public static ScheduledFuture<List<Fetch>> fetchProtocolNow(EbicsWorker worker, BankUser bankUser) {
        return EXECUTOR.schedule(() -> fetchProtocol(worker, bankUser), 0, TimeUnit.SECONDS);
    }

    /** Fetches the protocol after the configured delay following a send. */
    public static void fetchProtocolAfterSend(EbicsWorker worker, BankUser bankUser) {
        int delay = Math.max(0, new DatabasePreferenceStore(Preference.ApplicationId.TRANSFER, null)
                .getInt(PreferenceConstants.PTK_DELAY));
        EXECUTOR.schedule(() -> fetchProtocol(worker, bankUser), delay, TimeUnit.MINUTES);
    }

    /** Reads the protocol files the schedule fetched, then fetches the bank user's protocol. */
    @Override
    public void process(Scheduler scheduler, BankUser bankUser, EbicsWorker worker, List<Fetch> fetched) throws Exception {
        for (Fetch fetch : fetched) {
            if ("HAC".equals(fetch.getOrderType()) || "PTK".equals(fetch.getOrderType())) {
                read(bankUser, fetch.getOrderType(), WorkspaceFileSystem.getFile(fetch.getData()));
            }
        }
        fetchProtocol(worker, bankUser);
    }

    private static List<Fetch> fetchProtocol(EbicsWorker worker, BankUser bankUser) throws Exception {
        ProtocolVersion version = ProtocolVersion.getInstance(bankUser.getBank().getProtocolVersion());
        String orderType = version.compareTo(ProtocolVersion.H004) >= 0 ? "HAC" : "PTK";
        File dir = Files.createTempDirectory("protocol").toFile();
        List<Fetch> result = new ArrayList<>();
        for (File file : worker.download(orderType, dir)) {
            read(bankUser, orderType, file);
            result.add(Fetch.create(bankUser, null, orderType, file.getName(), WorkspaceFileSystem.createFile(
                    de.businesslogics.banking.database.vo.WorkspaceFile.Prefix.FETCHED_FILE, file, file.length(), bankUser.getUser(), null)));
        }
        Files.deleteIfExists(dir.toPath());
        LOG.info("{} {} protocol file(s) fetched for bank user {}", result.size(), orderType, bankUser.getId());
        return result;
    }

    private static void read(BankUser bankUser, String orderType, File file) throws Exception {
        if ("PTK".equals(orderType)) {
            BeanType<PtkEntry> type = DB.getDefault().pluginApi().beanType(PtkEntry.class);
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 3) {
                    continue;
                }
                PtkEntry entry = new PtkEntry();
                type.expressionPath("data").pathSet(entry, line);
                type.expressionPath("bank").pathSet(entry, bankUser.getBank());
                type.expressionPath("orderId").pathSet(entry, parts[2]);
                DB.save(entry);
            }
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList entries = factory.newDocumentBuilder().parse(file).getElementsByTagNameNS("*", "OrgnlPmtInfAndSts");
        BeanType<HacEntry> type = DB.getDefault().pluginApi().beanType(HacEntry.class);
        for (int i = 0; i < entries.getLength(); i++) {
            Element e = (Element) entries.item(i);
            HacEntry entry = new HacEntry();
            HAC30Entry.Action action = HAC30Entry.Action.valueOf(text(e, "OrgnlPmtInfId"));
            String orderId = null;
            String hacOrderType = null;
            type.expressionPath("bank").pathSet(entry, bankUser.getBank());
            type.expressionPath("action").pathSet(entry, action.ordinal());
            type.expressionPath("reason").pathSet(entry, text(e, "Cd"));
            type.expressionPath("userId").pathSet(entry, text(e, "Id"));
            type.expressionPath("userRepresentation").pathSet(entry, text(e, "Id"));
            List<String> additional = new ArrayList<>();
            NodeList infos = e.getElementsByTagNameNS("*", "AddtlInf");
            for (int j = 0; j < infos.getLength(); j++) {
                String info = infos.item(j).getTextContent().trim();
                if (info.startsWith("Order ID=")) {
                    orderId = info.substring(9);
                    type.expressionPath("orderId").pathSet(entry, orderId);
                } else if (info.startsWith("Time stamp=")) {
                    type.expressionPath("hacTime").pathSet(entry, Date.from(LocalDateTime.parse(info.substring(11)).atZone(ZoneId.systemDefault()).toInstant()));
                } else if (info.startsWith("Partner ID=")) {
                    type.expressionPath("customerId").pathSet(entry, info.substring(11));
                } else {
                    if (info.startsWith("Order type=")) {
                        hacOrderType = info.substring(11);
                    }
                    additional.add(info);
                }
            }
            type.expressionPath("additionalInformation").pathSet(entry, String.join("; ", additional));
            DB.save(entry);
            Send.State state = switch (action) {
                case VEU_FORWARDING -> Send.State.SIGNATURE_STILL_MISSING;
                case VEU_CANCEL_ORDER, ORDER_HAC_FINAL_NEG -> Send.State.FINISHED_ERROR;
                case VEU_VERIFICATION_END, ORDER_HAC_FINAL_POS -> Send.State.SENT;
                default -> null;
            };
            for (Send send : state == null || orderId == null ? List.<Send>of() : Send.findByOrderDetails(bankUser.getBank(), hacOrderType, orderId, null)) {
                send.setState(state);
                send.save();
            }
            if (action == HAC30Entry.Action.VEU_VERIFICATION_END || action == HAC30Entry.Action.VEU_CANCEL_ORDER) {
                ProtocolListenerDS.orderEnded(bankUser.getBank(), orderId, hacOrderType, entry);
            }
        }
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}
