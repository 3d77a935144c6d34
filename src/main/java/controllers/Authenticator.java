/*
 * Decides, for a Play request, whether it belongs to a fully usable logged-in user, and where to
 * redirect it if not. getUsername reads the "id" login-session key, refreshes that LoginSession
 * through checkLoginSession, then runs a chain of gates: license, password state, pending import,
 * required 2FA and, when an OpenID client is configured, a stored and unexpired ID token.
 * onUnauthorized repeats most of those gates to pick a redirect. The static helpers work out the
 * session timeout as the smallest one configured, report the remaining session time, and store or
 * revoke each user's OpenID tokens. qrCode renders a page-encrypted string as a PNG.
 */
package controllers;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.auth.openidconnect.IdTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.UrlEncodedContent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.LicenseHandler;

import de.businesslogics.banking.api.AbstractLicenseHandler;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.LoginSession;
import de.businesslogics.banking.database.vo.OpenIdToken;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.preferences.PreferenceConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import play.Environment;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

public class Authenticator extends Security.Authenticator
{
  /**
   * Shared OpenID endpoints; when the refresh URL is null an expired token cannot be renewed in
   * getUsername, and when the revoke URL is null revokeOpenIdToken only logs an error.
   */
  public static GenericUrl openIdRefreshUrl;
  public static GenericUrl openIdRevokeUrl;

  private final Environment environment;
  protected final MessagesApi messagesApi;

  @Inject
  public Authenticator(final Environment environment, final MessagesApi messagesApi) {
    this.environment = environment;
    this.messagesApi = messagesApi;
  }

  /**
   * A refresh token in the response is stored in preference to an access token; the access token
   * is written only when no refresh token came back, so otherwise the stored value stays. The ID
   * token is overwritten on every call.
   */
  public static void setOpenIdToken(final String openIDUserId, final IdTokenResponse tokenResponse)
  {
    final OpenIdToken token = OpenIdToken.getOrCreateForUser(User.getUser(openIDUserId));
    if (tokenResponse.getRefreshToken() != null) {
      token.setRefreshToken(tokenResponse.getRefreshToken());
    }
    else if (tokenResponse.getAccessToken() != null) {
      token.setAccessToken(tokenResponse.getAccessToken());
    }
    token.setIdToken(tokenResponse.getIdToken());
    token.save();
  }

  /**
   * The refresh token is revoked if one is stored, else the access token, sent as the form field
   * "token". An IOException (which includes non-success responses from the HTTP library) is only
   * logged, and the local token row is deleted regardless. A user without a stored token is left
   * untouched.
   */
  public static void revokeOpenIdToken(final String openIDUserId) 
  {
    if (openIdRevokeUrl == null) { 
      BLLoggerPlay.error("Failed to revoke OpenID token, revoke URL is null!");
      return;
    }

    final User user = User.getUser(openIDUserId);
    final OpenIdToken token = OpenIdToken.findForUser(user);
    if (token != null) {
      final String accessToken = (token.getRefreshToken() != null) ? token.getRefreshToken() : token.getAccessToken();

      // The request initializer runs the client authentication interceptor on every built request,
      // so the revoke POST carries the client credentials.
      final HttpRequestFactory factory = Setup.OPENID_CLIENT.getTransport().createRequestFactory(
              request -> Setup.OPENID_CLIENT.getClientAuthentication().intercept(request)
      );
      
      final HashMap<String, String> data = new HashMap<String, String>(); 
      data.put("token", accessToken);

      final HttpRequest request;
      try {
        request = factory.buildPostRequest(openIdRevokeUrl, new UrlEncodedContent(data));
        request.execute().disconnect();
      }
      catch (IOException e) {
        BLLoggerPlay.error(e.getMessage());
      }
      
      OpenIdToken.deleteByUser(user);
    }
  }

