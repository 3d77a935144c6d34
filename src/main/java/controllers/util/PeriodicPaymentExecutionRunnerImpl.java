package controllers.util;

import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.GenericPurposeHandler;
import de.businesslogics.banking.payments.api.ScheduleHandler;

import io.ebean.Transaction;

import models.payments.PaymentHandler;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * Generates open payments from standing orders: each execution that is due becomes an open
 * payment, and the standing order moves on to its next execution. Run daily for all standing
 * orders, or by a user for single ones. Errors are handed to the catcher, not thrown.
 */
public class PeriodicPaymentExecutionRunnerImpl implements Runnable {

    private final User user;
    private final Consumer<Throwable> catcher;

    /**
     * @param user the user the payments are generated for; null for the daily run
     * @param catcher receives the errors
     */
    public PeriodicPaymentExecutionRunnerImpl(User user, Consumer<Throwable> catcher) {
        this.user = user;
        this.catcher = catcher;
    }

    /** Generates the open payments of all standing orders whose next execution is due by today. */
    @Override
    public void run() {
        List<PeriodicPayment> due;
        try {
            due = DB.find(PeriodicPayment.class).where().isNotNull("nextExecutionDate").lt("nextExecutionDate", startOfTomorrow())
                    .findList();
        } catch (Exception e) {
            catcher.accept(e);
            return;
        }
        int count = 0;
        for (PeriodicPayment payment : due) {
            boolean[] failed = {false};
            PeriodicPaymentExecutionRunnerImpl runner = new PeriodicPaymentExecutionRunnerImpl(user, e -> {
                failed[0] = true;
                catcher.accept(e);
            });
            try (Transaction t = DB.beginTransaction()) {
                int generated = runner.generatePayment(payment);
                if (!failed[0]) {
                    t.commit();
                    count += generated;
                }
            } catch (Exception e) {
                catcher.accept(e);
            }
        }
        BLLoggerPlay.info("Standing orders: " + count + " open payments generated.");
    }

    /**
     * Generates an open payment for every execution of the standing order that is due by today and
     * not after its last execution; an execution missed in the past is dated today.
     * @return the number of open payments generated
     */
    public int generatePayment(PeriodicPayment payment) {
        Date tomorrow = startOfTomorrow();
        Date today = startOfToday();
        int count = 0;
        Date next = payment.getNextExecutionDate();
        Date last = payment.getLastExecutionDate();
        while (next != null && next.before(tomorrow) && (last == null || !next.after(last))) {
            if (!generatePayment(payment, next.before(today) ? today : next)) {
                break;
            }
            count++;
            Date following = payment.getNextExecutionDate();
            if (following != null && !following.after(next)) {
                break;
            }
            next = following;
        }
        return count;
    }

    /**
     * Generates one open payment of the standing order with the given execution date. This takes
     * the standing order's next execution (which becomes its previous one) and moves it on to the
     * execution after.
     * @return whether the payment was generated
     */
    public boolean generatePayment(PeriodicPayment payment, Date executionDate) {
        try {
            // The payment data and purpose of the open payment carry its execution date; the
            // placeholders of a generic purpose are filled in for it, or for the day a missed execution was due.
            PaymentHandler<?> handler = PaymentHandler.getHandler(payment.getPmtType(), payment.getPaymentData());
            handler.setEarliestExecutionDate(executionDate, payment.getBank(), PaymentProperties.findExistingForBank(payment.getBank()));
            Date dated = handler.getExecutionDate() != null ? handler.getExecutionDate() : executionDate;
            Date due = payment.getNextExecutionDate();
            String purpose = GenericPurposeHandler.getGenericPurposeHandlerForPeriodicPayment(payment)
                    .evaluatePurposeForDate(due != null && due.before(dated) ? due : dated);
            if (purpose != null) {
                handler.setPurpose(List.of(purpose.split("\n")));
            }
            OpenPayment open = new OpenPayment();
            open.setPmtType(payment.getPmtType());
            open.setPaymentData(handler.buildPaymentData(payment.getBank()));
            open.setAmount(payment.getAmount());
            open.setAmountCurrency(payment.getAmountCurrency());
            open.setAccount(payment.getAccount());
            open.setBank(payment.getBank());
            open.setFolder(payment.getFolder());
            open.setOrderType(payment.getOrderType());
            open.setFileType(payment.getFileTypeOrBTF());
            open.setCredit(payment.isCredit());
            open.setUrgent(payment.isUrgent());
            open.setRecipient(payment.getRecipient());
            open.setRecipientAccount(payment.getRecipientAccount());
            open.setPurpose(purpose != null ? handler.getPurposeOrReference() : payment.getPurpose());
            open.setSalaryPayment(payment.getSalaryPayment());
            open.setOriginator(payment.getOriginator());
            open.setExecutionDate(dated);
            open.save(user, false);

            Date executed = payment.getNextExecutionDate() != null ? payment.getNextExecutionDate() : executionDate;
            payment.setPreviousExecutionDate(executed);
            new ScheduleHandler(payment).calculateNextExecutionDate(executed);
            payment.save(user, false);
            return true;
        } catch (Exception e) {
            catcher.accept(e);
            return false;
        }
    }

    private static Date startOfToday() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date startOfTomorrow() {
        return Date.from(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
