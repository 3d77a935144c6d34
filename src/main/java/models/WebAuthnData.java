package models;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;

import controllers.util.BLLoggerPlay;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import de.businesslogics.banking.preferences.PreferenceConstants;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import play.libs.Json;

/**
 * The data a page needs to ask the browser for a WebAuthn assertion (a fresh challenge and the ids
 * of the user's registered credentials), and the check of the assertion the page posts back
 * (credentialId, authenticatorData, clientDataJSON and signature).
 * <p>
 * The challenge is kept on the user ({@link User#setChallenge(String)}); the browser signs its
 * UTF-8 bytes, which {@link User#getChallenge(User)} returns. A challenge is used once.
 * </p>
 */
public class WebAuthnData {

	private static final SecureRandom RANDOM = new SecureRandom();
	/** Secret for the credential ids shown to unknown users; new with every start. */
	private static final byte[] DUMMY_SECRET = randomBytes(32);
	private static final ObjectMapper CBOR = new ObjectMapper(new CBORFactory());

	// COSE key parameters and values (RFC 9052/9053)
	private static final String COSE_KTY = "1";
	private static final String COSE_ALG = "3";
	private static final String COSE_CRV_OR_N = "-1";
	private static final String COSE_X_OR_E = "-2";
	private static final String COSE_Y = "-3";
	private static final int KTY_OKP = 1;
	private static final int KTY_EC2 = 2;
	private static final int KTY_RSA = 3;

	/** Challenge the browser signs, base64url without padding. */
	private final String challenge;
	/** Relying party id of the credentials, or null to let the browser use the page's domain. */
	private final String rpId;
	/** Ids of the credentials the browser may use, base64url without padding. */
	private final List<String> credentialIds;

	private WebAuthnData(String challenge, String rpId, List<String> credentialIds) {
		this.challenge = challenge;
		this.rpId = rpId;
		this.credentialIds = credentialIds;
	}

	/**
	 * Data for asking the user for one of the user's WebAuthn keys, with a new challenge stored on
	 * the user.
	 *
	 * @param user the user
	 * @return the data, or null if the user has no WebAuthn key
	 */
	public static WebAuthnData build(User user) {
		if (user == null) {
			return null;
		}
		List<WebAuthn> keys = WebAuthn.findByUser(user);
		List<String> ids = new ArrayList<>();
		String rpId = null;
		boolean sameRpId = true;
		for (WebAuthn key : keys) {
			if (key.getCredentialId() == null || key.getPublicKey() == null) {
				continue;
			}
			ids.add(normalizeId(key.getCredentialId()));
			// An rpId is given to the browser only if all keys were registered for the same one.
			if (key.getRpId() == null || (rpId != null && !rpId.equals(key.getRpId()))) {
				sameRpId = false;
			}
			rpId = key.getRpId();
		}
		if (ids.isEmpty()) {
			return null;
		}
		String stored = encode(randomBytes(32));
		user.setChallenge(stored);
		user.save();
		return new WebAuthnData(encode(stored.getBytes(StandardCharsets.UTF_8)), sameRpId ? rpId : null, ids);
	}