  /**
   * Returning empty sends the request to onUnauthorized. Each gate below has a matching redirect
   * there, so adding a gate here needs a matching branch there too.
   */
  @Override
  public Optional<String> getUsername(final Http.Request request)
  {
    if (!Setup.setupComplete(environment)) {
      return Optional.empty();
    }
    
    // A missing "id" becomes 0 and counts as not logged in. A value that is not a number makes
    // Long.parseLong throw.
    final long id = Long.parseLong(request.session().get("id").orElse("0"));
    // checkLoginSession passes the user's timeout to LoginSession.updateSession, and its boolean
    // decides whether the session still counts.
    if (id == 0 || !checkLoginSession(id)) {
      return Optional.empty();
    }
    
    final User user = DB.find(LoginSession.class, id).getUser();
    if (user == null) {
      return Optional.empty();
    }

    final String username = user.getName();
    
    // Check user license every time
    if (LicenseHandler.getInstance().checkLicense(user) != AbstractLicenseHandler.LicenseCheckResult.OK) {
      return Optional.empty();
    }
    // A user who never changed the password, or whose password was reset, has to finish setup
    // before being treated as logged in.
    if ((user.getLastPasswordChange() == null) || user.hasResetPassword()) {
      return Optional.empty();
    }

    if (PasswordRequirement.getRequirement().hasToChange(user)) {
      // Don't allow skipping changing pass!
      return Optional.empty();
    }
    if (user.isToBeImported()) {
      return Optional.empty();
    }
    if (require2FAForLogin(user) && !Yubikey.hasAnyKeys(user)) {
      return Optional.empty();
    }
    
    // A user without a web license borrows the one from the first user, in User.getAll order,
    // whose license checks OK, and is saved. If none passes, the user stays without one.
    if (user.getWebLicense() == null) {
      for (final User u : User.getAll()) {
        if (LicenseHandler.getInstance().checkLicense(u) == AbstractLicenseHandler.LicenseCheckResult.OK) {
          user.setWebLicense(u.getWebLicense());
          user.save();
          break;
        }
      }
    }
    
    // With OpenID configured, a stored token is mandatory, even if the login session is valid.
    if (Setup.OPENID_CLIENT != null) {
      final OpenIdToken token = OpenIdToken.findForUser(User.getUser(username));
      if (token == null) {
        return Optional.empty();
      }
      
      IdToken idToken;
      try {
        idToken = IdToken.parse(Setup.OPENID_CLIENT.getJsonFactory(), token.getIdToken());
      } 
      catch (IOException e) {
        BLLoggerPlay.getLogger().logError("Could not parse OpenID token string from database! " + e.getMessage());
        return Optional.empty();
      }
      
      // Expiry is checked only on GET, so other methods pass with an expired ID token. The
      // verifier's skew extends the deadline: with a 300 s skew, a token that expired 120 s ago
      // still passes.
      if ("GET".equals(request.method()) && !idToken.verifyExpirationTime(System.currentTimeMillis(), Setup.OPENID_VERIFIER.getAcceptableTimeSkewSeconds())) {
        final String refreshToken = token.getRefreshToken();
        if ((refreshToken == null) || (openIdRefreshUrl == null)) {
          return Optional.empty();
        }
        
        BLLoggerPlay.info("OpenID token expired for " + username +", trying to refresh ...");
        // The refresh uses the same transport, JSON factory and client authentication as the login
        // flow. The new ID token must pass the verifier before setOpenIdToken stores it.
        final RefreshTokenRequest refreshRequest = new RefreshTokenRequest(
            Setup.OPENID_CLIENT.getTransport(), 
            Setup.OPENID_CLIENT.getJsonFactory(), 
            openIdRefreshUrl, 
            refreshToken);
        refreshRequest.setClientAuthentication(Setup.OPENID_CLIENT.getClientAuthentication());
        
        IdTokenResponse response;
        try {
          response = IdTokenResponse.execute(refreshRequest);
          idToken = response.parseIdToken();
          if (!Setup.OPENID_VERIFIER.verify(idToken)) {
            return Optional.empty();
          }
          setOpenIdToken(username, response);
        }
        catch (IOException e) {
          BLLoggerPlay.error("Error occurred while refreshing OpenID token: " + e.getMessage());
          return Optional.empty();
        }
      }
    }
    
    // ofNullable turns a user without a name into a failed check; onUnauthorized then closes that
    // session.
    return Optional.ofNullable(username);
  }

  /**
   * The user id goes into the session as "loginuser" for the 2FA enrolment pages. A preferred type
   * other than "WEBAUTHN" or "OATH", or none, leads to the generic choice page.
   */
  public static Result addFirst2FAPage(final Http.Request request, final Messages messages, final User user)
  {
    String flash = messages.at("yubikeys.requiredForLogin");
    final String prefered = Branding.getBranding().getPreferred2FAType();
    if (prefered != null) {
      if ("WEBAUTHN".equals(prefered)) {
        return redirect(routes.Logins.addWebAuthnPage())
          .addingToSession(request, "loginuser", String.valueOf(user.getId()))
          .flashing("warning", flash);
      }
      else if ("OATH".equals(prefered)) {
        return redirect(routes.Logins.addOathPage())
          .addingToSession(request, "loginuser", String.valueOf(user.getId()))
          .flashing("warning", flash);
      }
    }

    return redirect(routes.Logins.addAny2FA())
      .addingToSession(request, "loginuser", String.valueOf(user.getId()))
      .flashing("warning", flash);
  }

