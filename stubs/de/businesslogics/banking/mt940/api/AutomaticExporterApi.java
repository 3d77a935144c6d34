/** Stand-in for the maker's banking library: writes statements into the directories of automatic exports, converted or as fetched. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AutomaticExport;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.Conversion;
import de.businesslogics.banking.database.vo.ExportFile;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.BLLogger;
import io.ebean.DB;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each export takes the statements of its tenant's accounts, of its chosen accounts or folders, and writes one file per
 * statement into its directory (its {@code directory} column), named by its name pattern: with a conversion (its
 * {@code conversion}) the statement's bookings as CSV, else the statement in the export's file type (MT940/MT942 or
 * camt.05x), or, for another type, the statement's file as fetched (once for the statements it holds).
 */
public class AutomaticExporterApi implements AutomaticExporter {

    private final List<AutomaticExport> exports;
    private final List<CmStatement> statements;
    private final List<CmPage> pages;
    private final String fileNamePrefix;
    private final BLLogger logger;
    private final EncryptData encrypt;
    private final User user;
    private final List<Exception> exceptions = new ArrayList<>();

    public AutomaticExporterApi(List<AutomaticExport> exports, List<CmStatement> statements, List<CmPage> pages, String fileNamePrefix,
            BLLogger logger, EncryptData encrypt, User user) {
        this.exports = exports;
        this.statements = statements;
        this.pages = pages;
        this.fileNamePrefix = fileNamePrefix == null ? "" : fileNamePrefix;
        this.logger = logger;
        this.encrypt = encrypt;
        this.user = user;
    }

    @Override
    public void doExport(boolean manual) {
        exceptions.clear();
        for (AutomaticExport export : exports) {
            try {
                export(export);
            } catch (IOException | RuntimeException e) {
                if (logger != null) {
                    logger.error("Automatic export " + Beans.get(export, "id") + " failed", e);
                }
                exceptions.add(e);
            }
        }
    }

    @Override
    public List<Exception> getExceptions() {
        return exceptions;
    }

