/** Stand-in for the maker's banking library: the payment order types and the SEPA scheme versions a payment can be sent with. */
package de.businesslogics.banking.database.vo;

public final class PaymentTransferType {

    private PaymentTransferType() {
    }

    /** A kind of payment order. Stored by ordinal, so new constants go at the end. */
    public enum PmtType {
        SEPA_TRANSFER(PaymentType.SEPA, "CCT", true),
        SEPA_URGENT_TRANSFER(PaymentType.SEPA, "CCU", true),
        SEPA_INSTANT_TRANSFER(PaymentType.SEPA, "CIP", true),
        SEPA_CONFIDENTAL_TRANSFER(PaymentType.SEPA, "CCC", true),
        SEPA_URGENT_CONFIDENTAL_TRANSFER(PaymentType.SEPA, "CCU", true),
        SEPA_INSTANT_CONFIDENTAL_TRANSFER(PaymentType.SEPA, "CIP", true),
        SEPA_CORE_DIRECT_DEBIT(PaymentType.MANDATE, "CDD", false),
        SEPA_COR1_DIRECT_DEBIT(PaymentType.MANDATE, "C1C", false),
        SEPA_B2B_DIRECT_DEBIT(PaymentType.MANDATE, "CDB", false),
        SWISS_SEPA_CORE_DIRECT_DEBIT(PaymentType.MANDATE, "CDD", false),
        SWISS_SEPA_B2B_DIRECT_DEBIT(PaymentType.MANDATE, "CDB", false),
        SEPA_FOREIGN_TRANSFER(PaymentType.SEPA_FOREIGN, "XCT", false),
        SEPA_URGENT_FOREIGN_TRANSFER(PaymentType.SEPA_FOREIGN, "XCT", false),
        SEPA_FOREIGN_CURRENCY_TRANSFER(PaymentType.SEPA_FOREIGN, "XCT", false),
        SEPA_FOREIGN_CHEQUE(PaymentType.CHEQUE, "XCT", false),
        DTAZV_TRANSFER(PaymentType.DTAZV, "AZV", false),
        MT101_TRANSFER(PaymentType.MT101, "AXZ", false),
        RELAY_TRANSFER(PaymentType.SEPA, "RTX", false),
        AUSTRIAN_TAX_PAYMENT(PaymentType.AUSTRIAN_TAX_OFFICE, "CCT", false),
        AUSTRIAN_URGENT_TAX_PAYMENT(PaymentType.AUSTRIAN_TAX_OFFICE, "CCU", false),
        AUSTRIAN_POSTBAR_PAYMENT(PaymentType.AUSTRIAN_POSTBAR, "CCT", false),
        AUSTRIAN_FOREIGN(PaymentType.SEPA_FOREIGN, "XCT", false),
        AUSTRIAN_FOREIGN_SEPA_CHEQUE(PaymentType.CHEQUE, "XCT", false),
        AT_THM_PAYMENTS(PaymentType.SEPA, "CCT", false),
        AT_THM_INST_PAYMENTS(PaymentType.SEPA, "CIP", false),
        C55_CALLBACK(PaymentType.SEPA, "C55", false),
        C55_SDD_CALLBACK(PaymentType.MANDATE, "C55", false);

        private final PaymentType recipientPaymentType;
        private final String handlerKey;
        private final boolean vop;

        PmtType(PaymentType recipientPaymentType, String handlerKey, boolean vop) {
            this.recipientPaymentType = recipientPaymentType;
            this.handlerKey = handlerKey;
            this.vop = vop;
        }

        /** The kind of recipient (or mandate) this payment type pays to. */
        public PaymentType getRecipientPaymentType() {
            return recipientPaymentType;
        }

        /** The EBICS order type usually sending this payment type, e.g. "CCT". */
        public String getHandlerKey() {
            return handlerKey;
        }

        /** True for SEPA euro credit transfers, which get a verification of payee. */
        public boolean supportsVop() {
            return vop;
        }
    }

    /** A SEPA scheme version (pain format); the name read with dots is the format name. */
    public enum Scheme {
        PAIN_001_001_03, PAIN_001_001_09, PAIN_008_001_02, PAIN_008_001_08
    }
}