  /**
   * Each redirect records the requested URI as "GOTO_URL" so the login flow can return to it.
   */
  @Override
  public Result onUnauthorized(final Http.Request request)
  {
    if (!Setup.setupComplete(environment)) {
      return redirect(routes.Setup.index());
    }

    String target = request.uri();
    // A redirect back would arrive as GET, so POST targets fall back to the index page.
    if ("POST".equals(request.method())) {
      target = routes.Application.index().path();
    }

    // Check if login verification needs to be done
    final long id = Long.parseLong(request.session().get("id").orElse("0"));
    // Unlike getUsername, only positive ids are looked up. The checks below run in a fixed order:
    // import, then new-user setup, then password change, then 2FA enrolment, so each user sees the
    // first unmet step.
    if ((id > 0) && checkLoginSession(id)) {
      final User user = DB.find(LoginSession.class, id).getUser(); 
      if (user != null) {
        // A session without a user name is closed outright and the user must log in again.
        if (user.getName() == null) {
          LoginSession.closeSession(id);
          return redirect(routes.Logins.index())
                  .addingToSession(request, "GOTO_URL", target);
        }

        AbstractLicenseHandler.LicenseCheckResult licenseResult = LicenseHandler.getInstance().checkLicense(user);
        if (licenseResult != AbstractLicenseHandler.LicenseCheckResult.OK) {
          // The license failure text is localized with the request's preferred language.
          String flash = licenseResult.getMessage(messagesApi.preferred(request).lang().locale());
          return redirect(routes.Logins.invalidLicense(user.getName()))
                  .flashing("error", flash);
        }
        if (user.isToBeImported()) {
          return redirect(routes.UserSetup.selectImportForm());
        }
        if ((user.getLastPasswordChange() == null) || user.hasResetPassword()) {
          return redirect(Branding.getBranding().getNewUserSetup());
        }
        else if (PasswordRequirement.getRequirement().hasToChange(user)) {
          return redirect(routes.UserSetup.changePasswordPage());
        }
        else if (require2FAForLogin(user) && !Yubikey.hasAnyKeys(user)) {
          return addFirst2FAPage(request, messagesApi.preferred(request), user);
        }
      }
    }

    // When OpenID is configured, unauthenticated users go to the provider's authorization URL
    // instead of the local login page, with acr_values added only when configured and non-empty.
    if (Setup.OPENID_CLIENT != null) {
      final AuthorizationCodeRequestUrl acr = Setup.OPENID_CLIENT.newAuthorizationUrl();
      acr.setRedirectUri(buildOpenIdRedirectURL(request));
  
      if ((Setup.OPENID_ACR_VALUES != null) && !Setup.OPENID_ACR_VALUES.isEmpty()) {
        acr.set("acr_values", Setup.OPENID_ACR_VALUES);
      }
      
      return redirect(acr.build())
              .addingToSession(request, "GOTO_URL", target);
    }
    return redirect(routes.Logins.index())
            .addingToSession(request, "GOTO_URL", target);
  }

  /**
   * An empty or null input gives 404. The decrypted text becomes a 200×200 PNG with no quiet zone
   * and error-correction level H, which can recover about 30 % damaged codewords.
   */
  public Result qrCode(final String toEncode)
  {
    if ((toEncode == null) || toEncode.isEmpty()) {
      return notFound();
    }
    
    try {
      final String decrypted = AppSync.decryptFromPage(toEncode);
      
      final Map<EncodeHintType, Object> hints = new HashMap<>();
      hints.put(EncodeHintType.MARGIN, Integer.valueOf(0));
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
      
      final BitMatrix matrix = new QRCodeWriter().encode(decrypted, BarcodeFormat.QR_CODE, 200, 200, hints);
      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      MatrixToImageWriter.writeToStream(matrix, "png", bout);
      
      return ok(bout.toByteArray()).as("image/png");
    } 
    catch (final WriterException | IOException e) {
      BLLoggerPlay.error("Failed to generate QR code!", e);
      return internalServerError(e.getLocalizedMessage());
    }
  }
  
