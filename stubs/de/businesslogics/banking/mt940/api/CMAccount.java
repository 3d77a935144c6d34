/** Stand-in for the maker's banking library: an account as seen in the account statements, with its newest statement and balances. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBalance;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.User;
import io.ebean.DB;
import io.ebean.ExpressionList;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class CMAccount {

    private final Account account;
    private final User user;
    private final Date periodStart;
    private final Date periodEnd;
    private CmStatement newestStatement;
    private boolean newestStatementLoaded;

    public CMAccount(Account account, User user) {
        this(account, null, null, user);
    }

    /** The account within a period of statements; null bounds leave the period open. */
    public CMAccount(Account account, Date periodStart, Date periodEnd, User user) {
        this.account = account;
        this.user = user;
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    public Account getAccount() {
        return account;
    }

    User getUser() {
        return user;
    }

    Date getPeriodStart() {
        return periodStart;
    }

    Date getPeriodEnd() {
        return periodEnd;
    }

    /** The account's name, else its IBAN or account number. */
    public String getDisplayName() {
        if (account.getName() != null && !account.getName().isBlank()) {
            return account.getName();
        }
        return account.getIban() != null ? account.getIban() : String.valueOf(account.getGermanAccountNumber());
    }

    /** The newest account statement (not advice) in the period, or null. */
    public CmStatement getNewestStatement() {
        if (!newestStatementLoaded) {
            ExpressionList<CmStatement> where = DB.find(CmStatement.class).where().eq("account", account);
            if (periodStart != null) {
                where.ge("closingDate", periodStart);
            }
            if (periodEnd != null) {
                where.le("closingDate", periodEnd);
            }
            for (CmStatement statement : where.orderBy("closingDate desc, id desc").setMaxRows(50).findList()) {
                if (statement.isStatement()) {
                    newestStatement = statement;
                    break;
                }
            }
            newestStatementLoaded = true;
        }
        return newestStatement;
    }

    public CmBalance getVbToday() {
        return valueBalanceOn(0);
    }

    public CmBalance getVbTomorrow() {
        return valueBalanceOn(1);
    }

    public CmBalance getVbAfterTomorrow() {
        return valueBalanceOn(2);
    }

    /** Booking balance plus credit limit; null without a statement. */
    public BigDecimal getFreeLiquidity() {
        CmStatement statement = getNewestStatement();
        BigDecimal balance = statement == null ? null : statement.getClosingBalance();
        if (balance == null) {
            return null;
        }
        return account.getCreditLimit() == null ? balance : balance.add(account.getCreditLimit());
    }

    /** The latest value balance on or before the given number of days from today. */
    private CmBalance valueBalanceOn(int daysFromToday) {
        Date day = Date.from(LocalDate.now().plusDays(daysFromToday + 1L).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return DB.find(CmBalance.class).where().eq("account", account).lt("valueDate", day)
            .orderBy("valueDate desc").setMaxRows(1).findOne();
    }
}
