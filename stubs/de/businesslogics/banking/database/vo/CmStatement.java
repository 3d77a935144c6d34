/** Stand-in for the maker's banking library: a fetched account statement, advice or transaction file (MT94x, camt, DTI) of an account, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.PagedList;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_statement")
public class CmStatement {

    /** The format of a fetched statement file. */
    public enum Type {
        MT940, CAMT053, MT942, CAMT052, CAMT054, DTI, PDF
    }

    public static final Set<Type> StatementTypes = EnumSet.of(Type.MT940, Type.CAMT053);
    public static final Set<Type> AdviceTypes = EnumSet.of(Type.MT942, Type.CAMT052);
    public static final Set<Type> StatementAndAdviceTypes = EnumSet.of(Type.MT940, Type.CAMT053, Type.MT942, Type.CAMT052);
    public static final Set<Type> DtiTypes = EnumSet.of(Type.CAMT054, Type.DTI);

    /** Whether the legal statement number is shown instead of the bank's numbering. */
    public static boolean USE_LEGAL_NUMBER_FOR_DISPLAY = false;
    public static boolean USE_LEGAL_NUMBER_FOR_PRINTING = false;

    @Id
    private Integer id;
    @ManyToOne
    private Account account;
    @Enumerated(EnumType.STRING)
    private Type type;
    private Integer statementNumber;
    /** The legal (yearly) statement number, if the bank sends one. */
    private Integer legalStatementNumber;
    private Date creationDate;
    private Date closingDate;
    /** The date of the opening balance, as the statement gives it. */
    private Date openingDate;
    private BigDecimal openingBalance;
    private BigDecimal closingBalance;
    private BigDecimal sumCredit;
    private BigDecimal sumDebit;
    @ManyToOne
    private WorkspaceFile file;
    private String originalFilename;
    private String reference1;
    private boolean hasPages;
    /** ISO code of the statement's money, if the statement names it. */
    private String currency;

    /** The types as an SQL list, e.g. ('MT940','CAMT053'). */
    public static String formatForRawSQL(Collection<Type> types) {
        StringJoiner j = new StringJoiner(",", "(", ")");
        for (Type t : types) {
            j.add("'" + t.name() + "'");
        }
        return types.isEmpty() ? "('')" : j.toString();
    }

    private static ExpressionList<CmStatement> where(Account account, Collection<Type> types, Date from, Date to) {
        ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", account);
        if (types != null) {
            where.in("type", types);
        }
        if (from != null) {
            where.ge("creationDate", from);
        }
        if (to != null) {
            where.le("creationDate", to);
        }
        return where;
    }

    private static PagedList<CmStatement> page(ExpressionList<CmStatement> where, int page, int pageSize, boolean newestFirst) {
        return where.orderBy(newestFirst ? "creationDate desc, id desc" : "creationDate asc, id asc")
                .setFirstRow(Math.max(0, page) * pageSize).setMaxRows(pageSize).findPagedList();
    }

    /** The account's files of the given types; without types, those that hold its bookings: statements and transaction files (DTI, camt.054), not advices. */
    public static List<CmStatement> findByAccount(Account account, Collection<Type> types, boolean newestFirst, Date from, Date to) {
        return where(account, types != null ? types : EnumSet.of(Type.MT940, Type.CAMT053, Type.CAMT054, Type.DTI), from, to).orderBy(newestFirst ? "creationDate desc, id desc" : "creationDate asc, id asc").findList();
    }

    public static PagedList<CmStatement> findStatements(Account account, int page, int pageSize, boolean newestFirst, Date from, Date to) {
        return page(where(account, StatementTypes, from, to), page, pageSize, newestFirst);
    }

    public static PagedList<CmStatement> findStatementsAndAdvices(Account account, int page, int pageSize, boolean newestFirst, Date from, Date to) {
        return page(where(account, StatementAndAdviceTypes, from, to), page, pageSize, newestFirst);
    }

    /** DTI files of the account; {@code withBookings} keeps only files that hold bookings. */
    public static PagedList<CmStatement> findDtiFiles(Account account, int page, int pageSize, boolean newestFirst, Date from, Date to, boolean withBookings) {
        return page(withBookings(where(account, DtiTypes, from, to), withBookings), page, pageSize, newestFirst);
    }

    public static int findCountStatementsAndAdvices(Account account, Date from, Date to) {
        return where(account, StatementAndAdviceTypes, from, to).findCount();
    }

    public static int findCountDtiFiles(Account account, Date from, Date to) {
        return where(account, DtiTypes, from, to).findCount();
    }

    public static int findCountDtiFiles(Account account, Date from, Date to, boolean withBookings) {
        return withBookings(where(account, DtiTypes, from, to), withBookings).findCount();
    }

    private static ExpressionList<CmStatement> withBookings(ExpressionList<CmStatement> where, boolean withBookings) {
        return withBookings ? where.in("id", DB.sqlQuery("select distinct statement_id from app_cm_booking where statement_id is not null").mapToScalar(Integer.class).findList()) : where;
    }

    public static int findTotalCountForAccount(Account account) {
        return where(account, null, null, null).findCount();
    }

    /** The newest statement (not advice) created up to the given date (any date if null). */
    public static CmStatement findNewestStatement(Account account, Date upTo) {
        return where(account, StatementTypes, null, upTo).orderBy("creationDate desc, id desc").setMaxRows(1).findOne();
    }

    /** The years with statements or advices, newest first. */
    public static List<Integer> findStatementAndAdvicesYears(Account account) {
        List<Integer> years = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        for (CmStatement s : where(account, StatementAndAdviceTypes, null, null).orderBy("creationDate desc").findList()) {
            if (s.creationDate != null) {
                cal.setTime(s.creationDate);
                if (!years.contains(cal.get(Calendar.YEAR))) {
                    years.add(cal.get(Calendar.YEAR));
                }
            }
        }
        return years;
    }

    /** Closing booking balance per closing day of the account's statements. */
    public static Map<java.sql.Date, BigDecimal> findBookingBalanceValueDateMap(Account account) {
        Map<java.sql.Date, BigDecimal> result = new TreeMap<>();
        for (CmStatement s : where(account, StatementTypes, null, null).orderBy("closingDate asc, id asc").findList()) {
            if (s.closingDate != null && s.closingBalance != null) {
                result.put(new java.sql.Date(s.closingDate.getTime()), s.closingBalance);
            }
        }
        return result;
    }

    /** MT940 statements of accounts that also receive camt.053 statements. */
    public static List<CmStatement> findObsoleteMT940Statements() {
        List<CmStatement> result = new ArrayList<>();
        for (CmStatement s : DB.find(CmStatement.class).where().eq("type", Type.MT940).findList()) {
            if (s.account != null && DB.find(CmStatement.class).where().eq("account", s.account).eq("type", Type.CAMT053).exists()) {
                result.add(s);
            }
        }
        return result;
    }

    public Integer getId() {
        return id;
    }

    /** The number shown for the statement: the legal number if configured and present, else the bank's number. */
    public Integer getStatementNumberToDisplay() {
        return USE_LEGAL_NUMBER_FOR_DISPLAY && legalStatementNumber != null ? legalStatementNumber : statementNumber;
    }

    public Account getAccount() {
        return account;
    }

    /** The money of the statement: its own, else the account's; null if neither names one. */
    public de.businesslogics.util.Currency getCurrency() {
        String code = currency != null ? currency : account == null ? null : account.getCurrency();
        return code == null ? null : de.businesslogics.util.Currency.getInstance(code);
    }

    public BigDecimal getOpeningBalance() {
        return openingBalance;
    }

    public BigDecimal getClosingBalance() {
        return closingBalance;
    }

    public Date getClosingDate() {
        return closingDate;
    }

    public BigDecimal getSumCredit() {
        return sumCredit;
    }

    public BigDecimal getSumDebit() {
        return sumDebit;
    }

    public WorkspaceFile getFile() {
        return file;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public boolean isHasPages() {
        return hasPages;
    }

    public boolean isStatement() {
        return type != null && StatementTypes.contains(type);
    }

    public boolean isDtiFile() {
        return type != null && DtiTypes.contains(type);
    }

    public boolean isMT94xFormat() {
        return type == Type.MT940 || type == Type.MT942;
    }
}
