/*
 * Creates open payments from payment templates a user has selected, and can place them in a chosen
 * folder and change their amounts. validate turns paymentIds into templates the user may access,
 * resolves the target folder and checks the amount, writing any failure to the flash map. It must
 * run before generate, which loops over the templates and folder that validate stored. generate
 * makes generateNumber rounds over all templates, skips templates it cannot use, and saves and
 * logs each created payment. At the end it adds counted warnings and errors plus an overall
 * message.
 */
package models;

import controllers.PaymentTemplates;
import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentProperties;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PaymentTransferType;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.api.GenericPurposeHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import models.payments.PaymentException;
import models.payments.PaymentHandler;

import play.data.validation.Constraints;
import play.i18n.Messages;

import views.Utils;

public class GenerateOpenPaymentFromTemplateForm
{
   /**
    * NO_FOLDER_ID selects no folder, -3 selects each template's own folder, and other values are
    * looked up as folder ids; null leaves paymentFolder null.
    */
   public Integer generateFolderId;
   @Constraints.Required
   public Integer generateNumber = 1;
   public String paymentIds;
   /**
    * Set by validate; null means each payment goes into its template's folder.
    */
   private PaymentFolder paymentFolder;
   private List<PaymentTemplate> paymentTemplates;
   
   //specific to modifying amounts
   public boolean modifyAmount;
   /**
    * Read only when modifyAmount is true; any other value, null included, counts as a failed
    * amount change.
    */
   public String amountOperation; //ADD, SUBTRACT, REPLACE
   public BigDecimal amount;

   public boolean validate(User user, Map<String, String> flashMap, Messages messages)
   {
      boolean valid = true;

      // With no ids, paymentTemplates keeps its value, null on a fresh form, and the not-found
      // message is set.
      List<Integer> idsList = GeneralUtils.getSelectionIds(paymentIds);

      if (!idsList.isEmpty())
      {
         paymentTemplates = PaymentTemplates.getQueryCheckPermission(user).where().in("id", idsList).findList();
      }

      if (paymentTemplates == null || paymentTemplates.isEmpty())
      {
         // put replaces an earlier message under the same key, so after several failures the flash
         // holds the last error.
         flashMap.put("error", messages.at("paymenttemplates.notfound"));
         valid = false;
      }

      if (generateFolderId != null)
      {
         if (generateFolderId == MovePaymentToFolderForm.NO_FOLDER_ID) // no folder
         {
            paymentFolder = PaymentFolder.NULL_FOLDER;
         }
         else if (generateFolderId == -3) // use the template's folder
         {
            paymentFolder = null;
         }
         else
         {
            paymentFolder = PaymentFolder.findById(generateFolderId, user);

            if (paymentFolder == null)
            {
               flashMap.put("error", messages.at("payment.error.unknownfolder"));
               valid = false;
            }
         }
      }

      if (modifyAmount)
      {
         // The amount must be strictly positive for every operation, so zero is rejected as well.
         if (amount == null || BigDecimal.ZERO.compareTo(amount) >= 0)
         {
            flashMap.put("error", messages.at("openpayments.modifypayments.failed.noAmount"));
            valid = false;
         }
      }

      return valid;
   }

