package controllers;

import com.fasterxml.jackson.databind.node.ObjectNode;
import controllers.util.BLLoggerPlay;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.util.HexTool;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.inject.Inject;
import models.AppSyncForm;
import models.PasswordForm;
import models.WebAuthnData;
import play.data.Form;
import play.data.FormFactory;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

/**
 * Synchronisation with the mobile app: values that a page carries on to a later request (such as
 * the otpauth URI of a new OATH token, which becomes a QR code) are encrypted, so the page and its
 * links never hold them in plain text. A value is the URL-safe Base64 form (without padding) of a
 * 12 byte IV followed by the AES-GCM cipher text of the UTF-8 text, encrypted with a key of this
 * running application.
 */
@Security.Authenticated(Authenticator.class)
public class AppSync extends Controller {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKey key;

    /** The text whose encryption for a bank user's encryption key Logins.loginWithApp takes as the app's token. */
    private static final String TOKEN_TEXT = "JX+IpmYc/!FTn33#";

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public AppSync(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /** The start page: the user's bank accesses that can be synchronised, and the password dialog. */
    public Result start(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        return ok(views.html.settings.appsyncstart.render(formFactory.form(AppSyncForm.class), syncableBankUsers(user),
                WebAuthnData.build(user), request, messagesApi.preferred(request)));
    }

    /**
     * Checks the login password and second factor, then shows for each chosen bank the QR code that hands the
     * app its bank access: bank id, customer id, EBICS user id and the token that Logins.loginWithApp checks.
     */
    public Result execute(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        List<BankUser> bankUsers = syncableBankUsers(user);
        Form<AppSyncForm> form = formFactory.form(AppSyncForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().checkPassword(form, user, PasswordForm.PasswordType.LOGIN_PASSWORD, messages.lang().locale());
            if (form.value().isPresent() && form.value().get().isUserLocked()) {
                return redirect(routes.Logins.logoff()).flashing("error", messages.at("login.locked.user"));
            }
        }
        Map<BankSettings, String> codes = new LinkedHashMap<>();
        if (!form.hasErrors()) {
            try {
                for (BankUser bankUser : bankUsers) {
                    BankSettings bank = bankUser.getBank();
                    if ("true".equals(form.rawData().get("bank_" + bank.getBankId())) && !codes.containsKey(bank)) {
                        ObjectNode node = Json.newObject();
                        node.put("id", bank.getBankId());
                        node.put("customer", bank.getCustomerId());
                        node.put("user", bankUser.getDefaultUser());
                        node.put("token", HexTool.toHex(encryptToken(bankUser)));
                        codes.put(bank, encryptForPage(node.toString()));
                    }
                }
            } catch (IOException | GeneralSecurityException e) {
                BLLoggerPlay.error("Could not make the app's token for user " + user.getName(), e);
                form = form.withGlobalError(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            if (!form.hasErrors() && codes.isEmpty()) {
                form = form.withGlobalError(messages.at("syncwithapp.nobank"));
            }
        }
        if (form.hasErrors()) {
            return badRequest(views.html.settings.appsyncstart.render(form, bankUsers, WebAuthnData.build(user), request, messages));
        }
        return ok(views.html.settings.appsynccodes.render(codes, request, messages));
    }

    /** The user's active bank accesses with an encryption key, which the app's token needs. */
    private static List<BankUser> syncableBankUsers(User user) {
        return BankUser.findActiveBanksForUser(user).stream().filter(b -> b.getEncrKey() != null).toList();
    }

    /** The token text encrypted (RSA, PKCS#1) for the public half of the bank user's encryption key. */
    private static byte[] encryptToken(BankUser bankUser) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(bankUser.getEncrKey()));
        PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(TOKEN_TEXT.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The name of the mobile app the users synchronise with, as the pages name it: the app of
     * this application's display name.
     */
    public static String getMobileAppName(Messages messages) {
        return messages.at("syncwithapp.appName", Setup.DISPLAY_NAME);
    }

    /**
     * Encrypts a value for a page.
     *
     * @param plain the text
     * @return the encrypted value, safe to use in URLs
     * @throws IOException if the value can't be encrypted
     */
    public static String encryptForPage(String plain) throws IOException {
        if (plain == null) {
            throw new IOException("No value to encrypt");
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH * 8, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not encrypt value", e);
        }
    }

    /**
     * Decrypts a value made by {@link #encryptForPage(String)} while this application runs.
     *
     * @param encrypted the encrypted value
     * @return the text
     * @throws IOException if the value is no such value (not encrypted, changed, or from an earlier
     *                     run of the application)
     */
    public static String decryptFromPage(String encrypted) throws IOException {
        if (encrypted == null) {
            throw new IOException("No encrypted value");
        }
        byte[] data;
        try {
            data = Base64.getUrlDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an encrypted value", e);
        }
        if (data.length < IV_LENGTH + TAG_LENGTH) {
            throw new IOException("Not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH * 8, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not decrypt value", e);
        }
    }

    /** The application's key, made when first needed; it lives only as long as the application runs. */
    private static synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, RANDOM);
            key = generator.generateKey();
        }
        return key;
    }
}
