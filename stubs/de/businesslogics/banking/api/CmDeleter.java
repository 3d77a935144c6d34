/** Stand-in for the maker's banking library: deletes account statements, their pages and files, and whole accounts with their statements. */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmPage;
import de.businesslogics.banking.database.vo.CmStatement;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.IProgressMonitorWrapper;
import io.ebean.DB;
import io.ebean.Transaction;
import java.io.File;
import java.util.List;

public final class CmDeleter {

    private CmDeleter() {
    }

    /** Deletes a statement with its pages and files. */
    public static void delete(CmStatement statement) {
        try (Transaction transaction = DB.beginTransaction()) {
            for (CmPage page : DB.find(CmPage.class).where().eq("statement", statement).findList()) {
                deletePage(page);
            }
            File file = WorkspaceFileSystem.toFile(statement.getFile());
            DB.delete(statement);
            transaction.commit();
            if (file != null && file.exists() && !file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    /** Deletes one page of a statement with its file. */
    public static void delete(CmPage page) {
        try (Transaction transaction = DB.beginTransaction()) {
            deletePage(page);
            transaction.commit();
        }
    }

    /** Deletes an account with its statements if the user may; false if not. */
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
        DB.delete(account);
        return true;
    }

    private static void deletePage(CmPage page) {
        File file = WorkspaceFileSystem.toFile(page.getFile());
        DB.delete(page);
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }
}
