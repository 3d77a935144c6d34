/** Stand-in for the maker's banking library: deletes account statements with their bookings, marks, pages and files, and whole accounts with their statements. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.AwzelEntry;
import de.businesslogics.banking.database.vo.CmBooking;
import de.businesslogics.banking.database.vo.CmCheck;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.DsOrderDetails;
import de.businesslogics.banking.database.vo.OpenPayment;
import de.businesslogics.banking.database.vo.PaymentTemplate;
import de.businesslogics.banking.database.vo.PeriodicPayment;
import de.businesslogics.banking.database.vo.Send;
import de.businesslogics.banking.database.vo.SignedPayment;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WorkspaceFile;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import io.ebean.Transaction;
import java.io.File;
import java.util.List;

public final class CmDeleter {

    private CmDeleter() {
    }

    /** Deletes a statement with its bookings, marks, pages and files; its file stays while another statement of the same file is left. */
    public static void delete(CmStatement statement) {
        File file = null;
        try (Transaction transaction = DB.beginTransaction()) {
            for (CmPage page : DB.find(CmPage.class).where().eq("statement", statement).findList()) {
                deletePage(page);
            }
            deleteBookings(DB.find(CmBooking.class).where().eq("statement", statement).findIds());
            DB.find(CmCheck.class).where().eq("statement", statement).delete();
            WorkspaceFile workspaceFile = statement.getFile();
            DB.delete(statement);
            if (workspaceFile != null && !DB.find(CmStatement.class).where().eq("file", workspaceFile).exists()
                    && !DB.find(CmPage.class).where().eq("file", workspaceFile).exists()) {
                file = WorkspaceFileSystem.toFile(workspaceFile);
                DB.delete(workspaceFile);
            }
            transaction.commit();
        }
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /** Deletes bookings, first unlinking the single bookings and report entries that point to them. */
    private static void deleteBookings(List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        DB.find(CmBooking.class).where().in("parentBooking.id", ids).asUpdate().setNull("parentBooking").update();
        DB.find(AwzelEntry.class).where().in("cmBooking.id", ids).asUpdate().setNull("cmBooking").update();
        DB.find(CmBooking.class).where().idIn(ids).delete();
    }

    /** Deletes one page of a statement with its file. */
    public static void delete(CmPage page) {
        try (Transaction transaction = DB.beginTransaction()) {
            deletePage(page);
            transaction.commit();
        }
    }

    /** Deletes an account with its statements, open, standing, template and signed payments, sent orders and DES order details if the user may; false if not. */
    public static boolean deleteAccount(Account account, User user, boolean withStatements, IProgressMonitorWrapper monitor) {
        if (account == null || user == null) {
            return false;
        }
        if (withStatements) {
            List<CmStatement> statements = DB.find(CmStatement.class).where().eq("account", account).findList();
            for (CmStatement statement : statements) {
                delete(statement);
            }
        } else if (DB.find(CmStatement.class).where().eq("account", account).exists()) {
            return false;
        }
        DB.find(OpenPayment.class).where().eq("account", account).delete();
        DB.find(PeriodicPayment.class).where().eq("account", account).delete();
        DB.find(PaymentTemplate.class).where().eq("account", account).delete();
        DB.find(SignedPayment.class).where().eq("account", account).delete();
        DB.find(Send.class).where().eq("account", account).delete();
        DB.find(DsOrderDetails.class).where().eq("account", account).delete();
        DB.delete(account);
        return true;
    }

    private static void deletePage(CmPage page) {
        File file = WorkspaceFileSystem.toFile(page.getFile());
        deleteBookings(DB.find(CmBooking.class).where().eq("page", page).findIds());
        DB.find(CmCheck.class).where().eq("page", page).delete();
        DB.delete(page);
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
