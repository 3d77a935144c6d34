/** Stand-in for the maker's banking library: a bank account of a bank connection, with its numbers, holder, folder and originators, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
@javax.persistence.Table(name = "app_account")
public class Account {

    public enum Type {
        CASH_MANAGEMENT, HTD, MANUAL
    }

    /** Whether default display names carry the currency also for EUR accounts. */
    public static boolean INLCUDE_EUR_IN_DEFAULT_NAME = false;

    private String germanAccountNumber;
    private String iban;
    private String germanBankCode;
    private String bic;
    private String accountHolderHTD;
    private String currency;
    @Id private Integer id;
    private boolean ignoreAccountInformation;
    @Enumerated(EnumType.STRING) private Account.Type type = Type.MANUAL;
    @ManyToOne private BankSettings bank;
    private String name;
    private String frenchAccountNumber;
    private String nationalAccountNumber;
    private String frenchBankCode;
    private String frenchBranchCode;
    private String nationalBankCode;
    private String accountHolder;
    @ManyToOne private CmFolder folder;
    private String description;
    private BigDecimal creditLimit;
    private BigDecimal investmentAmount;
    private String infoText;
    private boolean useVirtualBalances;
    private BigDecimal virtualStartBalance;
    private Date virtualStartDate;
    private boolean displayLegalAccountNumber;
    private boolean printLegalAccountNumber;
    @ManyToOne private PaymentOriginator sepaOriginator;
    @ManyToOne private PaymentOriginator dtazvOriginator;
    @ManyToOne private PaymentOriginator mt101Originator;

    public static Account findById(Integer id) {
        return id == null ? null : DB.find(Account.class, id);
    }

    public static Account findById(int id) {
        return DB.find(Account.class, id);
    }

    public static List<Account> findAccountsForBank(BankSettings bank) {
        return DB.find(Account.class).where().eq("bank", bank).orderBy("name").findList();
    }

    public static Account findGermanAccount(BankSettings bank, String bankCode, String accountNumber, String currency) {
        return DB.find(Account.class).where().eq("bank", bank).eq("germanBankCode", bankCode)
                .eq("germanAccountNumber", accountNumber).eq("currency", currency).setMaxRows(1).findOne();
    }

    public static Account findNationalAccount(BankSettings bank, String bankCode, String accountNumber, String currency) {
        return DB.find(Account.class).where().eq("bank", bank).eq("nationalBankCode", bankCode)
                .eq("nationalAccountNumber", accountNumber).eq("currency", currency).setMaxRows(1).findOne();
    }

    public static Account findAccountByIban(BankSettings bank, String iban, String currency) {
        ExpressionList<Account> where = DB.find(Account.class).where().eq("bank", bank).ieq("iban", normalize(iban));
        if (currency != null) {
            where.eq("currency", currency);
        }
        return where.setMaxRows(1).findOne();
    }

    public static Account findAccountByIbanBic(BankSettings bank, String iban, String bic) {
        ExpressionList<Account> where = DB.find(Account.class).where().eq("bank", bank).ieq("iban", normalize(iban));
        if (bic != null && !bic.isBlank()) {
            where.or().isNull("bic").ieq("bic", bic.trim()).endOr();
        }
        return where.setMaxRows(1).findOne();
    }

    /** As {@link #findAccountByIbanBic(BankSettings, String, String)}, in the currency (any if null). */
    public static Account findAccountByIbanBic(BankSettings bank, String iban, String bic, String currency) {
        ExpressionList<Account> where = DB.find(Account.class).where().eq("bank", bank).ieq("iban", normalize(iban));
        if (bic != null && !bic.isBlank()) {
            where.or().isNull("bic").ieq("bic", bic.trim()).endOr();
        }
        if (currency != null) {
            where.eq("currency", currency);
        }
        return where.setMaxRows(1).findOne();
    }

    /** The distinct BICs of the bank's accounts. */
    public static List<String> findBicsForBank(BankSettings bank) {
        List<String> result = new ArrayList<>();
        for (Account a : findAccountsForBank(bank)) {
            if (a.bic != null && !result.contains(a.bic)) {
                result.add(a.bic);
            }
        }
        return result;
    }

    /** Ids of the accounts the user holds a permission for through one of the user's bank accesses. */
    private static List<Integer> permittedAccountIds(User user) {
        List<Integer> ids = new ArrayList<>();
        for (AccountPermission p : DB.find(AccountPermission.class).where().eq("bankUser.user", user).findList()) {
            if (p.getAccount() != null && !ids.contains(p.getAccount().getId())) {
                ids.add(p.getAccount().getId());
            }
        }
        return ids;
    }

    /**
     * An account is allowed if its bank belongs to one of the user's visible tenants; with
     * {@code checkPermission} a user who is no admin also needs an account permission, except for
     * manually created accounts.
     */
    public static boolean isAccountAllowed(Account account, User user, boolean checkPermission) {
        if (account == null || user == null) {
            return false;
        }
        Tenant tenant = account.getBank() == null ? null : account.getBank().getTenant();
        if (tenant != null && !user.getVisibleTenants().contains(tenant)) {
            return false;
        }
        if (!checkPermission || user.isAdmin() || account.getType() == Type.MANUAL) {
            return true;
        }
        return permittedAccountIds(user).contains(account.getId());
    }

    public static Query<Account> findAccountsQuery(User user, boolean checkPermission) {
        ExpressionList<Account> where = DB.find(Account.class).where().in("bank.tenant", user.getVisibleTenants());
        if (checkPermission && !user.isAdmin()) {
            where.or().in("id", permittedAccountIds(user)).eq("type", Type.MANUAL).endOr();
        }
        return where.query();
    }

    /** The allowed accounts, narrowed by an optional filter and folder ({@link CmFolder#NULL_FOLDER}: without folder). */
    public static List<Account> findAccounts(User user, Expression filter, CmFolder folder, boolean checkPermission) {
        Query<Account> query = findAccountsQuery(user, checkPermission);
        if (filter != null) {
            query.where().add(filter);
        }
        if (folder == CmFolder.NULL_FOLDER) {
            query.where().isNull("folder");
        } else if (folder != null) {
            query.where().eq("folder", folder);
        }
        return query.orderBy("name").findList();
    }

    public static Account findAccountByIdAndUser(Integer id, User user) {
        return findAccountByIdAndUser(id, user, true);
    }

    public static Account findAccountByIdAndUser(Integer id, User user, boolean checkPermission) {
        Account a = findById(id);
        return isAccountAllowed(a, user, checkPermission) ? a : null;
    }

    public static List<Account> findAllowedAccountsByIds(List<Integer> ids, User user, boolean checkPermission) {
        List<Account> result = new ArrayList<>();
        for (Account a : DB.find(Account.class).where().idIn(ids).orderBy("name").findList()) {
            if (isAccountAllowed(a, user, checkPermission)) {
                result.add(a);
            }
        }
        return result;
    }

    /** Allowed accounts that can take part in payments (they have an IBAN or a German account number). */
    public static Query<Account> queryForPaymentAccounts(User user) {
        Query<Account> query = findAccountsQuery(user, true);
        query.where().or().isNotNull("iban").isNotNull("germanAccountNumber").endOr();
        return query;
    }

    /** Restricts the account at the path {@code prefix} to accounts the user holds a permission for; null if there are none. */
    public static Expression buildExpressionForAccountPermissions(User user, String prefix) {
        List<Integer> ids = permittedAccountIds(user);
        return ids.isEmpty() ? null : Expr.in(prefix + ".id", ids);
    }

    /** Matches manually created accounts (at the path {@code prefix}) of the user's visible tenants. */
    public static Expression buildExpressionForManualAccountPermissions(User user, String prefix) {
        return Expr.and(Expr.eq(prefix + ".type", Type.MANUAL), Expr.in(prefix + ".bank.tenant", user.getVisibleTenants()));
    }

    /** Matches accounts whose name, description, holder, IBAN or account number contain the text. */
    public static Expression getFilterExpression(String text, boolean withAccountNumbers) {
        String p = "%" + (text == null ? "" : text.trim()) + "%";
        Expression e = Expr.or(Expr.or(Expr.ilike("name", p), Expr.ilike("description", p)), Expr.ilike("accountHolder", p));
        if (withAccountNumbers) {
            e = Expr.or(e, Expr.or(Expr.or(Expr.ilike("iban", p), Expr.ilike("germanAccountNumber", p)),
                    Expr.ilike("nationalAccountNumber", p)));
        }
        return e;
    }

    private static String normalize(String s) {
        return s == null ? null : s.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    private static String currencySuffix(Account a, boolean force) {
        String c = a.getCurrency();
        if (c == null || c.isEmpty() || (!force && "EUR".equals(c) && !INLCUDE_EUR_IN_DEFAULT_NAME)) {
            return "";
        }
        return " " + c;
    }

    /** The account's name, or its number with the currency when it has none. */
    public static String getDefaultDisplayName(Account a) {
        if (a == null) {
            return "";
        }
        if (a.getName() != null && !a.getName().isBlank()) {
            return a.getName();
        }
        if (a.getIban() != null && !a.getIban().isBlank()) {
            return getInternationalDisplayName(a, false, true, false);
        }
        return getGermanDisplayName(a, false, true);
    }

    /** Name for cash management views: the name, else the default display name. */
    public static String getCmDisplayName(Account a) {
        return getDefaultDisplayName(a);
    }

    /** As {@link #getGermanDisplayName(Account, boolean, boolean)}, for an account given by its parts. */
    public static String getGermanDisplayName(String bankCode, String accountNumber, String currency, String name,
            boolean withBankCode, boolean withCurrency) {
        Account a = new Account();
        a.setGermanBankCode(bankCode);
        a.setGermanAccountNumber(accountNumber);
        a.setCurrency(currency);
        a.setName(name);
        return getGermanDisplayName(a, withBankCode, withCurrency);
    }

    /** Account number, optionally with the bank code, and the currency. */
    public static String getGermanDisplayName(Account a, boolean withBankCode, boolean withCurrency) {
        String number = a.getGermanAccountNumber() != null ? a.getGermanAccountNumber() : a.getNationalAccountNumber();
        String code = a.getGermanBankCode() != null ? a.getGermanBankCode() : a.getNationalBankCode();
        StringBuilder sb = new StringBuilder(number == null ? "" : number);
        if (withBankCode && code != null) {
            sb.append(" / ").append(code);
        }
        if (withCurrency) {
            sb.append(currencySuffix(a, false));
        }
        return sb.toString().trim();
    }

    /** IBAN in groups of four, optionally with BIC, currency and name. */
    /** As {@link #getInternationalDisplayName(Account, boolean, boolean, boolean)}, for an account given by its parts. */
    public static String getInternationalDisplayName(String bic, String iban, String currency, String name,
            boolean withBic, boolean withCurrency, boolean withName) {
        Account a = new Account();
        a.setBic(bic);
        a.setIban(iban);
        a.setCurrency(currency);
        a.setName(name);
        return getInternationalDisplayName(a, withBic, withCurrency, withName);
    }

    public static String getInternationalDisplayName(Account a, boolean withBic, boolean withCurrency, boolean withName) {
        String iban = normalize(a.getIban());
        StringBuilder sb = new StringBuilder();
        if (iban != null) {
            for (int i = 0; i < iban.length(); i += 4) {
                sb.append(i == 0 ? "" : " ").append(iban, i, Math.min(i + 4, iban.length()));
            }
        }
        if (withBic && a.getBic() != null && !a.getBic().isEmpty()) {
            sb.append(" / ").append(a.getBic());
        }
        if (withCurrency) {
            sb.append(currencySuffix(a, false));
        }
        if (withName && a.getName() != null && !a.getName().isBlank()) {
            sb.append(" (").append(a.getName()).append(')');
        }
        return sb.toString().trim();
    }

    public boolean isCMAccount() {
        return type == Type.CASH_MANAGEMENT;
    }

    public boolean isHTDAccount() {
        return type == Type.HTD;
    }

    /** Admins and the managers of the account's tenant may delete it. */
    public boolean canBeDeletedByUser(User user) {
        if (user == null) {
            return false;
        }
        if (user.isAdmin()) {
            return true;
        }
        Tenant tenant = bank == null ? null : bank.getTenant();
        return tenant != null && user.getManagedTenants().contains(tenant);
    }

    /** Sets the virtual balance settings; true if they changed, so value balances must be recalculated. */
    public boolean setVirtualBalance(boolean use, BigDecimal startBalance, java.sql.Date startDate) {
        Date start = startDate == null ? null : new Date(startDate.getTime());
        boolean changed = use != useVirtualBalances
                || (use && (!Objects.equals(startBalance, virtualStartBalance) || !Objects.equals(start, virtualStartDate)));
        useVirtualBalances = use;
        virtualStartBalance = use ? startBalance : null;
        virtualStartDate = use ? start : null;
        return changed;
    }

    @OneToMany(mappedBy = "account")
    private List<AccountPermission> permissions = new ArrayList<>();

    public String getGermanAccountNumber() {
        return germanAccountNumber;
    }

    public void setGermanAccountNumber(String v0) {
        this.germanAccountNumber = v0;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String v0) {
        this.iban = v0;
    }

    public String getGermanBankCode() {
        return germanBankCode;
    }

    public void setGermanBankCode(String v0) {
        this.germanBankCode = v0;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String v0) {
        this.bic = v0;
    }

    public String getAccountHolderHTD() {
        return accountHolderHTD;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String v0) {
        this.currency = v0;
    }

    public Integer getId() {
        return id;
    }

    public boolean getIgnoreAccountInformation() {
        return ignoreAccountInformation;
    }

    public void setIgnoreAccountInformation(boolean v0) {
        this.ignoreAccountInformation = v0;
    }

    public Account.Type getType() {
        return type;
    }

    public void setType(Account.Type v0) {
        this.type = v0;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public String getName() {
        return name;
    }

    public void setName(String v0) {
        this.name = v0;
    }

    public String getFrenchAccountNumber() {
        return frenchAccountNumber;
    }

    public String getNationalAccountNumber() {
        return nationalAccountNumber;
    }

    public void setNationalAccountNumber(String v0) {
        this.nationalAccountNumber = v0;
    }

    public String getFrenchBankCode() {
        return frenchBankCode;
    }

    public String getFrenchBranchCode() {
        return frenchBranchCode;
    }

    public String getNationalBankCode() {
        return nationalBankCode;
    }

    public void setNationalBankCode(String v0) {
        this.nationalBankCode = v0;
    }

    public String getAccountHolder() {
        return accountHolder;
    }

    public void setAccountHolder(String v0) {
        this.accountHolder = v0;
    }

    public void setAccountHolderHTD(String v0) {
        this.accountHolderHTD = v0;
    }

    public CmFolder getFolder() {
        return folder;
    }

    public void setFolder(CmFolder v0) {
        this.folder = v0;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String v0) {
        this.description = v0;
    }

    public BigDecimal getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(BigDecimal v0) {
        this.creditLimit = v0;
    }

    public BigDecimal getInvestmentAmount() {
        return investmentAmount;
    }

    public void setInvestmentAmount(BigDecimal v0) {
        this.investmentAmount = v0;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String v0) {
        this.infoText = v0;
    }

    public boolean getUseVirtualBalances() {
        return useVirtualBalances;
    }

    public BigDecimal getVirtualStartBalance() {
        return virtualStartBalance;
    }

    public Date getVirtualStartDate() {
        return virtualStartDate;
    }

    public boolean getDisplayLegalAccountNumber() {
        return displayLegalAccountNumber;
    }

    public void setDisplayLegalAccountNumber(boolean v0) {
        this.displayLegalAccountNumber = v0;
    }

    public boolean getPrintLegalAccountNumber() {
        return printLegalAccountNumber;
    }

    public void setPrintLegalAccountNumber(boolean v0) {
        this.printLegalAccountNumber = v0;
    }

    public PaymentOriginator getSepaOriginator() {
        return sepaOriginator;
    }

    public void setSepaOriginator(PaymentOriginator v0) {
        this.sepaOriginator = v0;
    }

    public PaymentOriginator getDtazvOriginator() {
        return dtazvOriginator;
    }

    public void setDtazvOriginator(PaymentOriginator v0) {
        this.dtazvOriginator = v0;
    }

    public PaymentOriginator getMt101Originator() {
        return mt101Originator;
    }

    public void setMt101Originator(PaymentOriginator v0) {
        this.mt101Originator = v0;
    }

    public void save() {
        DB.save(this);
    }
}