	/**
	 * Like {@link #build(User)}, for the password dialogs of signing and cancelling orders: only if
	 * the user wants a second factor for signing.
	 *
	 * @param user the user
	 * @return the data, or null if no WebAuthn key is asked for
	 */
	public static WebAuthnData buildForSigning(User user) {
		if (user == null) {
			return null;
		}
		DatabasePreferenceStore pref = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user);
		if (!pref.getBoolean(PreferenceConstants.USE_2FA_FOR_SIGING)) {
			return null;
		}
		return build(user);
	}

	/**
	 * Data for a login name without a WebAuthn key (or without a user), so the page looks the
	 * same as for a user with a key. The challenge is not stored; the credential id is derived
	 * from the name and stays the same until the application restarts.
	 *
	 * @param username the login name entered
	 * @return the data
	 */
	public static WebAuthnData buildDummyData(String username) {
		byte[] id;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(DUMMY_SECRET);
			digest.update(String.valueOf(username).getBytes(StandardCharsets.UTF_8));
			id = digest.digest();
		} catch (GeneralSecurityException e) {
			id = randomBytes(32);
		}
		return new WebAuthnData(encode(randomBytes(32)), null, List.of(encode(id)));
	}

	/**
	 * The data as JSON for the page's script: {@code challenge}, {@code allowCredentials} (list of
	 * credential ids), and {@code rpId} if known; ids and challenge are base64url.
	 *
	 * @param data the data, may be null
	 * @return the JSON text, or an empty string if there is no data
	 */
	public static String loadJsParameters(WebAuthnData data) {
		if (data == null) {
			return "";
		}
		ObjectNode params = Json.newObject();
		params.put("challenge", data.challenge);
		if (data.rpId != null) {
			params.put("rpId", data.rpId);
		}
		ArrayNode ids = params.putArray("allowCredentials");
		data.credentialIds.forEach(ids::add);
		return Json.stringify(params);
	}

	/**
	 * Checks a WebAuthn assertion of the user: the credential must be one of the user's keys, the
	 * client data must be of an assertion ("webauthn.get") over the given challenge from an origin
	 * within the key's relying party id, the authenticator data must name that relying party and
	 * show the user present, the signature must verify with the key, and the signature counter must
	 * have grown (if the authenticator keeps one). On success the counter is stored and the user's
	 * challenge is cleared.
	 *
	 * @param user the user
	 * @param authenticatorData the authenticator data posted
	 * @param clientDataJSON the client data posted
	 * @param signature the signature posted
	 * @param credentialId the id of the credential used, base64url
	 * @param challenge the challenge the page asked to sign; null fails the check
	 * @param usedKey if not null, the key used is added on success
	 * @return true if the assertion is valid
	 */
	public static boolean checkWebAuthn(User user, byte[] authenticatorData, byte[] clientDataJSON, byte[] signature,
			String credentialId, byte[] challenge, List<WebAuthn> usedKey) {
		if (user == null || authenticatorData == null || clientDataJSON == null || signature == null
				|| credentialId == null || challenge == null) {
			return false;
		}
		String id = normalizeId(credentialId);
		WebAuthn key = null;
		for (WebAuthn k : WebAuthn.findByUser(user)) {
			if (k.getCredentialId() != null && normalizeId(k.getCredentialId()).equals(id)) {
				key = k;
				break;
			}
		}
		if (key == null || key.getPublicKey() == null) {
			BLLoggerPlay.info("Unknown WebAuthn credential for user " + user.getName() + ".");
			return false;
		}

		try {
			JsonNode clientData = Json.parse(new String(clientDataJSON, StandardCharsets.UTF_8));
			if (!"webauthn.get".equals(clientData.path("type").asText())) {
				return false;
			}
			byte[] expected = encode(challenge).getBytes(StandardCharsets.US_ASCII);
			byte[] received = normalizeId(clientData.path("challenge").asText("")).getBytes(StandardCharsets.US_ASCII);
			if (!MessageDigest.isEqual(expected, received)) {
				return false;
			}
			String host = new URI(clientData.path("origin").asText("")).getHost();
			// Keys registered before relying party ids were recorded are taken to belong to the
			// origin's host.
			String rpId = key.getRpId() != null ? key.getRpId() : host;
			if (host == null || rpId == null || !(host.equals(rpId) || host.endsWith("." + rpId))) {
				return false;
			}

			// authenticator data: rpIdHash (32), flags (1), signCount (4), ...
			if (authenticatorData.length < 37) {
				return false;
			}
			byte[] rpIdHash = sha256(rpId.getBytes(StandardCharsets.UTF_8));
			if (!MessageDigest.isEqual(Arrays.copyOfRange(authenticatorData, 0, 32), rpIdHash)) {
				return false;
			}
			if ((authenticatorData[32] & 0x01) == 0) {
				// user not present
				return false;
			}
			long signCount = ((authenticatorData[33] & 0xFFL) << 24) | ((authenticatorData[34] & 0xFFL) << 16)
					| ((authenticatorData[35] & 0xFFL) << 8) | (authenticatorData[36] & 0xFFL);

			byte[] clientDataHash = sha256(clientDataJSON);
			byte[] signed = Arrays.copyOf(authenticatorData, authenticatorData.length + clientDataHash.length);
			System.arraycopy(clientDataHash, 0, signed, authenticatorData.length, clientDataHash.length);
			if (!verify(key.getPublicKey(), signed, signature)) {
				return false;
			}

			// A counter that did not grow points to a cloned authenticator. Authenticators without a
			// counter always send 0.
			if ((signCount != 0 || key.getSignCount() != 0) && signCount <= key.getSignCount()) {
				BLLoggerPlay.warning("WebAuthn signature counter of user " + user.getName() + " did not increase.");
				return false;
			}
			key.setSignCount(signCount);
			key.save();
			user.setChallenge(null);
			user.save();
			if (usedKey != null) {
				usedKey.add(key);
			}
			return true;
		} catch (GeneralSecurityException | IOException | RuntimeException | java.net.URISyntaxException e) {
			BLLoggerPlay.warning("Could not check WebAuthn assertion of user " + user.getName() + ".", e);
			return false;
		}
	}

	/** Verifies the signature with the COSE-encoded public key, using the key's algorithm. */
	private static boolean verify(byte[] coseKey, byte[] data, byte[] signature) throws IOException, GeneralSecurityException {
		JsonNode cose = CBOR.readTree(coseKey);
		int kty = cose.path(COSE_KTY).asInt();
		int alg = cose.path(COSE_ALG).asInt();
		PublicKey publicKey;
		Signature verifier;
		switch (kty) {
			case KTY_EC2: {
				String curve = switch (cose.path(COSE_CRV_OR_N).asInt()) {
					case 1 -> "secp256r1";
					case 2 -> "secp384r1";
					case 3 -> "secp521r1";
					default -> throw new GeneralSecurityException("Unsupported EC curve");
				};
				AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
				parameters.init(new ECGenParameterSpec(curve));
				ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
				ECPoint point = new ECPoint(new BigInteger(1, cose.path(COSE_X_OR_E).binaryValue()),
						new BigInteger(1, cose.path(COSE_Y).binaryValue()));
				publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, spec));
				verifier = Signature.getInstance(switch (alg) {
					case -7 -> "SHA256withECDSA";
					case -35 -> "SHA384withECDSA";
					case -36 -> "SHA512withECDSA";
					default -> throw new GeneralSecurityException("Unsupported algorithm " + alg);
				});
				break;
			}
			case KTY_RSA: {
				publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
						new BigInteger(1, cose.path(COSE_CRV_OR_N).binaryValue()),
						new BigInteger(1, cose.path(COSE_X_OR_E).binaryValue())));
				switch (alg) {
					case -257 -> verifier = Signature.getInstance("SHA256withRSA");
					case -258 -> verifier = Signature.getInstance("SHA384withRSA");
					case -259 -> verifier = Signature.getInstance("SHA512withRSA");
					case -37 -> verifier = pss("SHA-256", MGF1ParameterSpec.SHA256, 32);
					case -38 -> verifier = pss("SHA-384", MGF1ParameterSpec.SHA384, 48);
					case -39 -> verifier = pss("SHA-512", MGF1ParameterSpec.SHA512, 64);
					default -> throw new GeneralSecurityException("Unsupported algorithm " + alg);
				}
				break;
			}
			case KTY_OKP: {
				// Ed25519 (crv 6) only: wrap the raw key in its X.509 structure.
				if (cose.path(COSE_CRV_OR_N).asInt() != 6 || alg != -8) {
					throw new GeneralSecurityException("Unsupported OKP key");
				}
				byte[] x = cose.path(COSE_X_OR_E).binaryValue();
				byte[] prefix = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };
				byte[] encoded = Arrays.copyOf(prefix, prefix.length + x.length);
				System.arraycopy(x, 0, encoded, prefix.length, x.length);
				publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
				verifier = Signature.getInstance("Ed25519");
				break;
			}
			default:
				throw new GeneralSecurityException("Unsupported key type " + kty);
		}
		verifier.initVerify(publicKey);
		verifier.update(data);
		return verifier.verify(signature);
	}

	private static Signature pss(String hash, MGF1ParameterSpec mgf, int saltLength) throws GeneralSecurityException {
		Signature s = Signature.getInstance("RSASSA-PSS");
		s.setParameter(new PSSParameterSpec(hash, "MGF1", mgf, saltLength, 1));
		return s;
	}

	private static byte[] sha256(byte[] data) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static String encode(byte[] bytes) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** Base64 or base64url, with or without padding, as base64url without padding. */
	private static String normalizeId(String id) {
		String s = id.trim().replace('+', '-').replace('/', '_');
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '=') {
			end--;
		}
		return s.substring(0, end);
	}
}
