package controllers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import controllers.util.BLLoggerPlay;
import controllers.util.SortingHandler;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.yubikey.api.Oath;
import de.businesslogics.banking.yubikey.api.YubikeyWrapper;
import io.ebean.DB;
import io.ebean.Query;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javax.inject.Inject;
import models.UserForm;
import models.WebAuthnData;
import models.YubikeyForm;
import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Call;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;
import views.html.settings.yubikeyAddOathView;
import views.html.settings.yubikeyAddView;
import views.html.settings.yubikeyAddWebAuthnView;
import views.html.settings.yubikeyRemoveView;
import views.html.settings.yubikeys;

/**
 * The second-factor keys of users (YubiKeys, OATH authenticator apps and WebAuthn keys): the pages
 * that add a key for the user or for a user the operator manages, checks of what a page posts for a
 * key and the texts shown when a key was added.
 */
@Security.Authenticated(Authenticator.class)
public class Yubikeys extends Controller {

    /** Characters of the secret shown per group, as authenticator apps show it. */
    private static final int KEY_GROUP_LENGTH = 4;
    private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());
    /** Authenticator data flags: user present, attested credential data included. */
    private static final int FLAG_UP = 0x01;
    private static final int FLAG_AT = 0x40;
    /** Length of rpIdHash, flags, signCount and AAGUID before the credential id's length. */
    private static final int CREDENTIAL_ID_LENGTH_OFFSET = 32 + 1 + 4 + 16;
    /**
     * COSE algorithms offered for new keys, most wanted first: ES256, EdDSA, RS256 and PS256, all
     * of which a login can check.
     */
    private static final int[] KEY_ALGORITHMS = {-7, -8, -257, -37};
    /** How long the browser waits for the key, in milliseconds. */
    private static final long REGISTRATION_TIMEOUT = 120_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final FormFactory formFactory;
    private final MessagesApi messagesApi;

    @Inject
    public Yubikeys(FormFactory formFactory, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        this.messagesApi = messagesApi;
    }

    /**
     * The user a key is added for: the logged-in user without an id or with the own id, else a
     * user the logged-in user manages; null otherwise.
     */
    private static User keyUser(Http.Request request, Integer userId) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        if (userId == null || userId.equals(operator.getId())) {
            return operator;
        }
        return operator.isAdminOrTenantAdmin() ? Users.findManagedUser(operator, userId) : null;
    }

    /** Where a key added for the user leads: the user's page for another user, else the start page. */
    private static Call afterKeyAdded(Http.Request request, User keyUser) {
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        return Objects.equals(operator.getId(), keyUser.getId()) ? routes.Application.index()
                : routes.Users.edit(keyUser.getId(), UserForm.Tab.GENERAL.label);
    }

    private Result unknownUser(Http.Request request) {
        return redirect(routes.Application.index()).flashing("error", messagesApi.preferred(request).at("users.unknown"));
    }

    /** The keys of the user (the own ones without an id), sorted and paged. */
    public Result index(Http.Request request, Integer userId) {
        return keyList(request, userId, null);
    }

    /** The keys of a user of the tenant, reached from the tenant's page. */
    public Result indexFromTenant(Http.Request request, Integer userId, Integer tenantId) {
        return keyList(request, userId, tenantId);
    }

    private Result keyList(Http.Request request, Integer userId, Integer tenantId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        SortingHandler sorting = new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.YUBIKEYS);
        Query<Yubikey> query = DB.find(Yubikey.class).where().eq("user", keyUser).query();
        sorting.computeForQuery(query);
        String direction = sorting.isSortingAscending() ? " ASC" : " DESC";
        // The columns of Table.YUBIKEYS: 0 type, 1 public id, 3 description, 2 added on.
        String order = switch (sorting.getSortingColumn()) {
            case 0 -> "securityType";
            case 1 -> "publicId";
            case 2 -> "usedSince";
            case 3 -> "description";
            default -> null;
        };
        if (order != null) {
            query.orderBy(order + direction + ", id" + direction);
        }
        return ok(yubikeys.render(query.findList(), sorting, keyUser, tenantId, request, messagesApi.preferred(request)));
    }

    public Result sort(Http.Request request, int sort, boolean ascending, Integer userId) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.YUBIKEYS).updateSort(sort, ascending);
        return redirect(routes.Yubikeys.index(userId));
    }

    public Result pageSize(Http.Request request, Integer pageNumber, int pageSize, Integer userId) {
        new SortingHandler(User.getUser(request.attrs().get(Security.USERNAME)), Sorting.Table.YUBIKEYS)
                .updatePage(pageNumber == null ? 0 : pageNumber, pageSize);
        return redirect(routes.Yubikeys.index(userId));
    }

    /** The question whether to remove the user's key. */
    public Result removeTokenPage(Http.Request request, int tokenId, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        Yubikey key = DB.find(Yubikey.class).where().idEq(tokenId).eq("user", keyUser).findOne();
        if (key == null) {
            return redirect(routes.Yubikeys.index(keyUser.getId())).flashing("error", messagesApi.preferred(request).at("yubikeys.unknown"));
        }
        return ok(yubikeyRemoveView.render(key, keyUser, request, messagesApi.preferred(request)));
    }

    /** Removes the user's key; a WebAuthn key takes its credential with it. */
    public Result removeToken(Http.Request request, Integer tokenId, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        Messages messages = messagesApi.preferred(request);
        Yubikey key = tokenId == null ? null : DB.find(Yubikey.class).where().idEq(tokenId).eq("user", keyUser).findOne();
        if (key == null) {
            return redirect(routes.Yubikeys.index(keyUser.getId())).flashing("error", messages.at("yubikeys.unknown"));
        }
        if (key.getSecurityType() == Yubikey.SecurityType.WEBAUTHN) {
            for (WebAuthn credential : WebAuthn.findByUser(keyUser)) {
                if (Objects.equals(credential.getCredentialId(), key.getPublicId())) {
                    credential.delete();
                }
            }
        }
        key.delete();
        return redirect(routes.Yubikeys.index(keyUser.getId())).flashing("success", messages.at("yubikeys.removed", key.getDisplayString()));
    }

    /** Removes all second-factor keys of the user, WebAuthn credentials included. */
    public static void removeAllKeys(User user) {
        for (WebAuthn credential : WebAuthn.findByUser(user)) {
            credential.delete();
        }
        for (Yubikey key : DB.find(Yubikey.class).where().eq("user", user).findList()) {
            key.delete();
        }
    }

    public Result addTokenPage(Http.Request request, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        return ok(yubikeyAddView.render(formFactory.form(YubikeyForm.class), hasOtpKey(keyUser), keyUser, request, messagesApi.preferred(request)));
    }

    private static boolean hasOtpKey(User user) {
        return Yubikey.hasKeyOfType(user, new Yubikey.SecurityType[] {Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH});
    }

    /** Adds the YubiKey whose OTP is posted; a user who has keys confirms with an OTP of one of them. */
    public Result addToken(Http.Request request, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        Messages messages = messagesApi.preferred(request);
        boolean hasKeys = hasOtpKey(keyUser);
        Form<YubikeyForm> form = formFactory.form(YubikeyForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            form = form.get().checkExistingOTP(form, keyUser, messages);
        }
        if (form.hasErrors()) {
            return badRequest(yubikeyAddView.render(form, hasKeys, keyUser, request, messages));
        }
        boolean other2ndFactorFound = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[0]);
        List<ValidationError> errors = new ArrayList<>();
        String id = form.get().addNewToken(keyUser, User.getUser(request.attrs().get(Security.USERNAME)), errors, messages);
        if (!errors.isEmpty()) {
            for (ValidationError error : errors) {
                form = form.withError(error);
            }
            return badRequest(yubikeyAddView.render(form, hasKeys, keyUser, request, messages));
        }
        String flash = getFlashMessageForKeyAdded(keyUser, User.getUser(request.attrs().get(Security.USERNAME)), id, other2ndFactorFound, messages);
        return redirect(afterKeyAdded(request, keyUser)).flashing("success", flash);
    }

    public Result addOathPage(Http.Request request, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        try {
            String secret = Oath.createNewToken();
            String key = AppSync.encryptForPage(Oath.getURI(secret, Setup.DISPLAY_NAME, keyUser.getName()));
            return ok(yubikeyAddOathView.render(formFactory.form(YubikeyForm.class), secret, key, keyUser, false, request, messagesApi.preferred(request)));
        } catch (Exception e) {
            BLLoggerPlay.error("Could not build URI for Oath.", e);
            return redirect(routes.Application.index()).flashing("error", "Could not build URI for Oath.");
        }
    }

    /** Adds the authenticator app whose current code is posted for the secret the page showed. */
    public Result addOath(Http.Request request, String token, String encryptedURI, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        Messages messages = messagesApi.preferred(request);
        Form<YubikeyForm> form = formFactory.form(YubikeyForm.class).bindFromRequest(request);
        if (form.hasErrors()) {
            return badRequest(yubikeyAddOathView.render(form, token, encryptedURI, keyUser, false, request, messages));
        }
        User operator = User.getUser(request.attrs().get(Security.USERNAME));
        boolean other2ndFactorFound = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[0]);
        List<ValidationError> errors = new ArrayList<>();
        String id = form.get().addNewOathToken(encryptedURI, form, keyUser, operator, errors, messages.lang().locale());
        if (!errors.isEmpty()) {
            for (ValidationError error : errors) {
                form = form.withError(error);
            }
            return badRequest(yubikeyAddOathView.render(form, token, encryptedURI, keyUser, false, request, messages));
        }
        String flash = getFlashMessageForKeyAdded(keyUser, operator, id, other2ndFactorFound, messages);
        return redirect(afterKeyAdded(request, keyUser)).flashing("success", flash);
    }

    public Result addWebAuthnPage(Http.Request request, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        return ok(yubikeyAddWebAuthnView.render(buildWebAuthnScript(keyUser), keyUser, false, null, request, messagesApi.preferred(request)));
    }

    /** Stores the WebAuthn key the browser created for the challenge of the page. */
    public Result addWebAuthn(Http.Request request, Integer userId) {
        User keyUser = keyUser(request, userId);
        if (keyUser == null) {
            return unknownUser(request);
        }
        Messages messages = messagesApi.preferred(request);
        byte[] challenge = User.getChallenge(keyUser);
        if (challenge == null) {
            return redirect(routes.Yubikeys.addWebAuthnPage(keyUser.getId())).flashing("error", messages.at("yubikeys.addWebauthnError"));
        }
        boolean other2ndFactorFound = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[0]);
        String id;
        try {
            id = checkWebAuthnRegistration(request, keyUser, challenge);
        } catch (Exception e) {
            BLLoggerPlay.error("Could not validate WebAuthn key", e);
            id = null;
        }
        if (id == null) {
            return redirect(routes.Yubikeys.addWebAuthnPage(keyUser.getId())).flashing("error", messages.at("yubikeys.addWebauthnError"));
        }
        String flash = getFlashMessageForKeyAdded(keyUser, User.getUser(request.attrs().get(Security.USERNAME)), id, other2ndFactorFound, messages);
        return redirect(afterKeyAdded(request, keyUser)).flashing("success", flash);
    }

    /**
     * Checks a one-time password of the user: a YubiKey OTP must come from one of the user's
     * YubiKeys, any other code must be the current code of one of the user's OATH keys.
     *
     * @param otp the code entered
     * @param user the user
     * @return true if the code is valid for the user
     */
    public static boolean validateOTP(String otp, User user) {
        if (otp == null || otp.isBlank() || user == null) {
            return false;
        }
        String code = otp.trim();
        String publicId = YubikeyWrapper.verify(code);
        if (publicId != null) {
            return YubikeyWrapper.hasKey(publicId, user);
        }
        for (Yubikey key : Yubikey.findByUserAndType(user, Yubikey.SecurityType.OATH)) {
            if (key.getOathData() == null) {
                continue;
            }
            try {
                String secret = Oath.getKeyFromURI(Oath.decryptURI(key.getOathData()));
                if (secret != null && Oath.checkCode(secret, code)) {
                    return true;
                }
            } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
                BLLoggerPlay.warning("Could not read OATH key " + key.getDisplayString() + " of user " + user.getName() + ".", e);
            }
        }
        return false;
    }

    /**
     * The parameters (JSON) the page that adds a WebAuthn key hands to the browser to create the
     * key: a new challenge, which is stored on the user and checked by
     * {@link #checkWebAuthnRegistration(Http.Request, User, byte[])}; the relying party (the
     * configured WebAuthn domain and the application's name); the user (a stable id that is not
     * the login name, the login name and the real name); the key algorithms; and the user's keys,
     * which must not be registered again. Ids and challenge are base64url.
     *
     * @param user the user the key is for
     * @return the JSON text, or an empty string without a user
     */
    public static String buildWebAuthnScript(User user) {
        if (user == null) {
            return "";
        }
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String stored = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        user.setChallenge(stored);
        user.save();

        ObjectNode params = Json.newObject();
        params.put("challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(stored.getBytes(StandardCharsets.UTF_8)));
        ObjectNode rp = params.putObject("rp");
        if (Setup.WEBAUTHN_RPID != null) {
            rp.put("id", Setup.WEBAUTHN_RPID);
        }
        rp.put("name", Setup.DISPLAY_NAME == null ? "" : Setup.DISPLAY_NAME);
        ObjectNode userNode = params.putObject("user");
        String handle = user.getRandomId() != null ? user.getRandomId() : String.valueOf(user.getId());
        userNode.put("id", Base64.getUrlEncoder().withoutPadding().encodeToString(handle.getBytes(StandardCharsets.UTF_8)));
        userNode.put("name", user.getName());
        userNode.put("displayName", user.getDisplayName(false, false));
        ArrayNode algorithms = params.putArray("pubKeyCredParams");
        for (int algorithm : KEY_ALGORITHMS) {
            algorithms.addObject().put("type", "public-key").put("alg", algorithm);
        }
        ArrayNode exclude = params.putArray("excludeCredentials");
        for (WebAuthn key : WebAuthn.findByUser(user)) {
            byte[] id = convertString(key.getCredentialId());
            if (id != null) {
                exclude.add(Base64.getUrlEncoder().withoutPadding().encodeToString(id));
            }
        }
        params.put("timeout", REGISTRATION_TIMEOUT);
        params.put("attestation", "none");
        return Json.stringify(params);
    }

    /**
     * Checks the answer of the browser to a WebAuthn registration the page posted (fields
     * credentialId, attestationObject and clientDataJSON) and stores the new key for the user. The
     * client data must be of a registration ("webauthn.create") over the given challenge; the
     * relying party the key is registered for is the origin's host or the domain above it whose
     * hash the authenticator data name; the user must have been present. The attestation statement
     * is not checked, so keys of any maker are taken. On success the user's challenge is cleared.
     *
     * @param request the request with the posted form
     * @param user the user the key is for
     * @param challenge the challenge the page asked to sign
     * @return the id of the new key (base64url), or null if the answer is invalid or the key is
     *         already registered for the user
     * @throws IOException if the attestation object is no CBOR
     * @throws GeneralSecurityException if SHA-256 is not available
     */
    public static String checkWebAuthnRegistration(Http.Request request, User user, byte[] challenge)
            throws IOException, GeneralSecurityException {
        if (request == null || user == null || challenge == null) {
            return null;
        }
        Map<String, String[]> body = request.body().asFormUrlEncoded();
        if (body == null) {
            return null;
        }
        byte[] clientDataJSON = convertString(firstValue(body, "clientDataJSON"));
        byte[] attestationObject = convertString(firstValue(body, "attestationObject"));
        byte[] postedId = convertString(firstValue(body, "credentialId"));
        if (clientDataJSON == null || attestationObject == null || postedId == null) {
            return null;
        }

        JsonNode clientData = Json.parse(new String(clientDataJSON, StandardCharsets.UTF_8));
        if (!"webauthn.create".equals(clientData.path("type").asText())) {
            return null;
        }
        byte[] receivedChallenge = convertString(clientData.path("challenge").asText(""));
        if (receivedChallenge == null || !MessageDigest.isEqual(challenge, receivedChallenge)) {
            return null;
        }
        String host;
        try {
            host = new URI(clientData.path("origin").asText("")).getHost();
        } catch (java.net.URISyntaxException e) {
            return null;
        }
        if (host == null) {
            return null;
        }

        JsonNode authDataNode = CBOR.readTree(attestationObject).get("authData");
        if (authDataNode == null || !authDataNode.isBinary()) {
            return null;
        }
        // rpIdHash (32), flags (1), signCount (4), AAGUID (16), credential id length (2),
        // credential id, credential public key (COSE_Key), extensions
        byte[] authData = authDataNode.binaryValue();
        if (authData.length < CREDENTIAL_ID_LENGTH_OFFSET + 2) {
            return null;
        }
        String rpId = relyingPartyOf(host, Arrays.copyOfRange(authData, 0, 32));
        int flags = authData[32] & 0xFF;
        if (rpId == null || (flags & FLAG_UP) == 0 || (flags & FLAG_AT) == 0) {
            return null;
        }
        long signCount = ((authData[33] & 0xFFL) << 24) | ((authData[34] & 0xFFL) << 16)
                | ((authData[35] & 0xFFL) << 8) | (authData[36] & 0xFFL);
        int idLength = ((authData[CREDENTIAL_ID_LENGTH_OFFSET] & 0xFF) << 8) | (authData[CREDENTIAL_ID_LENGTH_OFFSET + 1] & 0xFF);
        int keyStart = CREDENTIAL_ID_LENGTH_OFFSET + 2 + idLength;
        if (idLength == 0 || keyStart >= authData.length) {
            return null;
        }
        byte[] id = Arrays.copyOfRange(authData, CREDENTIAL_ID_LENGTH_OFFSET + 2, keyStart);
        if (!MessageDigest.isEqual(id, postedId)) {
            return null;
        }
        byte[] publicKey = coseKeyAt(authData, keyStart);
        if (publicKey == null) {
            return null;
        }

        String credentialId = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        for (WebAuthn existing : WebAuthn.findByUser(user)) {
            if (existing.getCredentialId() != null && Arrays.equals(id, convertString(existing.getCredentialId()))) {
                BLLoggerPlay.info("WebAuthn key " + credentialId + " is already registered for user " + user.getName() + ".");
                return null;
            }
        }
        WebAuthn key = new WebAuthn();
        key.setUser(user);
        key.setRpId(rpId);
        key.setCredentialId(credentialId);
        key.setPublicKey(publicKey);
        key.setSignCount(signCount);
        key.save();
        // listed among the user's keys under its credential id
        Yubikey entry = new Yubikey();
        entry.setUser(user);
        entry.setSecurityType(Yubikey.SecurityType.WEBAUTHN);
        entry.setPublicId(credentialId);
        entry.setUsedSince(new Date());
        entry.save();
        user.setChallenge(null);
        user.save();
        return credentialId;
    }

    /**
     * Checks the WebAuthn assertion a login page posted (fields credentialId, authenticatorData,
     * clientDataJSON and signature) against the user's keys and pending challenge.
     *
     * @param user the user logging in
     * @param form the posted form
     * @param usedKey the key used is added to it if the assertion is valid
     * @return true if the assertion is missing or invalid
     */
    public static boolean isWebAuthnInvalid(User user, DynamicForm form, List<WebAuthn> usedKey) {
        return !WebAuthnData.checkWebAuthn(user, convertString(form.get("authenticatorData")),
                convertString(form.get("clientDataJSON")), convertString(form.get("signature")),
                form.get("credentialId"), User.getChallenge(user), usedKey);
    }

    /**
     * The bytes of a value a WebAuthn page posted, Base64 or base64url with or without padding.
     *
     * @return the bytes, or null if the value is missing or no Base64
     */
    public static byte[] convertString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String s = value.trim().replace('+', '-').replace('/', '_');
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '=') {
            end--;
        }
        try {
            return Base64.getUrlDecoder().decode(s.substring(0, end));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String firstValue(Map<String, String[]> body, String name) {
        String[] values = body.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * The relying party id a registration was made for: the host or a domain above it whose
     * SHA-256 hash is the given one.
     *
     * @return the id, or null if none matches
     */
    private static String relyingPartyOf(String host, byte[] rpIdHash) throws GeneralSecurityException {
        String candidate = host.toLowerCase(java.util.Locale.ROOT);
        while (!candidate.isEmpty()) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(candidate.getBytes(StandardCharsets.UTF_8));
            if (MessageDigest.isEqual(hash, rpIdHash)) {
                return candidate;
            }
            int dot = candidate.indexOf('.');
            candidate = dot < 0 ? "" : candidate.substring(dot + 1);
        }
        return null;
    }

    /**
     * The bytes of the COSE_Key (a CBOR map with key type and algorithm) that starts at the
     * offset; extensions may follow it.
     *
     * @return the key's bytes, or null if there is no such key
     */
    private static byte[] coseKeyAt(byte[] data, int offset) throws IOException {
        byte[] rest = Arrays.copyOfRange(data, offset, data.length);
        try (JsonParser parser = CBOR.getFactory().createParser(rest)) {
            JsonNode key = CBOR.readTree(parser);
            if (key == null || !key.isObject() || !key.path("1").canConvertToInt() || !key.path("3").canConvertToInt()) {
                return null;
            }
            long length = parser.currentLocation().getByteOffset();
            if (length <= 0 || length > rest.length) {
                return null;
            }
            return Arrays.copyOf(rest, (int) length);
        }
    }

    /**
     * The success message after a key was added: for a user's first key the message says so. A key
     * added by someone else for the user names the user.
     *
     * @param keyUser the user the key belongs to
     * @param operator the user who added the key
     * @param id the key as shown to users
     * @param hasOtherKey whether the user had a second-factor key before
     */
    public static String getFlashMessageForKeyAdded(User keyUser, User operator, String id, boolean hasOtherKey, Messages messages) {
        if (operator != null && keyUser != null && !Objects.equals(operator.getId(), keyUser.getId())) {
            return messages.at("tenants.tokenAdded", keyUser.getName());
        }
        String key = hasOtherKey ? "GeneralMessages.tokenAdded" : "GeneralMessages.tokenAddedFirst";
        return BankingApiMessages.getString(messages.lang().locale(), key, id);
    }

    /**
     * The Base32 secret of a new OATH token as the user types it into an authenticator app: in
     * groups of four characters, separated by spaces.
     */
    public static String formatPrivateKey(String privateKey) {
        if (privateKey == null) {
            return "";
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < privateKey.length(); i += KEY_GROUP_LENGTH) {
            if (i > 0) {
                formatted.append(' ');
            }
            formatted.append(privateKey, i, Math.min(privateKey.length(), i + KEY_GROUP_LENGTH));
        }
        return formatted.toString();
    }
}
