package controllers.util;

import de.businesslogics.banking.api.BankUtils;
import de.businesslogics.banking.api.PreferenceUtil;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.DirectoryScanner;
import de.businesslogics.banking.database.vo.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A file waiting in a watched folder to be sent to the folder's bank.
 *
 * @param scanner the watched folder with its bank and order type
 * @param file    the file in it
 */
public record FolderFileItem(DirectoryScanner scanner, File file) {

    /**
     * The files waiting in the watched folders of the banks where the user has a ready bank access
     * (those whose names match the folder's pattern, if it has one), by folder and name; none for
     * local users and users not allowed to send folder files.
     */
    public static List<FolderFileItem> findForUser(User user) {
        List<FolderFileItem> result = new ArrayList<>();
        if (user == null || user.isLocalUser() || !PreferenceUtil.doAllowFolderFiles(user)) {
            return result;
        }
        for (DirectoryScanner scanner : DB.find(DirectoryScanner.class).orderBy("id").findList()) {
            if (scanner.getBank() == null || scanner.getDirectory() == null || scanner.getDirectory().isBlank()) {
                continue;
            }
            BankUser bankUser = BankUser.findBankUser(scanner.getBank(), user);
            if (bankUser == null || !BankUtils.isReady(bankUser)) {
                continue;
            }
            File[] files = inWorkspace(scanner.getDirectory()).listFiles(f -> f.isFile() && !f.isHidden()
                    && (scanner.getRegex() == null || f.getName().matches(scanner.getRegex())));
            if (files == null) {
                continue;
            }
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                result.add(new FolderFileItem(scanner, file));
            }
        }
        return result;
    }

    /** A folder of the folder settings (watched or archive folder); a relative path lies in the workspace. */
    public static File inWorkspace(String path) {
        File dir = new File(path.trim());
        return dir.isAbsolute() || Util.WORKSPACEDIR == null ? dir : new File(Util.WORKSPACEDIR, dir.getPath());
    }
}
