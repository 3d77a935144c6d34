package controllers.branding.scim;

/**
 * The SCIM user-provisioning interface that this application offers to identity providers. It is
 * configured under bl.scim: it is active only if an API secret is configured, and can be switched
 * off with "active". Requests authenticate with the API secret.
 */
public class SCIMApiEndpoint {

    /** Whether the SCIM interface accepts requests; set from the configuration at startup. */
    public static boolean SCIM_ACTIVATED = false;

    private static volatile String apiSecret;

    private SCIMApiEndpoint() {
    }

    /** Sets the secret that SCIM requests must present. */
    public static void setApiSecret(String secret) {
        apiSecret = secret;
    }

    /** True if a non-empty API secret is set; without one the interface stays inactive. */
    public static boolean isApiSecretSet() {
        String secret = apiSecret;
        return secret != null && !secret.isEmpty();
    }
}
