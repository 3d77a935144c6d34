/** Stand-in for the maker's banking library: imports account statement files (SWIFT MT940 statements, MT942 advices, ISO 20022 camt.053 statements and camt.054 notifications) of the user's accounts into cash management, keeping each file in the workspace. */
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
import io.ebean.DB;
import io.ebean.Transaction;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementImporter {

    private static final String TEXT = "\u0001";
    private static final Pattern FIELD = Pattern.compile("^:(\\d\\d[A-Z]?):(.*)$");
    private static final Pattern BALANCE = Pattern.compile("^([CD])(\\d{6})([A-Z]{3})([0-9]+,?[0-9]*)");
    private static final Pattern ADVICE_SUM = Pattern.compile("^\\d+([A-Z]{3})([0-9]+,?[0-9]*)");
    private static final Pattern LINE = Pattern.compile("^(\\d{6})(\\d{4})?(R?[CD])[A-Z]?([0-9]+,?[0-9]*)N?(.{3})?([^/]*)(?://(.*))?");

    private final User user;
    private final CmReporter reporter;

    public StatementImporter(User user, CmReporter reporter) {
        this.user = user;
        this.reporter = reporter;
    }

    /**
     * Reads the statements, advices and notifications of a file (MT940, MT942, camt.053,
     * camt.054) and stores those of the user's accounts that are not stored yet, each with the
     * file (kept in the workspace) and its name, then hands them to the reporter.
     *
     * @return the number of statements, advices and notifications stored
     * @throws KnownFormatException where the file holds none of them, or one of an account the
     *                              user has not
     */
    public int importFile(File file) throws IOException, KnownFormatException {
        byte[] data = Files.readAllBytes(file.toPath());
        List<Parsed> messages = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1).trim().replace("\u00ef\u00bb\u00bf", "").startsWith("<")
                ? Camt.parse(data, file.getName()) : parse(new String(data, StandardCharsets.ISO_8859_1)).stream().map(StatementImporter::parsed).toList();
        if (messages.isEmpty()) {
            throw new KnownFormatException("No MT940, MT942, camt.053 or camt.054 account statement in " + file.getName());
        }
        List<Account> accounts = Account.findAccounts(user, null, null, false);
        List<CmStatement> statements = new ArrayList<>();
        Set<Account> changed = new LinkedHashSet<>();
        WorkspaceFile kept = null;
        try (Transaction transaction = DB.beginTransaction()) {
            for (Parsed message : messages) {
                Account account = findAccount(accounts, message.accountId);
                if (account == null) {
                    throw new KnownFormatException("No account " + message.accountId + " of the user for the statement in " + file.getName());
                }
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

    /** A copy of the file in the workspace, written as the data encryption setting asks. */
    private WorkspaceFile keep(File file, Account account) throws IOException {
        File copy = Util.createTempFile("statement", ".tmp", false);
        try (OutputStream out = EncryptData.getInstance().openOutputStream(copy)) {
            Files.copy(file.toPath(), out);
        }
        return WorkspaceFileSystem.createFile(WorkspaceFile.Prefix.STATEMENT, copy, copy.length(), user, account.getBank() == null ? null : account.getBank().getTenant());
    }

    /**
     * The messages of the text, each as its fields (tag to values, in order), continuation lines
     * joined by new lines. The information to a line (86 after 61) is kept with the line, after a
     * TEXT mark.
     */
    private static List<Map<String, List<String>>> parse(String text) {
        List<Map<String, List<String>>> messages = new ArrayList<>();
        Map<String, List<String>> message = null;
        String tag = null;
        String previous = null;
        StringBuilder value = null;
        for (String raw : text.split("\\r?\\n|\\r")) {
            String line = raw.replaceFirst("^.*\\{4:", "");
            Matcher m = FIELD.matcher(line);
            boolean end = line.startsWith("-");
            if (end || m.matches()) {
                if (message != null && tag != null) {
                    add(message, tag, value.toString(), previous);
                    previous = tag;
                }
                tag = null;
                if (end) {
                    message = null;
                    continue;
                }
                tag = m.group(1);
                value = new StringBuilder(m.group(2));
                if (tag.equals("20") || message == null) {
                    message = new LinkedHashMap<>();
                    messages.add(message);
                    previous = null;
                }
            } else if (tag != null) {
                value.append('\n').append(line);
            }
        }
        if (message != null && tag != null) {
            add(message, tag, value.toString(), previous);
        }
        messages.removeIf(msg -> !msg.containsKey("25") || !(msg.containsKey("60F") || msg.containsKey("60M") || msg.containsKey("13D") || msg.containsKey("34F")));
        return messages;
    }

    private static void add(Map<String, List<String>> message, String tag, String value, String previous) {
        List<String> lines = message.get("61");
        if (tag.equals("86") && "61".equals(previous) && lines != null) {
            lines.set(lines.size() - 1, lines.get(lines.size() - 1) + TEXT + value);
        } else {
            message.computeIfAbsent(tag, k -> new ArrayList<>()).add(value);
        }
    }

    private static String first(Map<String, List<String>> message, String tag) {
        List<String> values = message.get(tag);
        return values == null || values.isEmpty() ? null : values.get(0).trim();
    }

    private static String last(Map<String, List<String>> message, String tag) {
        List<String> values = message.get(tag);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1).trim();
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
        String text;
        String purpose;
        String counterParty;
        String counterPartyAccountNumber;
        String counterPartyBankCode;
    }

    /** The statement or advice of an MT940/MT942 message. */
    private static Parsed parsed(Map<String, List<String>> message) {
        Parsed parsed = new Parsed();
        parsed.accountId = first(message, "25");
        boolean isStatement = message.containsKey("60F") || message.containsKey("60M");
        parsed.type = isStatement ? CmStatement.Type.MT940 : CmStatement.Type.MT942;
        String numberField = first(message, "28C");
        if (numberField != null) {
            try {
                parsed.number = Integer.valueOf(numberField.split("/")[0].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                parsed.number = null;
            }
        }
        String opening = first(message, "60F") != null ? first(message, "60F") : first(message, "60M");
        String closing = last(message, "62F") != null ? last(message, "62F") : last(message, "62M");
        parsed.openingBalance = balance(opening);
        parsed.closingBalance = balance(closing);
        parsed.closingDate = closing != null ? balanceDate(closing) : dateTime(first(message, "13D"));
        parsed.currency = currency(opening != null ? opening : closing);
        if (parsed.currency == null) {
            Matcher m = ADVICE_SUM.matcher(first(message, "34F") == null ? "" : first(message, "34F"));
            parsed.currency = m.find() ? m.group(1) : null;
        }
        for (String raw : message.getOrDefault("61", List.of())) {
            String[] parts = raw.split(TEXT, 2);
            Matcher m = LINE.matcher(parts[0].replace("\n", ""));
            if (!m.find()) {
                continue;
            }
            Line line = new Line();
            line.valueDate = date(m.group(1));
            line.bookingDate = line.valueDate;
            if (m.group(2) != null && line.valueDate != null) {
                // The booking day has no year: the value date's, moved to the next or last year
                // where they lie around the turn of the year.
                Calendar c = Calendar.getInstance();
                c.setTime(line.valueDate);
                int year = c.get(Calendar.YEAR);
                int month = Integer.parseInt(m.group(2).substring(0, 2));
                if (c.get(Calendar.MONTH) == Calendar.DECEMBER && month == 1) {
                    year++;
                } else if (c.get(Calendar.MONTH) == Calendar.JANUARY && month == 12) {
                    year--;
                }
                line.bookingDate = date(String.format("%02d", year % 100) + m.group(2));
            }
            line.amount = amount(m.group(4));
            if (m.group(3).equals("D") || m.group(3).equals("RC")) {
                line.amount = line.amount.negate();
            }
            String reference = m.group(6) == null ? null : m.group(6).trim();
            line.reference = reference == null || reference.isEmpty() || reference.equals("NONREF") ? null : reference;
            line.text = parts.length > 1 ? parts[1] : null;
            parsed.lines.add(line);
        }
        return parsed;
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
        boolean isStatement = CmStatement.StatementTypes.contains(message.type);
        String currency = message.currency != null ? message.currency : account.getCurrency();
        CmStatement statement = new CmStatement();
        Beans.set(statement, "account", account);
        Beans.set(statement, "type", message.type);
        Beans.set(statement, "statementNumber", message.number);
        Beans.set(statement, "creationDate", closingDate(message));
        Beans.set(statement, "closingDate", closingDate(message));
        Beans.set(statement, "openingBalance", message.openingBalance);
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
        if (message.closingBalance == null && running != null && isStatement) {
            Beans.set(statement, "closingBalance", running);
        }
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

    private static BigDecimal amount(String text) {
        String s = text.replace(',', '.');
        return new BigDecimal(s.endsWith(".") ? s + "0" : s);
    }

    private static BigDecimal balance(String field) {
        if (field == null) {
            return null;
        }
        Matcher m = BALANCE.matcher(field);
        if (!m.find()) {
            return null;
        }
        BigDecimal amount = amount(m.group(4));
        return m.group(1).equals("D") ? amount.negate() : amount;
    }

    private static Date balanceDate(String field) {
        Matcher m = BALANCE.matcher(field);
        return m.find() ? date(m.group(2)) : null;
    }

    private static String currency(String field) {
        if (field == null) {
            return null;
        }
        Matcher m = BALANCE.matcher(field);
        return m.find() ? m.group(3) : null;
    }

    /** A date written YYMMDD. */
    private static Date date(String yymmdd) {
        if (yymmdd == null || !yymmdd.matches("\\d{6}")) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + Integer.parseInt(yymmdd.substring(0, 2)), Integer.parseInt(yymmdd.substring(2, 4)) - 1, Integer.parseInt(yymmdd.substring(4, 6)));
        return c.getTime();
    }

    /** The date of a field 13D (YYMMDDhhmm and time zone). */
    private static Date dateTime(String field) {
        return field == null || field.length() < 6 ? null : date(field.substring(0, 6));
    }
}