   public void generate(User user, Map<String, String> flashMap, Messages messages)
   {
      int count = 0;

      // A null count means one round; zero or a negative count runs no round and ends with the
      // error message for 0 payments.
      if (generateNumber == null)
      {
         generateNumber = 1;
      }

      int numberOfDeactivatedPayments = 0;
      int failedCannotChangeAmount = 0;
      int failedCannotChangeAmountTaxPayment = 0;
      int failedCannotChangeAmountTooLow = 0;

      // Example: generateNumber 3 with two templates makes up to six payments, one per template in
      // each round.
      while (generateNumber > 0) //we generate the specified number of copies
      {
         for (PaymentTemplate paymentTemplate : paymentTemplates)
         {
            try
            {   
               // Skips are counted once per round, so one deactivated template over three rounds
               // adds 3 to the warning count.
               if (BankUser.findBankUser(paymentTemplate.getBank(), user).isDeactivated())
               {
                  ++numberOfDeactivatedPayments;
                  continue; // don't add payments from deactivated banks
               }

               PaymentHandler<?> paymentHandler = PaymentHandler.getHandler(paymentTemplate.getPmtType(), paymentTemplate.getPaymentData());
               
               // The purpose is evaluated for today and split into lines on newline; a null
               // purpose leaves the handler's purpose unchanged.
               String purpose = GenericPurposeHandler.getGenericPurposeHandlerForPaymentTemplate(paymentTemplate).evaluatePurposeForDate(new Date());

               if (purpose != null)
               {
                  List<String> purposeLines = new ArrayList<>();
                  Collections.addAll(purposeLines, purpose.split("\n"));
                  paymentHandler.setPurpose(purposeLines);
               }
               paymentHandler.setEarliestExecutionDate(new Date(), paymentTemplate.getBank(), PaymentProperties.findExistingForBank(paymentTemplate.getBank()));

               if (modifyAmount)
               {
                  if (PaymentTransferType.PmtType.AUSTRIAN_TAX_PAYMENT.equals(paymentTemplate.getPmtType()))
                  {
                     ++failedCannotChangeAmountTaxPayment;
                     BLLoggerPlay.warning("The amount can not be changed for Austrian tax payments!");
                     // This continue, and those inside the switch below, move on to the next
                     // template without creating a payment.
                     continue;
                  }
                  BigDecimal oldAmount = paymentTemplate.getAmount();

                  BigDecimal newAmount = oldAmount;

                  switch (amountOperation)
                  {
                     case "ADD":
                        newAmount = oldAmount.add(amount);
                        break;
                     case "SUBTRACT":
                        newAmount = oldAmount.subtract(amount);
                        // Example: a template amount of 100 minus 30 gives 70, while minus 100
                        // gives 0, which is rejected and counted as too low.
                        if (BigDecimal.ZERO.compareTo(newAmount) >= 0) // newAmount <= ZERO
                        {
                           ++failedCannotChangeAmountTooLow;
                           BLLoggerPlay.warning("The amount to be subtracted is too large!");
                           continue;
                        }
                        break;
                     case "REPLACE":
                        newAmount = amount;
                        break;
                     // case null sends a missing operation to the failure count; without it the
                     // String switch would throw.
                     case null, default:
                        ++failedCannotChangeAmount;
                        BLLoggerPlay.warning("Unknown amount modification operator '" + amountOperation + "'!");
                        continue;
                  }

                  paymentHandler.setAmount(newAmount);
               }

               // Use the selected folder, or the template's folder if none was selected
               PaymentFolder folderToSet = paymentFolder != null ? paymentFolder : paymentTemplate.getFolder();
               // paymentFolder may be NULL_FOLDER, a found folder or null, and only null falls
               // back to the template's folder.
               OpenPayment openPayment = paymentHandler.createOpenPayment(paymentTemplate.getBank(), paymentTemplate.getPmtType(), folderToSet, false);
               openPayment.save(user, false);

               // Log open payment creation
               Logger.logOpenPaymentCreated(user, openPayment);

               // The count rises only after save and logging return, so it counts created and
               // saved payments.
               count++;
            }
            catch (PaymentException e)
            {
               // A PaymentException skips only this template; the loop goes on, and the localized
               // error is added to the flash.
               BLLoggerPlay.error("Failed to create open payment from payment template!", e);
               Utils.addToFlash(flashMap, "HTMLerror", messages.at("payment.error.failedtocreate", Utils.getLocalizedMessage(e, messages)));
            }
         }

         generateNumber--;
      }

      // if there were deactivated banks, show warning about that
      if (numberOfDeactivatedPayments > 0)
      {
         Utils.addToFlash(flashMap, "warning", messages.at("payment.error.deactivated", numberOfDeactivatedPayments));
      }

      if (failedCannotChangeAmountTooLow > 0)
      {
         Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.amountTooLow", failedCannotChangeAmountTooLow));
      }

      if (failedCannotChangeAmountTaxPayment > 0)
      {
         Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.amountTaxPayment", failedCannotChangeAmountTaxPayment));
      }

      if (failedCannotChangeAmount > 0)
      {
         Utils.addToFlash(flashMap, "error", messages.at("openpayments.modifypayments.failed.amount", failedCannotChangeAmount));
      }

      // The created-count message is shown as an error when no payment was created, otherwise as a
      // success.
      String flashKey = count == 0 ? "error" : "success";
      Utils.addToFlash(flashMap, flashKey, messages.at("payment.open.created", count));
   }
}
