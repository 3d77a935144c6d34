/**
 * Stand-in for the maker's banking library: OATH one-time passwords for authenticator apps: secrets, otpauth URIs,
 * TOTP checks (RFC 6238, built on HOTP of RFC 4226: HMAC-SHA1, 6 digits, 30 s steps) and encryption and decryption of the stored data.
 */
package de.businesslogics.banking.yubikey.api;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Oath {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int DIGITS = 6;
    private static final int PERIOD_SECONDS = 30;
    /** Accepted clock drift, in time steps either way. */
    private static final int WINDOW = 1;
    private static final int SECRET_BYTES = 20;
    private static final String KEY_FILE = "oath.key";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Oath() {
    }

    /** A new random secret (160 bits) in Base32, as authenticator apps take it. */
    public static String createNewToken() {
        byte[] secret = new byte[SECRET_BYTES];
        RANDOM.nextBytes(secret);
        return base32Encode(secret);
    }

    /** The otpauth URI for an authenticator app (its QR code content) for the given secret, issuer and account. */
    public static String getURI(String secret, String issuer, String account) throws URISyntaxException {
        String label = encode(issuer) + ":" + encode(account);
        String uri = "otpauth://totp/" + label + "?secret=" + secret + "&issuer=" + encode(issuer)
                + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + PERIOD_SECONDS;
        return new URI(uri).toString();
    }

    /** The Base32 secret of an otpauth URI, or null if the URI has none or is no TOTP URI. */
    public static String getKeyFromURI(String uri) {
        if (uri == null) {
            return null;
        }
        try {
            URI parsed = new URI(uri);
            if (!"otpauth".equalsIgnoreCase(parsed.getScheme()) || !"totp".equalsIgnoreCase(parsed.getHost())
                    || parsed.getRawQuery() == null) {
                return null;
            }
            for (String pair : parsed.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "secret".equalsIgnoreCase(pair.substring(0, eq))) {
                    String secret = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    base32Decode(secret);
                    return secret.toUpperCase().replace("=", "");
                }
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    /** There are no demo codes: every code is checked against its secret. */
    public static boolean isDemoCode(String code) {
        return false;
    }

    /** Whether the code is the TOTP of the Base32 secret for now, allowing one time step of clock drift. */
    public static boolean checkCode(String secret, String code) {
        if (secret == null || code == null || !code.trim().matches("\\d{" + DIGITS + "}")) {
            return false;
        }
        byte[] key;
        try {
            key = base32Decode(secret);
        } catch (IllegalArgumentException e) {
            return false;
        }
        long step = System.currentTimeMillis() / 1000L / PERIOD_SECONDS;
        String given = code.trim();
        boolean match = false;
        for (int i = -WINDOW; i <= WINDOW; i++) {
            String expected = hotp(key, step + i);
            match |= java.security.MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    given.getBytes(StandardCharsets.US_ASCII));
        }
        return match;
    }

    /** Encrypts the data with a key derived from the password (PBKDF2, AES-GCM); Base64 of salt, IV and cipher text. */
    public static String encrypt(String data, String password) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).getEncoded();
        return Base64.getEncoder().encodeToString(concat(salt, aesGcm(key, data.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Encrypts an otpauth URI with this installation's key (AES-GCM); Base64 of IV and cipher text. The key is made
     * at random on first use and kept in the file oath.key of the working directory, readable by its owner only.
     */
    public static String encryptURI(String uri) throws GeneralSecurityException, IOException {
        return Base64.getEncoder().encodeToString(aesGcm(installationKey(), uri.getBytes(StandardCharsets.UTF_8)));
    }

    /** The otpauth URI encrypted by {@link #encryptURI(String)}, with this installation's key. */
    public static String decryptURI(String encrypted) throws GeneralSecurityException, IOException {
        byte[] data = Base64.getDecoder().decode(encrypted);
        if (data.length < 12) {
            throw new GeneralSecurityException("Encrypted URI too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(installationKey(), "AES"), new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    /** HOTP (RFC 4226): dynamic truncation of HMAC-SHA1 over the 8-byte counter, in DIGITS decimal digits. */
    private static String hotp(byte[] key, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            int otp = binary % (int) Math.pow(10, DIGITS);
            return String.format("%0" + DIGITS + "d", otp);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1 not available", e);
        }
    }

    private static byte[] aesGcm(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return concat(iv, cipher.doFinal(plain));
    }

    private static synchronized byte[] installationKey() throws IOException {
        Path file = Path.of(System.getProperty("user.dir"), KEY_FILE);
        if (Files.exists(file)) {
            return HexFormat.of().parseHex(Files.readString(file, StandardCharsets.US_ASCII).trim());
        }
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        Files.writeString(file, HexFormat.of().formatHex(key), StandardCharsets.US_ASCII);
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException e) {
            file.toFile().setReadable(false, false);
            file.toFile().setReadable(true, true);
        }
        return key;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String base32Encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((buffer >> (bits - 5)) & 0x1f));
                bits -= 5;
            }
        }
        if (bits > 0) {
            sb.append(BASE32.charAt((buffer << (5 - bits)) & 0x1f));
        }
        return sb.toString();
    }

    private static byte[] base32Decode(String text) {
        String s = text.trim().replace("=", "").replace(" ", "").toUpperCase();
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Empty Base32 text");
        }
        ByteBuffer out = ByteBuffer.allocate(s.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : s.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Not Base32: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }
}
