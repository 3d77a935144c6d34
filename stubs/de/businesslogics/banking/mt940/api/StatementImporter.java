/** Stand-in for the maker's banking library: imports account statement files (SWIFT MT940 statements, MT942 advices, ISO 20022 camt.053 statements, camt.052 reports (advices) and camt.054 notifications; the MT messages read by Prowide's pw-swift-core) of the user's accounts into cash management, keeping each file in the workspace. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.api.WorkspaceFileSystem;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import com.prowidesoftware.swift.io.parser.SwiftParser;
import com.prowidesoftware.swift.model.SwiftBlock4;
import com.prowidesoftware.swift.model.Tag;
import com.prowidesoftware.swift.model.field.AmountContainer;
import com.prowidesoftware.swift.model.field.DateContainer;
import com.prowidesoftware.swift.model.field.Field;
import com.prowidesoftware.swift.model.field.Field13D;
import com.prowidesoftware.swift.model.field.Field25;
import com.prowidesoftware.swift.model.field.Field28C;
import com.prowidesoftware.swift.model.field.Field34F;
import com.prowidesoftware.swift.model.field.Field60F;
import com.prowidesoftware.swift.model.field.Field60M;
import com.prowidesoftware.swift.model.field.Field61;
import com.prowidesoftware.swift.model.field.Field62F;
import com.prowidesoftware.swift.model.field.Field62M;
import com.prowidesoftware.swift.model.field.Field86;
import io.ebean.DB;
import io.ebean.Transaction;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StatementImporter {

    private final User user;
    private final CmReporter reporter;

    public StatementImporter(User user, CmReporter reporter) {
        this.user = user;
        this.reporter = reporter;
    }

    /**
     * Reads the statements, advices and notifications of a file (MT940, MT942, camt.053,
     * camt.052, camt.054) and stores those of the user's accounts that are not stored yet, each with the
     * file (kept in the workspace) and its name, then hands them to the reporter.
     *
     * @return the number of statements, advices and notifications stored
     * @throws KnownFormatException where the file can't be read (also one booking of it) or is
     *                              cut off (a statement without closing balance, an advice without
     *                              its closing line "-"), holds none of them, or one of an account
     *                              the user has not; a refused file is not kept
     */
    public int importFile(File file) throws IOException, KnownFormatException {
        byte[] data = Files.readAllBytes(file.toPath());
        List<Parsed> messages;
        try {
            messages = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1).trim().replace("\u00ef\u00bb\u00bf", "").startsWith("<")
                    ? Camt.parse(data, file.getName()) : parse(new String(data, StandardCharsets.ISO_8859_1));
        } catch (IllegalArgumentException | DateTimeException e) {
            throw new KnownFormatException("The file " + file.getName() + " can't be read: " + e.getMessage());
        }
        if (messages.isEmpty()) {
            throw new KnownFormatException("No MT940, MT942, camt.053, camt.052 or camt.054 account statement in " + file.getName());
        }
        for (Parsed message : messages) {
            if (CmStatement.StatementTypes.contains(message.type) && message.closingBalance == null) {
                throw new KnownFormatException("A statement in " + file.getName() + " has no closing balance: the file is incomplete");
            }
            if (message.lines.contains(null)) {
                throw new KnownFormatException("A booking (:61:) in " + file.getName() + " can't be read");
            }
        }
        List<Account> accounts = Account.findAccounts(user, null, null, false);
        for (Parsed message : messages) {
            if (findAccount(accounts, message.accountId) == null) {
                throw new KnownFormatException("No account " + message.accountId + " of the user for the statement in " + file.getName());
            }
        }
        List<CmStatement> statements = new ArrayList<>();
        Set<Account> changed = new LinkedHashSet<>();
        WorkspaceFile kept = null;
        try (Transaction transaction = DB.beginTransaction()) {
            for (Parsed message : messages) {
                Account account = findAccount(accounts, message.accountId);
                if (isStored(account, message)) {
                    continue;
                }
                if (kept == null) {
                    kept = keep(file, account);
                }
                statements.add(store(account, message, kept, file.getName()));
                changed.add(account);
            }
            transaction.commit();
        }
        for (Account account : changed) {
            ValueBalanceCalculator.recalculate(account);
        }
        if (reporter != null && !statements.isEmpty()) {
            reporter.statementsStored(statements, List.of());
        }
        return statements.size();
    }

    /** A copy of the file in the workspace under its name, written as the data encryption setting asks. */
    private WorkspaceFile keep(File file, Account account) throws IOException {
        File copy = new File(Files.createTempDirectory(Util.getTempDir().toPath(), "statement").toFile(), file.getName());
        try (OutputStream out = EncryptData.getInstance().openOutputStream(copy)) {
            Files.copy(file.toPath(), out);
        }
        WorkspaceFile kept = WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.STATEMENT, copy, copy.length(), user, account.getBank() == null ? null : account.getBank().getTenant());
        copy.getParentFile().delete();
        return kept;
    }

    /**
     * The MT940 statements and MT942 advices of the text, read by Prowide's SWIFT parser: each
     * message ends at a line beginning with "-"; its text block (after "{4:" where the SWIFT
     * block headers are written, else the whole message, as in a bank's STA file) is parsed as
     * block 4. Messages without an account (25) and an opening balance (60F/60M) or advice
     * fields (13D/34F) are left out. An advice after the last line "-" is cut off.
     */
    private static List<Parsed> parse(String text) throws IOException {
        List<Parsed> messages = new ArrayList<>();
        String[] parts = text.replaceAll("\\r\\n?", "\n").split("(?m)^-.*$", -1);
        for (int i = 0; i < parts.length; i++) {
            String message = parts[i];
            int block4 = message.lastIndexOf("{4:");
            SwiftBlock4 fields = new SwiftParser("{4:\n" + message.substring(block4 < 0 ? 0 : block4 + 3).strip() + "\n-}").message().getBlock4();
            if (fields != null && fields.containsTag("25") && (fields.containsTag("60F") || fields.containsTag("60M") || fields.containsTag("13D") || fields.containsTag("34F"))) {
                messages.add(parsed(fields));
                if (i == parts.length - 1 && messages.getLast().type == CmStatement.Type.MT942) {
                    throw new IllegalArgumentException("an advice has no closing line \"-\": the file is incomplete");
                }
            }
        }
        return messages;
    }

    /** The account named in field 25: an IBAN or bank code/account number, with an optional currency after. */
    private static Account findAccount(List<Account> accounts, String id) {
        if (id == null) {
            return null;
        }
        String compact = id.replaceAll("\\s", "").toUpperCase();
        String bankCode = null;
        String number = null;
        int slash = compact.indexOf('/');
        if (slash > 0) {
            bankCode = compact.substring(0, slash);
            number = compact.substring(slash + 1).replaceAll("[A-Z]{3}$", "");
        }
        for (Account account : accounts) {
            String iban = account.getIban() == null ? null : account.getIban().replaceAll("\\s", "").toUpperCase();
            if (iban != null && !iban.isEmpty() && compact.startsWith(iban)) {
                return account;
            }
            if (bankCode != null && bankCode.equals(account.getGermanBankCode()) && account.getGermanAccountNumber() != null
                    && stripZeros(number).equals(stripZeros(account.getGermanAccountNumber()))) {
                return account;
            }
        }
        return null;
    }

    private static String stripZeros(String s) {
        return s == null ? "" : s.replaceFirst("^0+", "");
    }

    /** A statement, advice or notification as read from a file. */
    static final class Parsed {
        String accountId;
        CmStatement.Type type;
        Integer number;
        BigDecimal openingBalance;
        Date openingDate;
        BigDecimal closingBalance;
        Date closingDate;
        String currency;
        final List<Line> lines = new ArrayList<>();
    }

    /** A booking as read from a file; {@code text} is an MT94x field 86, else the fields are set one by one. */
    static final class Line {
        Date valueDate;
        Date bookingDate;
        BigDecimal amount;
        String reference;
        String bankReference;
        String bookingText;
        String gvc;
        String text;
        String purpose;
        String counterParty;
        String counterPartyAccountNumber;
        String counterPartyBankCode;
    }

    /** The statement or advice of an MT940/MT942 message; the information to a line (86 after 61) is kept with the line, an unreadable line as null. */
    private static Parsed parsed(SwiftBlock4 fields) {
        Parsed parsed = new Parsed();
        parsed.accountId = Field25.get(fields).getAccount();
        boolean isStatement = fields.containsTag("60F") || fields.containsTag("60M");
        parsed.type = isStatement ? CmStatement.Type.MT940 : CmStatement.Type.MT942;
        Field28C number = Field28C.get(fields);
        Long statementNumber = number == null ? null : number.getStatementNumberAsLong();
        parsed.number = statementNumber == null ? null : statementNumber.intValue();
        Field opening = Field60F.get(fields) != null ? Field60F.get(fields) : Field60M.get(fields);
        Field closing = Field62F.get(fields) != null ? Field62F.get(fields) : Field62M.get(fields);
        parsed.openingBalance = balance(opening);
        parsed.openingDate = date(opening);
        parsed.closingBalance = balance(closing);
        parsed.closingDate = date(closing != null ? closing : Field13D.get(fields));
        Field balance = opening != null ? opening : closing;
        parsed.currency = balance != null ? balance.getComponent(3) : Field34F.get(fields) == null ? null : Field34F.get(fields).getCurrency();
        Line line = null;
        for (Tag tag : fields.getTags()) {
            if (tag.getName().equals("61")) {
                line = line(new Field61(tag));
                parsed.lines.add(line);
            } else {
                if (tag.getName().equals("86") && line != null) {
                    line.text = new Field86(tag).getNarrative("\n");
                }
                line = null;
            }
        }
        return parsed;
    }

    /** The booking of a field 61, or null where it has no value date or amount or doesn't follow the field's form. */
    private static Line line(Field61 field) {
        Calendar valueDate = field.getValueDateAsCalendar();
        BigDecimal amount = field.getAmountAsBigDecimal();
        if (valueDate == null || amount == null || !field.getValue().matches("(?s)\\d{6}(\\d{4})?R?[CD][A-Z]?\\d+,\\d*[NSF][A-Z0-9]{3}.+")) {
            return null;
        }
        Line line = new Line();
        line.valueDate = valueDate.getTime();
        line.bookingDate = line.valueDate;
        String entry = field.getEntryDate();
        if (entry != null && entry.matches("\\d{4}")) {
            // The booking day has no year: the value date's, moved to the next or last year
            // where they lie around the turn of the year.
            int year = valueDate.get(Calendar.YEAR);
            int month = Integer.parseInt(entry.substring(0, 2));
            if (valueDate.get(Calendar.MONTH) == Calendar.DECEMBER && month == 1) {
                year++;
            } else if (valueDate.get(Calendar.MONTH) == Calendar.JANUARY && month == 12) {
                year--;
            }
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, Integer.parseInt(entry.substring(2)));
            line.bookingDate = c.getTime();
        }
        line.amount = "D".equals(field.getDebitCreditMark()) || "RC".equals(field.getDebitCreditMark()) ? amount.negate() : amount;
        String reference = field.getReferenceForTheAccountOwner() == null ? null : field.getReferenceForTheAccountOwner().trim();
        line.reference = reference == null || reference.isEmpty() || reference.equals("NONREF") ? null : reference;
        String bankReference = field.getReferenceOfTheAccountServicingInstitution();
        line.bankReference = bankReference == null || bankReference.isBlank() ? null : bankReference.trim();
        return line;
    }

    private static Date closingDate(Parsed message) {
        return message.closingDate == null ? new Date() : message.closingDate;
    }

    private static boolean isStored(Account account, Parsed message) {
        return DB.find(CmStatement.class).where().eq("account", account).eq("type", message.type).eq("statementNumber", message.number)
                .eq("closingDate", closingDate(message)).eq("closingBalance", message.closingBalance).exists();
    }

    /** Stores a statement, advice or notification with its bookings. */
    private static CmStatement store(Account account, Parsed message, WorkspaceFile file, String fileName) {
        String currency = message.currency != null ? message.currency : account.getCurrency();
        CmStatement statement = new CmStatement();
        Beans.set(statement, "account", account);
        Beans.set(statement, "type", message.type);
        Beans.set(statement, "statementNumber", message.number);
        Beans.set(statement, "creationDate", closingDate(message));
        Beans.set(statement, "closingDate", closingDate(message));
        Beans.set(statement, "openingBalance", message.openingBalance);
        Beans.set(statement, "openingDate", message.openingDate);
        Beans.set(statement, "closingBalance", message.closingBalance);
        Beans.set(statement, "file", file);
        Beans.set(statement, "originalFilename", fileName);
        Beans.set(statement, "currency", currency);
        DB.save(statement);

        BigDecimal running = message.openingBalance;
        BigDecimal credits = BigDecimal.ZERO;
        BigDecimal debits = BigDecimal.ZERO;
        for (int i = 0; i < message.lines.size(); i++) {
            Line line = message.lines.get(i);
            BigDecimal amount = line.amount;
            if (amount == null) {
                continue;
            }
            if (amount.signum() < 0) {
                debits = debits.add(amount.abs());
            } else {
                credits = credits.add(amount);
            }
            if (running != null) {
                running = running.add(amount);
            }
            CmBooking booking = new CmBooking();
            Beans.set(booking, "account", account);
            Beans.set(booking, "statement", statement);
            Beans.set(booking, "pos", i + 1);
            Beans.set(booking, "amount", amount);
            Beans.set(booking, "balance", running);
            Beans.set(booking, "valueDate", line.valueDate);
            Beans.set(booking, "bookingDate", line.bookingDate == null ? null : new java.sql.Date(line.bookingDate.getTime()));
            Beans.set(booking, "currencyCode", currency);
            Beans.set(booking, "customerReference", line.reference);
            Beans.set(booking, "bankReference", line.bankReference);
            Beans.set(booking, "bookingText", line.bookingText);
            Beans.set(booking, "gvc", line.gvc);
            if (line.text != null) {
                text(booking, line.text);
            } else {
                Beans.set(booking, "purpose", line.purpose);
                Beans.set(booking, "counterParty", line.counterParty);
                Beans.set(booking, "counterPartyAccountNumber", line.counterPartyAccountNumber);
                Beans.set(booking, "counterPartyBankCode", line.counterPartyBankCode);
            }
            DB.save(booking);
        }
        Beans.set(statement, "sumCredit", credits);
        Beans.set(statement, "sumDebit", debits);
        DB.save(statement);
        return statement;
    }

    /** Fills purpose, counterparty and transaction code from a field 86, structured (?nn subfields) or free. */
    private static void text(CmBooking booking, String text) {
        String flat = text.replace("\n", "");
        if (flat.matches("^\\d{3}\\?.*")) {
            Beans.set(booking, "gvc", flat.substring(0, 3));
            StringBuilder purpose = new StringBuilder();
            StringBuilder name = new StringBuilder();
            for (String part : flat.substring(4).split("\\?")) {
                if (part.length() < 2) {
                    continue;
                }
                String key = part.substring(0, 2);
                String value = part.substring(2);
                switch (key) {
                    case "00" -> Beans.set(booking, "bookingText", value.trim());
                    case "30" -> Beans.set(booking, "counterPartyBankCode", value.trim());
                    case "31" -> Beans.set(booking, "counterPartyAccountNumber", value.trim());
                    case "32", "33" -> name.append(value);
                    default -> {
                        if (key.matches("2\\d|6[0-3]")) {
                            purpose.append(value);
                        }
                    }
                }
            }
            Beans.set(booking, "purpose", purpose.toString().trim());
            Beans.set(booking, "counterParty", name.toString().trim());
        } else {
            Beans.set(booking, "purpose", text.trim());
        }
    }

    /** The signed amount of a balance field (60F/60M/62F/62M). */
    private static BigDecimal balance(Field field) {
        BigDecimal amount = field == null ? null : ((AmountContainer) field).amount();
        return amount == null || !"D".equals(field.getComponent(1)) ? amount : amount.negate();
    }

    /** The date of a balance field or a field 13D. */
    private static Date date(Field field) {
        List<Calendar> dates = field == null ? List.of() : ((DateContainer) field).dates();
        return dates.isEmpty() || dates.get(0) == null ? null : dates.get(0).getTime();
    }
}
