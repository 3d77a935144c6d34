/*
 * Backs the confirmation for deleting a payment folder. validate loads the folder by
 * delete_folderId for the user and fills folderName, or adds a global error. deleteFolder then
 * uses that cached folder and, for open payments, periodic payments and templates, either deletes
 * the contained entries or only detaches them, according to the matching policy field. Signed
 * payments are always detached, a stored folder filter in the table sorting is dropped if it names
 * this folder, and the folder row is deleted, all in one transaction. getPolicyOptions supplies
 * the choices offered for each policy.
 */
package models;

import controllers.util.BLLoggerPlay;
import controllers.util.GeneralUtils;

import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentFolder;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.payments.core.PreferenceConstants;

import io.ebean.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import play.data.Form;
import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.collection.immutable.Seq;

public class DeleteFolderForm {

    /**
     * Values compared against the policy fields; any other value, including null, keeps the
     * payments and only removes their folder reference.
     */
    public static final String KEEP_PAYMENTS = "dontdelete";
    public static final String DELETE_PAYMENTS = "delete";

    /**
     * Id of the folder to delete; validate uses it for the lookup and deleteFolder compares it
     * with the folder stored in the sorting properties.
     */
    public Integer delete_folderId;

    private PaymentFolder paymentFolder;
    public String folderName;

    public String policyForOpenPayments = KEEP_PAYMENTS;
    public String policyForSignedPayments = KEEP_PAYMENTS;
    public String policyForPaymentTemplates = KEEP_PAYMENTS;
    public String policyForPeriodicPayments = KEEP_PAYMENTS;

    /**
     * Builds the options for one policy: none when count is 0, otherwise delete (only if
     * allOptions) followed by keep. For count 3 and allOptions false the list holds only the keep
     * entry; for count 3 and allOptions true it holds delete, then keep.
     */
    public static Seq<Tuple2<String, String>> getPolicyOptions(Messages messages, boolean allOptions, int count) {
        List<Tuple2<String, String>> comparators = new ArrayList<>();

        if(count == 0) {
            return Scala.toSeq(comparators); //Return an empty list if there are no payments
        }

        if(allOptions) {
            comparators.add(Scala.<String, String>Tuple(DELETE_PAYMENTS, BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.delete")));
        }

        comparators.add(Scala.<String, String>Tuple(KEEP_PAYMENTS, messages.at("openpayments.folders.delete.keepPayments")));

        return Scala.toSeq(comparators);
    }

    public Form<DeleteFolderForm> validate(Form<DeleteFolderForm> deletePaymentFolder, User user, Messages messages) {
        paymentFolder = PaymentFolder.findById(delete_folderId, user);
        if(paymentFolder != null) {
            folderName = paymentFolder.getName();
        }
        else {
            deletePaymentFolder = deletePaymentFolder.withGlobalError(messages.at("openpayments.folder.deleted.notfound"));
        }
        return deletePaymentFolder;
    }

    /**
     * Every step runs in one transaction, and the commit is the last step. Any Throwable leaves
     * the try-with-resources block without a commit, so none of the changes persist; the error is
     * logged and the form is returned with a global error.
     */
    public Form<DeleteFolderForm> deleteFolder(Form<DeleteFolderForm> deleteFolderForm, User user, Sorting sorting, Messages messages) {
        try(Transaction t = DB.beginTransaction()) {
            Tenant tenant = paymentFolder.getTenant();
            // Read once per deletion and passed to each getIdContainedInFolder call, together with
            // whether the user may see open salaries, so both settings decide which contained
            // payments are selected for deletion.
            boolean displayOnlyPaymentsWithPermission = new DatabasePreferenceStore(Preference.ApplicationId.PAYMENTS, user, tenant).getBoolean(PreferenceConstants.DISPLAY_ONLY_PAYMENTS_WITH_PERMISSION);

            // Signed payments have no policy field; their folder references are always removed
            // before the folder row is deleted.
            SignedPayment.removeFolderReferences(paymentFolder);

            if (DELETE_PAYMENTS.equals(policyForOpenPayments)) {
                List<Integer> openPayments = OpenPayment.getIdContainedInFolder(user, paymentFolder, displayOnlyPaymentsWithPermission, !Util.displayOpenSalaries(user));

                // Loads the selected entities only so that one log entry per payment is written
                // before the bulk delete by id removes them.
                List<OpenPayment> paymentsToBeDeleted = DB.find(OpenPayment.class).where().in("id", openPayments).findList();
                for(OpenPayment paymentToDelete : paymentsToBeDeleted) {
                    Logger.logOpenPaymentDeleted(user, paymentToDelete);
                }

                OpenPayment.deleteByIds(openPayments);
            }
            else {
                OpenPayment.removeFolderReferences(paymentFolder);
            }

            if (DELETE_PAYMENTS.equals(policyForPeriodicPayments)) {
                List<Integer> periodicPayments = PeriodicPayment.getIdContainedInFolder(user, paymentFolder, displayOnlyPaymentsWithPermission, !Util.displayOpenSalaries(user));

                List<PeriodicPayment> paymentsToBeDeleted = DB.find(PeriodicPayment.class).where().in("id", periodicPayments).findList();
                for(PeriodicPayment paymentToDelete : paymentsToBeDeleted) {
                    Logger.logPeriodicPaymentDeleted(user, paymentToDelete);
                }

                PeriodicPayment.deleteByIds(periodicPayments);
            }
            else {
                PeriodicPayment.removeFolderReferences(paymentFolder);
            }

            if (DELETE_PAYMENTS.equals(policyForPaymentTemplates)) {
                List<Integer> paymentTemplates = PaymentTemplate.getIdContainedInFolder(user, paymentFolder, displayOnlyPaymentsWithPermission, !Util.displayOpenSalaries(user));

                List<PaymentTemplate> paymentsToBeDeleted = DB.find(PaymentTemplate.class).where().in("id", paymentTemplates).findList();
                for(PaymentTemplate paymentToDelete : paymentsToBeDeleted) {
                    Logger.logPaymentTemplateDeleted(user, paymentToDelete);
                }

                PaymentTemplate.deleteByIds(paymentTemplates);
            }
            else {
                PaymentTemplate.removeFolderReferences(paymentFolder);
            }

            Properties props = GeneralUtils.getSortingProperties(sorting);
            try {
                // A missing folder property defaults to -1, so nothing is removed unless a folder
                // id is stored there. A non-numeric value throws NumberFormatException, which is
                // only logged: the sorting is not saved, but the folder deletion continues.
                int sortingFolderId = Integer.parseInt(props.getProperty("folder", "-1"));

                // For example, a stored folder of 12 while folder 12 is being deleted removes the
                // filter, so the payments table no longer selects the deleted folder.
                if(sortingFolderId == delete_folderId) {
                    props.remove("folder");
                }

                GeneralUtils.storeSortingProperties(props, sorting);
            }
            catch (NumberFormatException e) {
                BLLoggerPlay.error("Failed to read parameters from sorting properties for payments table!", e);
            }

            // Runs only after signed, open and periodic payments and templates have been deleted
            // or detached from the folder.
            DB.delete(paymentFolder);

            t.commit();
        }
        catch (Throwable e) {
            BLLoggerPlay.error("Failed to delete open payments folder!", e);
            // Uses the folder cached by validate for the error message, so this also expects
            // validate to have found the folder.
            deleteFolderForm = deleteFolderForm.withGlobalError(messages.at("openpayments.folder.deleted.error", paymentFolder.getName()));
        }
        return deleteFolderForm;
    }
}