  /**
   * The timeout is the minimum of Setup.SESSION_TIMEOUT and every positive SESSION_TIMEOUT
   * preference, read in minutes, for each of the user's tenants plus the null, tenant-less scope.
   * Example: a default of 1,800,000 ms and a tenant value of 10 give 10 × 60 × 1000 = 600,000 ms;
   * a value of 0 is ignored. A null user consults only the tenant-less scope.
   */
  public static long getLoginTimeoutMilliseconds(final User forUser) 
  {
    List<Tenant> tenants;
    if (forUser == null) {
      tenants = new ArrayList<>();
    }
    else {
      tenants = forUser.getTenants();
    }
    tenants.add(null);
      
    long minimum = Setup.SESSION_TIMEOUT;
    for (final Tenant tenant : tenants) {
      final DatabasePreferenceStore preferenceStore = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, forUser, tenant);
      long tenantTimeout = preferenceStore.getLong(PreferenceConstants.SESSION_TIMEOUT);
      tenantTimeout = tenantTimeout * 60 * 1000;
      if (tenantTimeout > 0) {
        minimum = Math.min(minimum, tenantTimeout);
      }
    }
    return minimum;
  }
  
  /**
   * The age is the time since the last activity of the user's most recently active session, or 0
   * when there is none or it has no activity time.
   */
  public static long getLoginSessionAgeMilliseconds(final User forUser)
  {
    if (forUser == null) {
      return 0;
    }
    
    final LoginSession loginSession = DB.find(LoginSession.class)
            .where()
            .eq("active", true)
            .eq("user_id", forUser.getId())
            .orderBy("sessionActivity DESC")
            .setMaxRows(1)
            .findOne();
    if ((loginSession == null) || (loginSession.getSessionActivity() == null)) {
      return 0;
    }
    
    return System.currentTimeMillis() - loginSession.getSessionActivity().getTime();
  }

  /**
   * Example: a timeout of 600,000 ms and an age of 150,000 ms leave 450,000 ms. The result is
   * clamped at 0 once the age exceeds the timeout.
   */
  public static long getRemainingSessionDurationMilliseconds(final User forUser)
  {
    if (forUser == null) {
      return 0;
    }
    
    final long limitMilliseconds = getLoginTimeoutMilliseconds(forUser);
    final long sessionAge = getLoginSessionAgeMilliseconds(forUser);
    return Math.max(0, limitMilliseconds - sessionAge);
  }

  /**
   * The session is looked up with the tenant-less timeout, while the remaining time uses the
   * user's own minimum. Integer division truncates, so 450,999 ms reports "450". A missing session
   * or user reports "0".
   */
  public Result getRemainingSessionSeconds(Http.Request request)
  {
    final long sessionId = Long.parseLong(request.session().get("id").orElse("0"));
    LoginSession session = LoginSession.findActiveSession(sessionId, getLoginTimeoutMilliseconds(null));
    if (session == null) {
      return ok("0");
    }
    
    User user = session.getUser();
    if (user == null) {
      return ok("0");
    }
    
    return ok(String.valueOf(getRemainingSessionDurationMilliseconds(user) / 1000));
  }
  
  /**
   * A session id with no row fails without calling updateSession.
   */
  public static boolean checkLoginSession(final long sessionId)
  {
    final LoginSession session = DB.find(LoginSession.class, sessionId);
    if (session == null) {
      return false;
    }

    return LoginSession.updateSession(sessionId, getLoginTimeoutMilliseconds(session.getUser()));
  }

  /**
   * The Setup mode is checked first. FOR_ALL always requires 2FA, and FOR_NON_LOCAL_USERS requires
   * it for a null or non-local user. Otherwise the REQUIRE_2FA_FOR_LOGIN preference decides: the
   * global value, then each of the user's tenants, and any true wins. A null user gets only the
   * global check.
   */
  public static boolean require2FAForLogin(final User user)
  {
    if (Setup.REQUIRE_2FA_FOR_LOGIN == Setup.REQUIRE_2FA.FOR_ALL) {
      return true;
    }
    else if (Setup.REQUIRE_2FA_FOR_LOGIN == Setup.REQUIRE_2FA.FOR_NON_LOCAL_USERS) {
      if (user == null) {
        return true;
      }
      if (!user.isLocalUser()) {
        return true;
      }
    }
      
    final DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, null, null);
    if (store.getBoolean(PreferenceConstants.REQUIRE_2FA_FOR_LOGIN)) {
      return true;
    }
    else if (user == null) {
      return false;
    }

    for (final Tenant t : user.getTenants()) {
      final DatabasePreferenceStore store2 = new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user, t);
      if (store2.getBoolean(PreferenceConstants.REQUIRE_2FA_FOR_LOGIN)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Precedence: the explicit OpenID redirect URL, then the WebAuthn base URL, then the websocket
   * host with a scheme chosen by the secure flag, and finally an absolute URL built from the
   * current request's host.
   */
  public static String buildOpenIdRedirectURL(final Http.Request request)
  {
    if (Setup.OPENID_REDIRECT_URL != null) {
      return Setup.OPENID_REDIRECT_URL;
    }
    else if (Setup.WEBAUTHN_URL != null) {
      return Setup.WEBAUTHN_URL + routes.Logins.openIdLogin(null, null, null);
    }
    else if (Setup.WEBSOCKET_URL != null) {
      if (Setup.WEBSOCKET_URL_SECURE) {
        return "https://" + Setup.WEBSOCKET_URL + routes.Logins.openIdLogin(null, null, null);
      }
      else {
        return "http://" + Setup.WEBSOCKET_URL + routes.Logins.openIdLogin(null, null, null);
      }
    }
    return routes.Logins.openIdLogin(null, null, null).absoluteURL(request);
  }
  
}
