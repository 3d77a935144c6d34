/**
 * Stand-in for the maker's banking library: Yubico OTPs of hardware keys. Without the validation server (no
 * network here) an OTP is checked for its form only: 32 modhex characters of encrypted token after the key's public ID.
 */
package de.businesslogics.banking.yubikey.api;

import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import io.ebean.DB;

public final class YubikeyWrapper {
    private static final String MODHEX = "cbdefghijklnrtuv";
    private static final int TOKEN_LENGTH = 32;
    private static final int MAX_PUBLIC_ID_LENGTH = 16;

    private YubikeyWrapper() {
    }

    /** The public ID of the key that made the OTP, or null if the text is no Yubico OTP. */
    public static String verify(String otp) {
        if (otp == null) {
            return null;
        }
        String s = otp.trim().toLowerCase();
        if (s.length() <= TOKEN_LENGTH || s.length() > TOKEN_LENGTH + MAX_PUBLIC_ID_LENGTH) {
            return null;
        }
        for (char c : s.toCharArray()) {
            if (MODHEX.indexOf(c) < 0) {
                return null;
            }
        }
        return s.substring(0, s.length() - TOKEN_LENGTH);
    }

    /** Whether the user already has a key with this public ID. */
    public static boolean hasKey(String publicId, User user) {
        return DB.find(Yubikey.class).where().eq("user", user).eq("publicId", publicId).exists();
    }
}
