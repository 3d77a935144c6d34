/** Stand-in for the maker's banking library: a bank's settings for fetching statements, advices and other account documents. */
package de.businesslogics.banking.mt940.api;

import de.businesslogics.banking.api.FetchParameterUtil;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.CmBank;
import io.ebean.DB;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The settings are the columns of the bank's {@link CmBank} entity, by name (for example
 * statementFetchActivated, staFetchMode, lastStaFetchDate); a setting the entity has no column
 * for is kept for the life of this object only.
 */
public class CMBank {

    public enum StatementFormat { MT940, CAMT053, CFONB120 }

    public enum AdviceFormat { MT942, CAMT052 }

    private final BankSettings bank;
    private final CmBank entity;
    private final Map<String, Object> unstored = new HashMap<>();

    private CMBank(BankSettings bank, CmBank entity) {
        this.bank = bank;
        this.entity = entity;
    }

    /** The settings of a bank; new, unsaved settings if it has none yet. */
    public static CMBank get(BankSettings bank) {
        CmBank entity = null;
        if (Beans.has(CmBank.class, "bank")) {
            entity = DB.find(CmBank.class).where().eq("bank", bank).setMaxRows(1).findOne();
        }
        if (entity == null) {
            entity = new CmBank();
            Beans.set(entity, "bank", bank);
        }
        return new CMBank(bank, entity);
    }

    /** The kind of file a statement format is fetched as. */
    public static FetchParameterUtil.StatementType getStatementType(StatementFormat format) {
        return switch (format) {
            case MT940 -> FetchParameterUtil.StatementType.mt940;
            case CAMT053 -> FetchParameterUtil.StatementType.camt053;
            case CFONB120 -> FetchParameterUtil.StatementType.cfonb;
        };
    }

    public static FetchParameterUtil.StatementType getStatementType(AdviceFormat format) {
        return switch (format) {
            case MT942 -> FetchParameterUtil.StatementType.mt942;
            case CAMT052 -> FetchParameterUtil.StatementType.camt052;
        };
    }

    public BankSettings getBank() {
        return bank;
    }

    public void save() {
        DB.save(entity);
    }

    public Set<StatementFormat> getSupportedStatementFormats() {
        return EnumSet.allOf(StatementFormat.class);
    }

    public Set<AdviceFormat> getSupportedAdviceFormats() {
        return EnumSet.allOf(AdviceFormat.class);
    }

    /** The format statements are fetched in; MT940 until another is chosen. */
    public StatementFormat getStatementFormat() {
        StatementFormat format = enumValue(StatementFormat.class, value("statementFormat"));
        return format != null ? format : StatementFormat.MT940;
    }

    public void setStatementFormat(StatementFormat format) {
        value("statementFormat", format == null ? null : format.name());
    }

    /** The format advices are fetched in; MT942 until another is chosen. */
    public AdviceFormat getAdviceFormat() {
        AdviceFormat format = enumValue(AdviceFormat.class, value("adviceFormat"));
        return format != null ? format : AdviceFormat.MT942;
    }

    public void setAdviceFormat(AdviceFormat format) {
        value("adviceFormat", format == null ? null : format.name());
    }

    /** Advices of several days add up to the value balance instead of each replacing the one before. */
    public boolean getCumulativeAdviceProvision() {
        return Boolean.TRUE.equals(value("cumulativeAdviceProvision"));
    }

    public void setCumulativeAdviceProvision(boolean cumulative) {
        value("cumulativeAdviceProvision", cumulative);
    }

    /** Advices for several days repeat bookings already sent. */
    public boolean getMultidaysAdviceRepeated() {
        return Boolean.TRUE.equals(value("multidaysAdviceRepeated"));
    }

    public void setMultidaysAdviceRepeated(boolean repeated) {
        value("multidaysAdviceRepeated", repeated);
    }

    /** Value balances take credit advices (camt.054) into account. */
    public boolean vbCalculationWithCreditAdvices() {
        return Boolean.TRUE.equals(value("vbCalculationWithCreditAdvices"));
    }

    public void setVbCalculationWithCreditAdvices(boolean withCreditAdvices) {
        value("vbCalculationWithCreditAdvices", withCreditAdvices);
    }

