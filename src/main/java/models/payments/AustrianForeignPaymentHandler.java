package models.payments;

import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.format.sepa.SEPAPaymentData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for Austrian foreign payments (ATX): SEPA credit transfers to recipients outside the
 * SEPA area, and cheques, sent by Austrian banks. The data is SEPA data, so everything but the
 * payment type comes from the SEPA handler.
 */
public class AustrianForeignPaymentHandler extends SepaPaymentHandler {

  /**
   * Both the Austrian foreign transfer and the Austrian foreign cheque go to this handler.
   */
  protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
    return PaymentTransferType.PmtType.AUSTRIAN_FOREIGN.equals(pmtType)
        || PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE.equals(pmtType);
  }

  protected static List<AustrianForeignPaymentHandler> getAustrianForeignHandlers(InputStream inputStream,
      PaymentTransferType.PmtType pmtType) throws PaymentException {
    List<AustrianForeignPaymentHandler> result = new ArrayList<>();
    // Sequence numbers start at 1 and follow the order of the payments in the input stream.
    int sequenceNumber = 1;
    for (SEPAPaymentData payment : SepaPaymentHandler.getPaymentDataFromInputStream(inputStream, pmtType)) {
      result.add(new AustrianForeignPaymentHandler(pmtType, payment, sequenceNumber++));
    }
    return result;
  }

  protected AustrianForeignPaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber)
      throws PaymentException {
    super(pmtType, rawPaymentData, sequenceNumber);
  }

  protected AustrianForeignPaymentHandler(PaymentTransferType.PmtType pmtType, SEPAPaymentData payment, int sequenceNumber) {
    super(pmtType, payment, sequenceNumber);
  }

  /**
   * The type follows the data only: a payment with cheque instructions is the Austrian foreign
   * cheque, any other the Austrian foreign transfer; defaultType is ignored.
   */
  @Override
  public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
    return (payment.getChequeInstructionData() != null)
        ? PaymentTransferType.PmtType.AUSTRIAN_FOREIGN_SEPA_CHEQUE
        : PaymentTransferType.PmtType.AUSTRIAN_FOREIGN;
  }
}
