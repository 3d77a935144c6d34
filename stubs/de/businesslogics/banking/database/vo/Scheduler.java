/** Stand-in for the maker's banking library: a scheduled fetch or job with its time pattern, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.Query;
import java.util.Date;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_scheduler")
public class Scheduler {

    public enum Interval {
        FIFTEEN_MINUTES, FIVE_MINUTES, HOURLY, NONE, THIRTY_MINUTES
    }

    private String orderOrFileType;
    @ManyToOne private User loginUser;
    @ManyToOne private BankUser bankUser;
    @Id private Integer id;
    @ManyToOne private BankSettings bank;
    private String parameter;
    @Column(name = "month_") private String month;
    private String days;
    @Enumerated(EnumType.STRING) @Column(name = "interval_") private Scheduler.Interval interval;
    @Column(name = "hour_") private String hour;
    @Column(name = "minute_") private String minute;
    @Column(name = "year_") private String year;
    private Date lastFetch;

    /** The schedulers with that time pattern (days, month, hour, minute, year, interval). */
    public static Query<Scheduler> findByPeriodicParameters(String days, String month, String hour, String minute, String year, Interval interval) {
        ExpressionList<Scheduler> where = DB.find(Scheduler.class).where();
        eqOrNull(where, "days", days);
        eqOrNull(where, "month", month);
        eqOrNull(where, "hour", hour);
        eqOrNull(where, "minute", minute);
        eqOrNull(where, "year", year);
        eqOrNull(where, "interval", interval);
        return where.query();
    }

    private static void eqOrNull(ExpressionList<Scheduler> where, String property, Object value) {
        if (value == null) {
            where.isNull(property);
        } else {
            where.eq(property, value);
        }
    }

    public static List<Scheduler> findAll() {
        return DB.find(Scheduler.class).orderBy("id").findList();
    }

    public static Query<Scheduler> queryAll() {
        return DB.find(Scheduler.class);
    }

    public static Scheduler findById(int id) {
        return DB.find(Scheduler.class, id);
    }

    public static List<Scheduler> findByBank(BankSettings bank) {
        return DB.find(Scheduler.class).where().eq("bank", bank).findList();
    }

    /** Schedulers of the banks the user has a bank access for. */
    public static Query<Scheduler> findForBanksOfUser(User user) {
        return DB.find(Scheduler.class).where().in("bank", BankSettings.findBanksForUser(user)).query();
    }

    /** Schedulers of the banks of the tenants the user manages. */
    public static Query<Scheduler> findForManagedTenants(User user) {
        return DB.find(Scheduler.class).where().in("bank.tenant", user.getManageableTenants()).query();
    }

    /** Interval in minutes (as a form submits it); 0 for once a day. */
    public static int getIntbyInterval(Interval interval) {
        if (interval == null) {
            return 0;
        }
        return switch (interval) {
            case FIVE_MINUTES -> 5;
            case FIFTEEN_MINUTES -> 15;
            case THIRTY_MINUTES -> 30;
            case HOURLY -> 60;
            case NONE -> 0;
        };
    }

    public static Interval getIntervalByInt(Integer minutes) {
        for (Interval interval : Interval.values()) {
            if (minutes != null && minutes != 0 && getIntbyInterval(interval) == minutes) {
                return interval;
            }
        }
        return Interval.NONE;
    }

    /** Admins, managers of the bank's tenant and users with a bank access to the bank see it. */
    public boolean isVisibleFor(User user) {
        if (user == null) {
            return false;
        }
        if (user.isAdmin()) {
            return true;
        }
        if (bank == null) {
            return false;
        }
        return user.getManageableTenants().contains(bank.getTenant()) || BankUser.findBankUser(bank, user) != null;
    }

    /** Admins and managers of the bank's tenant may edit it. */
    public boolean canBeEditedBy(User user) {
        if (user == null) {
            return false;
        }
        return user.isAdmin() || (bank != null && user.getManageableTenants().contains(bank.getTenant()));
    }

    /** True if no other scheduler of the bank fetches the same order at the same times. */
    public boolean isUnique() {
        ExpressionList<Scheduler> where = findByPeriodicParameters(days, month, hour, minute, year, interval).where()
                .eq("bank", bank);
        eqOrNull(where, "orderOrFileType", orderOrFileType);
        eqOrNull(where, "parameter", parameter);
        for (Scheduler s : where.findList()) {
            if (id == null || !id.equals(s.getId())) {
                return false;
            }
        }
        return true;
    }

    public String getOrderOrFileType() {
        return orderOrFileType;
    }

    public void setOrderOrFileType(String v0) {
        this.orderOrFileType = v0;
    }

    public User getLoginUser() {
        return loginUser;
    }

    /** Sets the user the schedule fetches as; its bank user is that user's bank access to the schedule's bank. */
    public void setLoginUser(User v0) {
        this.loginUser = v0;
        if (v0 == null) {
            this.bankUser = null;
        } else if (bank != null && (bankUser == null || !v0.equals(bankUser.getUser()) || !bank.equals(bankUser.getBank()))) {
            this.bankUser = BankUser.findBankUser(bank, v0);
        }
    }

    public BankUser getBankUser() {
        return bankUser;
    }

    /** Sets the bank access the schedule fetches with; its user and bank are those of the access. */
    public void setBankUser(BankUser v0) {
        this.bankUser = v0;
        if (v0 != null) {
            this.loginUser = v0.getUser();
            this.bank = v0.getBank();
        }
    }

    public Integer getId() {
        return id;
    }

    public BankSettings getBank() {
        return bank;
    }

    public void setBank(BankSettings v0) {
        this.bank = v0;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String v0) {
        this.parameter = v0;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String v0) {
        this.month = v0;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String v0) {
        this.days = v0;
    }

    public Scheduler.Interval getInterval() {
        return interval;
    }

    public void setInterval(Scheduler.Interval v0) {
        this.interval = v0;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String v0) {
        this.hour = v0;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String v0) {
        this.minute = v0;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String v0) {
        this.year = v0;
    }

    /** When the schedule last ran, or null before its first run. */
    public Date getLastFetch() {
        return lastFetch;
    }

    public void setLastFetch(Date v0) {
        this.lastFetch = v0;
    }

    public void save() {
        DB.save(this);
    }

    public void delete() {
        DB.delete(this);
    }
}
