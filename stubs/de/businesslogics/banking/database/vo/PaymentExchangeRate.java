/** Stand-in for the maker's banking library: an exchange rate of a currency, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_payment_exchange_rate")
public class PaymentExchangeRate {

    @Id private Integer id;
    @javax.persistence.Column(precision = 16, scale = 6)
    private BigDecimal exchangeRate;

    /** The date of the newest stored exchange rate, or null. */
    public static Date getLatestExchangeRateDate() {
        PaymentExchangeRate newest = DB.find(PaymentExchangeRate.class).where().isNotNull("rateDate").orderBy("rateDate desc")
                .setMaxRows(1).findOne();
        return newest == null ? null : newest.rateDate;
    }

    private Date rateDate;
    private String currencyCode;

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
