/**
 * Stand-in for the maker's banking library: cash management settings of a bank, with the fetch modes, stored through
 * Ebean; {@link de.businesslogics.banking.mt940.api.CMBank} reads and writes its columns by name.
 */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_cm_bank")
public class CmBank {

    public enum FetchMode {
        DATE, NEW
    }

    @Id private Integer id;
    @ManyToOne private BankSettings bank;
    private String statementFormat;
    private String adviceFormat;
    private boolean cumulativeAdviceProvision;
    private boolean multidaysAdviceRepeated;
    private boolean vbCalculationWithCreditAdvices;
    private boolean statementFetchActivated;
    private String statementFetchType;
    @Enumerated(EnumType.STRING) private FetchMode staFetchMode;
    private Date lastStaFetchDate;
    private boolean adviceFetchActivated;
    private String adviceFetchType;
    @Enumerated(EnumType.STRING) private FetchMode vmkFetchMode;
    private Date lastVmkFetchDate;
    private boolean creditAdviceFetchActivated;
    private String creditAdviceFetchType;
    @Enumerated(EnumType.STRING) private FetchMode creditAdviceFetchMode;
    private Date lastCreditAdviceFetchDate;
    private boolean c54FetchActivated;
    private String c54FetchType;
    @Enumerated(EnumType.STRING) private FetchMode c54FetchMode;
    private Date lastC54FetchDate;
    private boolean bkaFetchActivated;
    private String bkaFetchType;
    @Enumerated(EnumType.STRING) private FetchMode bkaFetchMode;
    private Date lastBkaFetchDate;
    private boolean bkiFetchActivated;
    private String bkiFetchType;
    @Enumerated(EnumType.STRING) private FetchMode bkiFetchMode;
    private Date lastBkiFetchDate;
}