    private void export(AutomaticExport export) throws IOException {
        String directory = Beans.string(export, "directory");
        if (directory == null || directory.isBlank()) {
            throw new IOException("Automatic export " + Beans.get(export, "id") + " has no directory");
        }
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create export directory " + dir);
        }
        Object conversion = Beans.get(export, "conversion");
        String type = export.getType() == null ? "" : export.getType();
        boolean asFetched = !(conversion instanceof Conversion) && !type.startsWith("MT") && !type.startsWith("CAMT");
        Set<String> written = new HashSet<>();
        Set<Integer> copied = new HashSet<>();
        for (CmStatement statement : statements) {
            File source = asFetched ? WorkspaceFileSystem.getFile(statement.getFile()) : null;
            if (!exports(export, statement.getAccount()) || (asFetched && (source == null || !copied.add(statement.getFile().getId())))) {
                continue;
            }
            String original = statement.getOriginalFilename() != null ? statement.getOriginalFilename() : asFetched ? source.getName() : "";
            String extension = conversion instanceof Conversion ? ".csv" : type.startsWith("CAMT") ? ".xml" : type.startsWith("MT") ? ".sta"
                    : original.contains(".") ? original.substring(original.lastIndexOf('.')) : "";
            String name = fileNamePrefix + fileName(export, statement);
            for (int n = 2; !written.add(name + extension); n++) {
                name = fileNamePrefix + fileName(export, statement) + "_" + n;
            }
            File target = new File(dir, name + extension);
            if (conversion instanceof Conversion c) {
                try (Converter converter = new Converter(c, target, true, new DatabasePreferenceStore(Preference.ApplicationId.CM, user), Locale.GERMANY)) {
                    converter.convert(statement);
                }
            } else if (type.startsWith("MT")) {
                Files.writeString(target.toPath(), mt(statement), StandardCharsets.ISO_8859_1);
            } else if (type.startsWith("CAMT")) {
                Files.writeString(target.toPath(), camt(statement, type.substring("CAMT".length())), StandardCharsets.UTF_8);
            } else {
                copy(source, target);
            }
            ExportFile.record(export, target, user);
        }
        for (CmPage page : pages) {
            File source = WorkspaceFileSystem.getFile(page.getFile());
            if (source != null) {
                copy(source, new File(dir, fileNamePrefix + source.getName()));
            }
        }
    }

    /**
     * Whether the export takes the account's statements: an account of the export's tenant, among its chosen accounts
     * where it limits itself to them, else in one of its chosen folders where it names any.
     */
    private static boolean exports(AutomaticExport export, Account account) {
        if (account == null || account.getBank() == null || account.getBank().getTenant() == null || export.getTenant() == null
                || !account.getBank().getTenant().getId().equals(export.getTenant().getId())) {
            return false;
        }
        if (export.isSelectAccounts()) {
            return ids(export.getAccounts()).contains(account.getId());
        }
        List<Integer> folders = ids(export.getFolders());
        return folders.isEmpty() || (account.getFolder() != null && folders.contains(account.getFolder().getId()));
    }

    private static List<Integer> ids(String commaSeparated) {
        List<Integer> ids = new ArrayList<>();
        for (String id : commaSeparated == null ? new String[0] : commaSeparated.split(",")) {
            if (id.trim().matches("\\d+")) {
                ids.add(Integer.valueOf(id.trim()));
            }
        }
        return ids;
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\(([A-Z]+)(?: ([^)]*))?\\)");

    /** The export's name pattern filled in for the statement: $(EXPORTNAME), $(BANK), $(ACCOUNT) and $(DATE format) of its date. */
    private static String fileName(AutomaticExport export, CmStatement statement) {
        String pattern = export.getPattern() == null || export.getPattern().isBlank() ? "$(EXPORTNAME)" : export.getPattern();
        Account account = statement.getAccount();
        Date date = date(statement);
        Matcher m = PLACEHOLDER.matcher(pattern);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            String value = switch (m.group(1)) {
                case "EXPORTNAME" -> export.getName();
                case "BANK" -> account.getBank().getDisplayName();
                case "ACCOUNT" -> account.getIban() != null ? account.getIban() : account.getGermanAccountNumber();
                case "DATE" -> new SimpleDateFormat(m.group(2) == null ? "yyyyMMdd" : m.group(2)).format(date);
                default -> m.group();
            };
            m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value)));
        }
        m.appendTail(result);
        return result.toString();
    }

    /** The statement's date: its closing date, else its creation date. */
    private static Date date(CmStatement statement) {
        Date date = statement.getClosingDate() != null ? statement.getClosingDate() : Beans.date(statement, "creationDate");
        return date == null ? new Date() : date;
    }

    /** The date of the statement's opening balance, else its own date. */
    private static Date openingDate(CmStatement statement) {
        Date opening = Beans.date(statement, "openingDate");
        return opening != null ? opening : date(statement);
    }

    private static List<CmBooking> bookings(CmStatement statement) {
        return DB.find(CmBooking.class).where().eq("statement", statement).orderBy("pos, id").findList();
    }

    private static String currency(CmStatement statement) {
        String code = Amounts.code(statement.getCurrency());
        return code == null ? "EUR" : code;
    }

    /** Whether the amount is a debit (below zero). */
    private static boolean debit(BigDecimal amount) {
        return amount != null && amount.signum() < 0;
    }

    private static String mtAmount(BigDecimal amount) {
        return camtAmount(amount).replace('.', ',');
    }

    private static String mtBalance(BigDecimal balance, Date date, String currency) {
        return (debit(balance) ? "D" : "C") + new SimpleDateFormat("yyMMdd").format(date) + currency + mtAmount(balance);
    }

    /** The statement as a SWIFT MT940 message (MT942 alike): balances (the opening one at its own date), and each booking with its purpose. */
    private static String mt(CmStatement statement) {
        Account account = statement.getAccount();
        String currency = currency(statement);
        Date date = date(statement);
        List<String> lines = new ArrayList<>(List.of(":20:STARTUMS",
                ":25:" + (account.getIban() != null ? account.getIban() : account.getGermanBankCode() + "/" + account.getGermanAccountNumber()),
                ":28C:" + (Beans.get(statement, "statementNumber") == null ? "0" : Beans.get(statement, "statementNumber")),
                ":60F:" + mtBalance(statement.getOpeningBalance(), openingDate(statement), currency)));
        for (CmBooking booking : bookings(statement)) {
            Date value = booking.getValueDate() != null ? booking.getValueDate() : date;
            Date booked = booking.getBookingDate() != null ? booking.getBookingDate() : value;
            lines.add(":61:" + new SimpleDateFormat("yyMMdd").format(value) + new SimpleDateFormat("MMdd").format(booked)
                    + (debit(booking.getAmount()) ? "D" : "C") + mtAmount(booking.getAmount()) + "NTRF"
                    + (booking.getCustomerReference() == null || booking.getCustomerReference().isBlank() ? "NONREF" : booking.getCustomerReference()));
            lines.add(":86:" + (booking.getPurpose() == null ? "" : booking.getPurpose().replace("\r", "").replace("\n", " ")));
        }
        lines.add(":62F:" + mtBalance(statement.getClosingBalance(), date, currency));
        lines.add("-");
        return String.join("\r\n", lines) + "\r\n";
    }

    /** The statement as an ISO 20022 camt message of the number (053, 052 or 054): balances and an entry per booking. */
    private static String camt(CmStatement statement, String number) {
        String[] elements = switch (number) {
            case "052" -> new String[] {"BkToCstmrAcctRpt", "Rpt"};
            case "054" -> new String[] {"BkToCstmrDbtCdtNtfctn", "Ntfctn"};
            default -> new String[] {"BkToCstmrStmt", "Stmt"};
        };
        Account account = statement.getAccount();
        String currency = currency(statement);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(date(statement));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.")
                .append(number).append(".001.08\"><").append(elements[0]).append("><GrpHdr><MsgId>").append(statement.getId())
                .append("</MsgId><CreDtTm>").append(day).append("T00:00:00</CreDtTm></GrpHdr><").append(elements[1]).append("><Id>")
                .append(statement.getId()).append("</Id><ElctrncSeqNb>").append(Beans.get(statement, "statementNumber") == null ? 0 : Beans.get(statement, "statementNumber"))
                .append("</ElctrncSeqNb><Acct><Id>").append(account.getIban() != null ? "<IBAN>" + xml(account.getIban()) + "</IBAN>"
                        : "<Othr><Id>" + xml(account.getGermanAccountNumber()) + "</Id></Othr>")
                .append("</Id><Ccy>").append(currency).append("</Ccy></Acct>");
        balance(xml, "PRCD", statement.getOpeningBalance(), currency, new SimpleDateFormat("yyyy-MM-dd").format(openingDate(statement)));
        balance(xml, "CLBD", statement.getClosingBalance(), currency, day);
        for (CmBooking booking : bookings(statement)) {
            String value = booking.getValueDate() == null ? day : new SimpleDateFormat("yyyy-MM-dd").format(booking.getValueDate());
            String booked = booking.getBookingDate() == null ? value : new SimpleDateFormat("yyyy-MM-dd").format(booking.getBookingDate());
            xml.append("<Ntry><Amt Ccy=\"").append(currency).append("\">").append(camtAmount(booking.getAmount())).append("</Amt><CdtDbtInd>")
                    .append(debit(booking.getAmount()) ? "DBIT" : "CRDT")
                    .append("</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts><BookgDt><Dt>").append(booked).append("</Dt></BookgDt><ValDt><Dt>").append(value)
                    .append("</Dt></ValDt><NtryDtls><TxDtls>");
            if (booking.getCounterParty() != null) {
                String party = debit(booking.getAmount()) ? "Cdtr" : "Dbtr";
                xml.append("<RltdPties><").append(party).append("><Nm>").append(xml(booking.getCounterParty())).append("</Nm></")
                        .append(party).append("></RltdPties>");
            }
            xml.append("<RmtInf><Ustrd>").append(xml(booking.getPurpose())).append("</Ustrd></RmtInf></TxDtls></NtryDtls></Ntry>");
        }
        return xml.append("</").append(elements[1]).append("></").append(elements[0]).append("></Document>\n").toString();
    }

    private static void balance(StringBuilder xml, String code, BigDecimal amount, String currency, String day) {
        xml.append("<Bal><Tp><CdOrPrtry><Cd>").append(code).append("</Cd></CdOrPrtry></Tp><Amt Ccy=\"").append(currency).append("\">")
                .append(camtAmount(amount)).append("</Amt><CdtDbtInd>").append(debit(amount) ? "DBIT" : "CRDT")
                .append("</CdtDbtInd><Dt><Dt>").append(day).append("</Dt></Dt></Bal>");
    }

    private static String camtAmount(BigDecimal amount) {
        return (amount == null ? BigDecimal.ZERO : amount.abs()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void copy(File source, File target) throws IOException {
        try (InputStream in = encrypt.openInputStream(source)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (de.businesslogics.zkasecurity.InvalidPasswordException e) {
            throw new IOException(e);
        }
    }
}
