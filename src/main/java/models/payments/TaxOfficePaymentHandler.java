/*
 * Represents Austrian tax office payments, both regular and urgent, on top of the SEPA payment
 * handling it extends. A payment stream is split into one handler per payment, and each handler
 * gets a sequence number. Each handler can find, update or create a stored recipient for the tax
 * office payment type. It reads urgency from the payment's service level and does not let callers
 * change the amount.
 */
package models.payments;

import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.sepa.api.SepaRecipientData;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.SEPAServiceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaxOfficePaymentHandler extends SepaPaymentHandler {

  /**
   * True only for the two Austrian tax payment types; any other value, including null, gives
   * false, because the constant is the receiver of equals.
   */
  protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
    return PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(pmtType) || PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT.equals(pmtType);
  }

  protected static List<TaxOfficePaymentHandler> getTaxOfficeHandlers(InputStream inputStream, PaymentTransferType.PmtType pmtType) throws PaymentException {
    List<TaxOfficePaymentHandler> result = new ArrayList<>();
    int sequenceNumber = 1;
    // Sequence numbers follow stream order, starting at 1 (first payment 1, second 2, and so on),
    // and an empty stream yields an empty list.
    for (SEPAPaymentData payment : SepaPaymentHandler.getPaymentDataFromInputStream(inputStream, pmtType)) {
      result.add(new TaxOfficePaymentHandler(pmtType, payment, sequenceNumber++));
    }
    return result;
  }

  protected TaxOfficePaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber) throws PaymentException {
    super(pmtType, rawPaymentData, sequenceNumber);
  }

  protected TaxOfficePaymentHandler(PaymentTransferType.PmtType pmtType, SEPAPaymentData payment, int sequenceNumber) {
    super(pmtType, payment, sequenceNumber);
  }

  @Override
  public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType, Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException {
    // Only the tax office payment type may be used here; any other type is rejected before any
    // lookup or creation happens.
    if (paymentType != PaymentType.AUSTRIAN_TAX_OFFICE) {
      throw new PaymentException("Invalid payment type for tax office recipients: " + paymentType.name());
    }

    PaymentRecipient paymentRecipient = null;
    // Lookup order is the given id first, limited to the admissible tenants, then a match on
    // recipient name and IBAN. forceNewRecipient skips both, so a new record is always built.
    if (!forceNewRecipient) {
      if (recipientId != null) {
        paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
      }
      if (paymentRecipient == null) {
        paymentRecipient = PaymentRecipient.findRecipientByAccountInfo(Collections.singletonList(paymentType), payment.getRecipient(), payment.getRecipientIban(), null, admissibleTenants);
      }
    }

    // A found recipient is rewritten only if modification is allowed, while a missing one is
    // always created.
    if (allowRecipientModification || paymentRecipient == null) {
      if (paymentRecipient == null) {
        paymentRecipient = new PaymentRecipient();
        paymentRecipient.setTenant(tenant);
        paymentRecipient.setPaymentType(paymentType);
        // The unique display name is set only on creation, so later updates keep whatever display
        // name the record already has.
        paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(payment.getRecipient(), paymentType, tenant));
      }
      // Name, IBAN and BIC are always overwritten from the payment data, for new and existing
      // recipients alike.
      paymentRecipient.setName(payment.getRecipient());
      paymentRecipient.setAccountNumber(payment.getRecipientIban());
      paymentRecipient.setBankCode(payment.getRecipientBic());
      SepaRecipientData recipientData = new SepaRecipientData();
      try {
        recipientData.setPaymentRecipient(paymentRecipient);
      } catch (IOException e) {
        throw new PaymentException("Failed to load tax office recipient info!", e);
      }
      return recipientData;
    }

    // Reached only when an existing recipient was found but may not be modified.
    return null;
  }

  @Override
  protected boolean internalResetReference() {
    return false;
  }

  @Override
  public void setAmount(BigDecimal amount) {
    // Every call throws, so the amount can only come from the parsed payment data.
    throw new UnsupportedOperationException("Cannot directly modify amount of tax office payment!");
  }

  @Override
  public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
    // The service level URGP selects the urgent type; any other level, including null, selects the
    // regular type, and defaultType is never used.
    return (SEPAServiceLevel.URGP.name().equals(payment.getServiceLevel())) ? PaymentTransferType.PmtType.AUSTRIAN_URGENT_TAX_PAYMENT : PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT;
  }

}
