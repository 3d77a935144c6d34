/** Stand-in for the maker's banking library: imports account statement files (SWIFT MT940 statements, MT942 advices) of the user's accounts into cash management. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.KnownFormatException;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import io.ebean.Transaction;
import java.io.File;
import java.io.IOException;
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
     * Reads the statements and advices of a file and stores those of the user's accounts that are
     * not stored yet, then hands them to the reporter.
     *
     * @return the number of statements and advices stored
     * @throws KnownFormatException where the file holds no MT940 or MT942 message, or one of an
     *                              account the user has not
     */
    public int importFile(File file) throws IOException, KnownFormatException {
        List<Map<String, List<String>>> messages = parse(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
        if (messages.isEmpty()) {
            throw new KnownFormatException("No MT940 or MT942 account statement in " + file.getName());
        }
        List<Account> accounts = Account.findAccounts(user, null, null, false);
        List<CmStatement> statements = new ArrayList<>();
        Set<Account> changed = new LinkedHashSet<>();
        try (Transaction transaction = DB.beginTransaction()) {
            for (Map<String, List<String>> message : messages) {
                String accountId = first(message, "25");
                Account account = findAccount(accounts, accountId);
                if (account == null) {
                    throw new KnownFormatException("No account " + accountId + " of the user for the statement in " + file.getName());
                }
                CmStatement statement = store(account, message, file.getName());
                if (statement != null) {
                    statements.add(statement);
                    changed.add(account);
                }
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

    /** Stores a statement or advice with its bookings; null if the same one is stored already. */
    private static CmStatement store(Account account, Map<String, List<String>> message, String fileName) {
        boolean isStatement = message.containsKey("60F") || message.containsKey("60M");
        CmStatement.Type type = isStatement ? CmStatement.Type.MT940 : CmStatement.Type.MT942;
        Integer number = null;
        String numberField = first(message, "28C");
        if (numberField != null) {
            try {
                number = Integer.valueOf(numberField.split("/")[0].replaceAll("\\D", ""));
            } catch (NumberFormatException e) {
                number = null;
            }
        }
        String opening = first(message, "60F") != null ? first(message, "60F") : first(message, "60M");
        String closing = last(message, "62F") != null ? last(message, "62F") : last(message, "62M");
        BigDecimal openingBalance = balance(opening);
        BigDecimal closingBalance = balance(closing);
        Date closingDate = closing != null ? balanceDate(closing) : dateTime(first(message, "13D"));
        String currency = currency(opening != null ? opening : closing);
        if (currency == null) {
            Matcher m = ADVICE_SUM.matcher(first(message, "34F") == null ? "" : first(message, "34F"));
            currency = m.find() ? m.group(1) : account.getCurrency();
        }
        if (closingDate == null) {
            closingDate = new Date();
        }
        if (DB.find(CmStatement.class).where().eq("account", account).eq("type", type).eq("statementNumber", number)
                .eq("closingDate", closingDate).eq("closingBalance", closingBalance).exists()) {
            return null;
        }

        CmStatement statement = new CmStatement();
        Beans.set(statement, "account", account);
        Beans.set(statement, "type", type);
        Beans.set(statement, "statementNumber", number);
        Beans.set(statement, "creationDate", closingDate);
        Beans.set(statement, "closingDate", closingDate);
        Beans.set(statement, "openingBalance", openingBalance);
        Beans.set(statement, "closingBalance", closingBalance);
        Beans.set(statement, "originalFilename", fileName);
        Beans.set(statement, "currency", currency);
        DB.save(statement);

        List<String> lines = message.getOrDefault("61", List.of());
        BigDecimal running = openingBalance;
        BigDecimal credits = BigDecimal.ZERO;
        BigDecimal debits = BigDecimal.ZERO;
        for (int i = 0; i < lines.size(); i++) {
            String[] parts = lines.get(i).split(TEXT, 2);
            Matcher m = LINE.matcher(parts[0].replace("\n", ""));
            if (!m.find()) {
                continue;
            }
            Date valueDate = date(m.group(1));
            Date bookingDate = valueDate;
            if (m.group(2) != null && valueDate != null) {
                // The booking day has no year: the value date's, moved to the next or last year
                // where they lie around the turn of the year.
                Calendar c = Calendar.getInstance();
                c.setTime(valueDate);
                int year = c.get(Calendar.YEAR);
                int month = Integer.parseInt(m.group(2).substring(0, 2));
                if (c.get(Calendar.MONTH) == Calendar.DECEMBER && month == 1) {
                    year++;
                } else if (c.get(Calendar.MONTH) == Calendar.JANUARY && month == 12) {
                    year--;
                }
                bookingDate = date(String.format("%02d", year % 100) + m.group(2));
            }
            BigDecimal amount = amount(m.group(4));
            boolean debit = m.group(3).equals("D") || m.group(3).equals("RC");
            if (debit) {
                amount = amount.negate();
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
            Beans.set(booking, "valueDate", valueDate);
            Beans.set(booking, "bookingDate", new java.sql.Date(bookingDate.getTime()));
            Beans.set(booking, "currencyCode", currency);
            String reference = m.group(6) == null ? null : m.group(6).trim();
            Beans.set(booking, "customerReference", reference == null || reference.isEmpty() || reference.equals("NONREF") ? null : reference);
            if (parts.length > 1) {
                text(booking, parts[1]);
            }
            DB.save(booking);
        }
        Beans.set(statement, "sumCredit", credits);
        Beans.set(statement, "sumDebit", debits);
        if (closingBalance == null && running != null && isStatement) {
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
