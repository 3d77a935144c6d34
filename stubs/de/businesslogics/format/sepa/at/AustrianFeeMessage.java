/** Stand-in for the maker's banking library: the fees of an Austrian tax office payment for one tax period. */
package de.businesslogics.format.sepa.at;

import java.util.List;

public class AustrianFeeMessage {

    private final String dateInfo;
    private final List<AustrianFeeItem> feeItems;

    /**
     * @param dateInfo the tax period as {@link AustrianFeeMessageHandler.FeeMessageDate#getDateInfo} writes it
     * @param feeItems the fees of that period
     */
    public AustrianFeeMessage(String dateInfo, List<AustrianFeeItem> feeItems) {
        this.dateInfo = dateInfo;
        this.feeItems = List.copyOf(feeItems);
    }

    public String getDateInfo() {
        return dateInfo;
    }

    public List<AustrianFeeItem> getFeeItems() {
        return feeItems;
    }
}
