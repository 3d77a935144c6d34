package models.payments;

import de.businesslogics.banking.database.vo.PaymentRecipient;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.PaymentType;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.payments.api.RecipientData;
import de.businesslogics.banking.sepa.api.PostbarRecipientData;
import de.businesslogics.format.sepa.SEPAPaymentData;
import de.businesslogics.format.sepa.at.PostbarPurpose;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler for Austrian Postbar payments: SEPA transfers to the fixed Postbar account, where the
 * payout data (address, PLZ, payout mode) travels in the purpose text and the person paid out to
 * in the ultimate recipient.
 */
public class PostbarPaymentHandler extends SepaPaymentHandler {

  protected static boolean handlesPmtType(PaymentTransferType.PmtType pmtType) {
    return PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT.equals(pmtType);
  }

  protected static List<PostbarPaymentHandler> getPostbarHandlers(InputStream inputStream, PaymentTransferType.PmtType pmtType) throws PaymentException {
    List<PostbarPaymentHandler> result = new ArrayList<>();
    // Sequence numbers start at 1 and follow the order of the payments in the input stream.
    int sequenceNumber = 1;
    for (SEPAPaymentData payment : SepaPaymentHandler.getPaymentDataFromInputStream(inputStream, pmtType)) {
      result.add(new PostbarPaymentHandler(pmtType, payment, sequenceNumber++));
    }
    return result;
  }

  protected PostbarPaymentHandler(PaymentTransferType.PmtType pmtType, byte[] rawPaymentData, int sequenceNumber) throws PaymentException {
    super(pmtType, rawPaymentData, sequenceNumber);
  }

  protected PostbarPaymentHandler(PaymentTransferType.PmtType pmtType, SEPAPaymentData payment, int sequenceNumber) {
    super(pmtType, payment, sequenceNumber);
  }

  /**
   * The person paid out to, not the Postbar account holder, who is the same for every payment.
   */
  @Override
  public String getRecipient() {
    String ultimateRecipient = payment.getUltimateRecipient();
    return (ultimateRecipient != null && !ultimateRecipient.isEmpty()) ? ultimateRecipient : payment.getRecipient();
  }

  /**
   * The free purpose text; the payout data in front of it is shown by the getters below.
   */
  @Override
  public String getPurpose() {
    PostbarPurpose postbarPurpose = getPostbarPurpose();
    return (postbarPurpose != null) ? postbarPurpose.getPurpose() : payment.getPurpose();
  }

  /**
   * Replaces the free purpose text and keeps the payout data.
   */
  @Override
  public void setPurpose(List<String> purpose) {
    PostbarPurpose postbarPurpose = getPostbarPurpose();
    if (postbarPurpose == null) {
      super.setPurpose(purpose);
      return;
    }
    String purposePart = ((purpose != null) && !purpose.isEmpty()) ? purpose.getFirst() : null;
    payment.setPurpose(new PostbarPurpose(postbarPurpose.getAddress1(), postbarPurpose.getAddress2(),
        postbarPurpose.getPlz(), postbarPurpose.getEarliestDate(), postbarPurpose.isNoForward(),
        postbarPurpose.isInPerson(), postbarPurpose.getStoreDate(), postbarPurpose.getPayOffMode(),
        postbarPurpose.getSmsNumber(), postbarPurpose.getPostPLZ(), purposePart).getTotalPurpose());
  }

  public String getAddress1() {
    PostbarPurpose postbarPurpose = getPostbarPurpose();
    return (postbarPurpose != null) ? postbarPurpose.getAddress1() : null;
  }

  public String getAddress2() {
    PostbarPurpose postbarPurpose = getPostbarPurpose();
    return (postbarPurpose != null) ? postbarPurpose.getAddress2() : null;
  }

  public String getPlz() {
    PostbarPurpose postbarPurpose = getPostbarPurpose();
    return (postbarPurpose != null) ? postbarPurpose.getPlz() : null;
  }

  /**
   * The payout data read from the purpose; null if the purpose is not Postbar data.
   */
  private PostbarPurpose getPostbarPurpose() {
    return PostbarPurpose.getPostbarPurpose(payment.getPurpose());
  }

  @Override
  public RecipientData buildRecipient(boolean forceNewRecipient, Integer recipientId, PaymentType paymentType, Tenant tenant, List<Tenant> admissibleTenants, boolean allowRecipientModification) throws PaymentException {
    // Only Postbar recipients can be built from a Postbar payment.
    if (paymentType != PaymentType.AUSTRIAN_POSTBAR) {
      throw new PaymentException("Invalid payment type for Postbar recipients: " + paymentType.name());
    }
    String name = getRecipient();

    PaymentRecipient paymentRecipient = null;
    // The lookup by id comes first, limited to the admissible tenants, then the lookup by name.
    // A name is only taken when exactly one Postbar recipient has it.
    if (!forceNewRecipient) {
      if (recipientId != null) {
        paymentRecipient = PaymentRecipient.findByIdAndTenants(recipientId, admissibleTenants);
      }
      if (paymentRecipient == null) {
        List<PaymentRecipient> byName = new ArrayList<>();
        for (Tenant admissibleTenant : admissibleTenants) {
          byName.addAll(PaymentRecipient.findRecipientByName(paymentType, name, admissibleTenant));
        }
        if (byName.size() == 1) {
          paymentRecipient = byName.get(0);
        }
      }
    }

    // An existing recipient is returned only when modification is allowed. Otherwise the result is
    // null.
    if (!allowRecipientModification && paymentRecipient != null) {
      return null;
    }
    if (paymentRecipient == null) {
      paymentRecipient = new PaymentRecipient();
      paymentRecipient.setTenant(tenant);
      paymentRecipient.setPaymentType(paymentType);
      paymentRecipient.setDisplayName(RecipientData.getUniqueDisplayName(name, paymentType, tenant));
    }
    paymentRecipient.setName(name);

    PostbarRecipientData recipientData = new PostbarRecipientData();
    try {
      recipientData.setPaymentRecipient(paymentRecipient);
    } catch (IOException e) {
      throw new PaymentException("Failed to load Postbar recipient info!", e);
    }
    // The payout data is taken from the purpose. A purpose that is not Postbar data leaves the
    // stored values as they are.
    PostbarPurpose postbarPurpose = getPostbarPurpose();
    if (postbarPurpose != null) {
      recipientData.setAddress1(postbarPurpose.getAddress1());
      recipientData.setAddress2(postbarPurpose.getAddress2());
      recipientData.setPlz(postbarPurpose.getPlz());
      // The purpose stores "no forward", the recipient its inverse.
      recipientData.setForward(!postbarPurpose.isNoForward());
      recipientData.setInPerson(postbarPurpose.isInPerson());
      recipientData.setPayOffMode(postbarPurpose.getPayOffMode());
      recipientData.setSmsNumber(postbarPurpose.getSmsNumber());
      recipientData.setPostPlz(postbarPurpose.getPostPLZ());
    }
    return recipientData;
  }

  @Override
  public PaymentTransferType.PmtType getPaymentType(PaymentTransferType.PmtType defaultType) {
    return PaymentTransferType.PmtType.AUSTRIAN_POSTBAR_PAYMENT;
  }

}