    public String getDefaultBkaFetchType() {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.pdfStatement, false, bank == null ? null : bank.getCountryCode());
    }

    public String getDefaultBkiFetchType() {
        return FetchParameterUtil.getDefaultFetchParameter(FetchParameterUtil.StatementType.otherPdfDocument, false, bank == null ? null : bank.getCountryCode());
    }

    public boolean isStatementFetchActivated() {
        return Boolean.TRUE.equals(value("statementFetchActivated"));
    }

    public void setStatementFetchActivated(boolean activated) {
        value("statementFetchActivated", activated);
    }

    /** The order type set for the bank, else the default one of its statement format (MT940 unless set). */
    public String getStatementFetchType() {
        String fetchType = (String) value("statementFetchType");
        return fetchType == null || fetchType.isEmpty() ? FetchParameterUtil.getDefaultFetchParameter(getStatementFormat() == null
                ? FetchParameterUtil.StatementType.mt940 : getStatementType(getStatementFormat()), false, bank == null ? null : bank.getCountryCode()) : fetchType;
    }

    public void setStatementFetchType(String fetchType) {
        value("statementFetchType", fetchType);
    }

    public CmBank.FetchMode getStaFetchMode() {
        return enumValue(CmBank.FetchMode.class, value("staFetchMode"));
    }

    public void setStaFetchMode(CmBank.FetchMode mode) {
        value("staFetchMode", mode);
    }

    public Date getLastStaFetchDate() {
        return (Date) value("lastStaFetchDate");
    }

    public void setLastStaFetchDate(Date date) {
        value("lastStaFetchDate", date);
    }

    public boolean isAdviceFetchActivated() {
        return Boolean.TRUE.equals(value("adviceFetchActivated"));
    }

    public void setAdviceFetchActivated(boolean activated) {
        value("adviceFetchActivated", activated);
    }

    /** The order type set for the bank, else the default one of its advice format (MT942 unless set). */
    public String getAdviceFetchType() {
        String fetchType = (String) value("adviceFetchType");
        return fetchType == null || fetchType.isEmpty() ? FetchParameterUtil.getDefaultFetchParameter(getAdviceFormat() == null
                ? FetchParameterUtil.StatementType.mt942 : getStatementType(getAdviceFormat()), false, bank == null ? null : bank.getCountryCode()) : fetchType;
    }

    public void setAdviceFetchType(String fetchType) {
        value("adviceFetchType", fetchType);
    }

    public CmBank.FetchMode getVmkFetchMode() {
        return enumValue(CmBank.FetchMode.class, value("vmkFetchMode"));
    }

    public void setVmkFetchMode(CmBank.FetchMode mode) {
        value("vmkFetchMode", mode);
    }

    public Date getLastVmkFetchDate() {
        return (Date) value("lastVmkFetchDate");
    }

    public void setLastVmkFetchDate(Date date) {
        value("lastVmkFetchDate", date);
    }

    public boolean isCreditAdviceFetchActivated() {
        return Boolean.TRUE.equals(value("creditAdviceFetchActivated"));
    }

    public void setCreditAdviceFetchActivated(boolean activated) {
        value("creditAdviceFetchActivated", activated);
    }

    public String getCreditAdviceFetchType() {
        return (String) value("creditAdviceFetchType");
    }

    public void setCreditAdviceFetchType(String fetchType) {
        value("creditAdviceFetchType", fetchType);
    }

    public CmBank.FetchMode getCreditAdviceFetchMode() {
        return enumValue(CmBank.FetchMode.class, value("creditAdviceFetchMode"));
    }

    public void setCreditAdviceFetchMode(CmBank.FetchMode mode) {
        value("creditAdviceFetchMode", mode);
    }

    public Date getLastCreditAdviceFetchDate() {
        return (Date) value("lastCreditAdviceFetchDate");
    }

    public void setLastCreditAdviceFetchDate(Date date) {
        value("lastCreditAdviceFetchDate", date);
    }

    public boolean isC54FetchActivated() {
        return Boolean.TRUE.equals(value("c54FetchActivated"));
    }

    public void setC54FetchActivated(boolean activated) {
        value("c54FetchActivated", activated);
    }

    public String getC54FetchType() {
        return (String) value("c54FetchType");
    }

    public void setC54FetchType(String fetchType) {
        value("c54FetchType", fetchType);
    }

    public CmBank.FetchMode getC54FetchMode() {
        return enumValue(CmBank.FetchMode.class, value("c54FetchMode"));
    }

    public void setC54FetchMode(CmBank.FetchMode mode) {
        value("c54FetchMode", mode);
    }

    public Date getLastC54FetchDate() {
        return (Date) value("lastC54FetchDate");
    }

    public void setLastC54FetchDate(Date date) {
        value("lastC54FetchDate", date);
    }

    public boolean isBkaFetchActivated() {
        return Boolean.TRUE.equals(value("bkaFetchActivated"));
    }

    public void setBkaFetchActivated(boolean activated) {
        value("bkaFetchActivated", activated);
    }

    /** The order type set for the bank, else its default one. */
    public String getBkaFetchType() {
        String fetchType = (String) value("bkaFetchType");
        return fetchType == null || fetchType.isEmpty() ? getDefaultBkaFetchType() : fetchType;
    }

    public void setBkaFetchType(String fetchType) {
        value("bkaFetchType", fetchType);
    }

    public CmBank.FetchMode getBkaFetchMode() {
        return enumValue(CmBank.FetchMode.class, value("bkaFetchMode"));
    }

    public void setBkaFetchMode(CmBank.FetchMode mode) {
        value("bkaFetchMode", mode);
    }

    public Date getLastBkaFetchDate() {
        return (Date) value("lastBkaFetchDate");
    }

    public void setLastBkaFetchDate(Date date) {
        value("lastBkaFetchDate", date);
    }

    public boolean isBkiFetchActivated() {
        return Boolean.TRUE.equals(value("bkiFetchActivated"));
    }

    public void setBkiFetchActivated(boolean activated) {
        value("bkiFetchActivated", activated);
    }

    /** The order type set for the bank, else its default one. */
    public String getBkiFetchType() {
        String fetchType = (String) value("bkiFetchType");
        return fetchType == null || fetchType.isEmpty() ? getDefaultBkiFetchType() : fetchType;
    }

    public void setBkiFetchType(String fetchType) {
        value("bkiFetchType", fetchType);
    }

    public CmBank.FetchMode getBkiFetchMode() {
        return enumValue(CmBank.FetchMode.class, value("bkiFetchMode"));
    }

    public void setBkiFetchMode(CmBank.FetchMode mode) {
        value("bkiFetchMode", mode);
    }

    public Date getLastBkiFetchDate() {
        return (Date) value("lastBkiFetchDate");
    }

    public void setLastBkiFetchDate(Date date) {
        value("lastBkiFetchDate", date);
    }

    private Object value(String property) {
        return Beans.has(CmBank.class, property) ? Beans.get(entity, property) : unstored.get(property);
    }

    private void value(String property, Object value) {
        if (!Beans.set(entity, property, value)) {
            unstored.put(property, value);
        }
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, Object value) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(value.toString())) {
                return constant;
            }
        }
        return null;
    }
}
