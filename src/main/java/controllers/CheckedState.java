package controllers;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmCheck;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.User;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Which of the shown account statement data are still new (not yet read) for the user, as the
 * CmCheck marks say, and what the mark-as-read form of the booking view submits for them. A booking
 * is new while its page is marked, or its statement when it has no page; this matches how
 * CmAccountOverview.markStatementsAsRead clears the marks.
 */
public class CheckedState {

    private final Set<Integer> checkedBookingIds = new LinkedHashSet<>();
    private final boolean statementChecked;
    private final String pageIds;
    private final String accountIds;

    /**
     * @param user      the user whose marks are read
     * @param statement the statement shown, or null
     * @param page      the page shown, or null
     * @param bookings  the bookings shown
     * @param accountId the account shown; null or -1 when the page is not about one account
     */
    public CheckedState(User user, CmStatement statement, CmPage page, List<CmBooking> bookings, Integer accountId) {
        // Each page and statement is looked up once, however many of the bookings belong to it.
        Map<CmPage, Boolean> pages = new HashMap<>();
        Map<CmStatement, Boolean> statements = new HashMap<>();
        if (bookings != null) {
            for (CmBooking booking : bookings) {
                boolean checked;
                if (booking.getPage() != null) {
                    checked = pages.computeIfAbsent(booking.getPage(), p -> CmCheck.isChecked(user, p));
                } else if (booking.getStatement() != null) {
                    checked = statements.computeIfAbsent(booking.getStatement(), s -> CmCheck.isChecked(user, s));
                } else {
                    checked = false;
                }
                if (checked) {
                    checkedBookingIds.add(booking.getId());
                }
            }
        }
        boolean pageChecked = page != null && pages.computeIfAbsent(page, p -> CmCheck.isChecked(user, p));
        this.pageIds = pageChecked ? String.valueOf(page.getId()) : null;
        this.statementChecked = pageChecked
                || (page == null && statement != null && statements.computeIfAbsent(statement, s -> CmCheck.isChecked(user, s)));

        // With a whole account shown (no statement or page chosen), marking as read covers all its
        // statements and advices, not only the bookings on the current table page.
        String account = null;
        if (statement == null && page == null && accountId != null && accountId != -1) {
            Account a = Account.findById(accountId);
            if (a != null && CmCheck.isChecked(user, a, CmStatement.StatementAndAdviceTypes)) {
                account = String.valueOf(a.getId());
            }
        }
        this.accountIds = account;
    }

    /**
     * Whether the booking is shown as new.
     */
    public boolean isChecked(CmBooking booking) {
        return booking != null && checkedBookingIds.contains(booking.getId());
    }

    /**
     * Whether the statement (or page) shown is new.
     */
    public boolean isStatementChecked() {
        return statementChecked;
    }

    /**
     * Whether there is anything to mark as read.
     */
    public boolean isAnyChecked() {
        return !checkedBookingIds.isEmpty() || pageIds != null || accountIds != null;
    }

    /**
     * The ids of the new bookings shown, comma-separated; empty if there are none.
     */
    public String getBookingIds() {
        StringJoiner ids = new StringJoiner(",");
        for (Integer id : checkedBookingIds) {
            ids.add(String.valueOf(id));
        }
        return ids.toString();
    }

    /**
     * The id of the page shown if it is new, else null.
     */
    public String getPageIds() {
        return pageIds;
    }

    /**
     * The id of the account shown if it has new statements or advices and no single statement or
     * page is chosen, else null.
     */
    public String getAccountIds() {
        return accountIds;
    }
}
