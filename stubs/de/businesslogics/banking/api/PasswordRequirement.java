/** Stand-in for the maker's banking library: the password rules set in the preferences (length, kinds of characters, history, age). */
package de.businesslogics.banking.api;

import de.businesslogics.banking.database.vo.Preference.ApplicationId;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.util.BLLogger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class PasswordRequirement {

    private static final String SPECIAL_CHARACTERS = ",.;:!$%&/()=#+-_?*@<>[]{}~^|\\\"'";
    private static final long WARN_DAYS_BEFORE_EXPIRY = 7;

    /** Hashes of the passwords a user used, newest first, separated by ';'. */
    private static final DatabasePreferenceConstant PASSWORD_HISTORY = new DatabasePreferenceConstant(
            "password_history", DatabasePreferenceConstant.DataType.STRING, null, DatabasePreferenceConstant.Scope.USER);

    private final int minLength;
    private final boolean letter;
    private final boolean lower;
    private final boolean upper;
    private final boolean number;
    private final boolean special;
    private final int history;
    private final int changeInDays;

    private PasswordRequirement(DatabasePreferenceStore store) {
        minLength = store.getInt(PreferenceConstants.PASSWORD_MIN_LENGTH);
        letter = store.getBoolean(PreferenceConstants.PASSWORD_NEED_LETTER);
        lower = store.getBoolean(PreferenceConstants.PASSWORD_NEED_LOWER);
        upper = store.getBoolean(PreferenceConstants.PASSWORD_NEED_UPPER);
        number = store.getBoolean(PreferenceConstants.PASSWORD_NEED_NUMBER);
        special = store.getBoolean(PreferenceConstants.PASSWORD_NEED_SPECIAL);
        history = store.getInt(PreferenceConstants.PASSWORD_CHECK_HISTORY);
        changeInDays = store.getInt(PreferenceConstants.PASSWORD_CHANGE_IN_DAYS);
    }

    /** The rules currently set for the installation. */
    public static PasswordRequirement getRequirement() {
        return new PasswordRequirement(new DatabasePreferenceStore(ApplicationId.BANKING, null, null));
    }

    public int getMinLength() {
        return minLength;
    }

    public boolean isSpecial() {
        return special;
    }

    /** Null if the password meets the rules, else the text of the first rule it breaks. */
    public String check(char[] password, User user, Locale locale) {
        if (password == null || password.length < minLength) {
            return BankingApiMessages.getString(locale, "PasswordRequirement.minLength", minLength);
        }
        boolean hasLetter = false;
        boolean hasLower = false;
        boolean hasUpper = false;
        boolean hasNumber = false;
        boolean hasSpecial = false;
        for (char c : password) {
            hasLetter |= Character.isLetter(c);
            hasLower |= Character.isLowerCase(c);
            hasUpper |= Character.isUpperCase(c);
            hasNumber |= Character.isDigit(c);
            hasSpecial |= SPECIAL_CHARACTERS.indexOf(c) >= 0;
        }
        if (letter && !hasLetter) {
            return BankingApiMessages.getString(locale, "PasswordRequirement.needLetter");
        }
        if (lower && !hasLower) {
            return BankingApiMessages.getString(locale, "PasswordRequirement.needLower");
        }
        if (upper && !hasUpper) {
            return BankingApiMessages.getString(locale, "PasswordRequirement.needUpper");
        }
        if (number && !hasNumber) {
            return BankingApiMessages.getString(locale, "PasswordRequirement.needNumber");
        }
        if (special && !hasSpecial) {
            return BankingApiMessages.getString(locale, "PasswordRequirement.needSpecial");
        }
        if (user != null && history > 0) {
            String hash = hash(user, password);
            List<String> used = loadHistory(user);
            if (used.subList(0, Math.min(history, used.size())).contains(hash)) {
                return BankingApiMessages.getString(locale, "PasswordRequirement.usedBefore", history);
            }
        }
        return null;
    }

    /** Records a password the user now uses, for the history check. */
    public void saveUsage(User user, char[] password, BLLogger logger) {
        if (user == null || password == null) {
            return;
        }
        List<String> used = loadHistory(user);
        used.remove(hash(user, password));
        used.add(0, hash(user, password));
        int keep = Math.max(history, 1);
        while (used.size() > keep) {
            used.remove(used.size() - 1);
        }
        new DatabasePreferenceStore(ApplicationId.BANKING, user).setValue(PASSWORD_HISTORY, String.join(";", used));
        if (logger != null) {
            logger.info("Recorded password change of user " + user.getName());
        }
    }

    /** Whether the user's password is older than the number of days after which it must change. */
    public boolean hasToChange(User user) {
        Long days = daysLeft(user);
        return days != null && days <= 0;
    }

    /** A hint shown at login when the password must change soon, else null. */
    public String getLoginInfo(User user, Locale locale) {
        Long days = daysLeft(user);
        if (days == null || days > WARN_DAYS_BEFORE_EXPIRY) {
            return null;
        }
        return BankingApiMessages.getString(locale, "PasswordRequirement.expiresInDays", Math.max(days, 0));
    }

    /** The rules as text. */
    public String getDescription(Locale locale) {
        List<String> parts = new ArrayList<>();
        parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.minLength", minLength));
        if (letter) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.needLetter"));
        }
        if (lower) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.needLower"));
        }
        if (upper) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.needUpper"));
        }
        if (number) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.needNumber"));
        }
        if (special) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.needSpecial"));
        }
        if (history > 0) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.usedBefore", history));
        }
        if (changeInDays > 0) {
            parts.add(BankingApiMessages.getString(locale, "PasswordRequirement.changeInDays", changeInDays));
        }
        return String.join("<br>", parts);
    }

    private Long daysLeft(User user) {
        if (user == null || changeInDays <= 0) {
            return null;
        }
        Date last = user.getLastPasswordChange();
        if (last == null) {
            return 0L;
        }
        long age = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - last.getTime());
        return changeInDays - age;
    }

    private static List<String> loadHistory(User user) {
        String stored = new DatabasePreferenceStore(ApplicationId.BANKING, user).getString(PASSWORD_HISTORY);
        List<String> used = new ArrayList<>();
        if (stored != null && !stored.isEmpty()) {
            used.addAll(Arrays.asList(stored.split(";")));
        }
        return used;
    }

    private static String hash(User user, char[] password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(String.valueOf(user.getName()).getBytes(StandardCharsets.UTF_8));
            ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
            byte[] raw = new byte[bytes.remaining()];
            bytes.get(raw);
            byte[] result = digest.digest(raw);
            Arrays.fill(raw, (byte) 0);
            return HexFormat.of().formatHex(result);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
