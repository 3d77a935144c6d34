/*
 * Signs users in to the web application and handles the setup steps around sign-in. It covers
 * password login with delayed failure pages, a second factor by OTP or WebAuthn, an OpenID Connect
 * callback, a token check for the mobile app, license entry, first-user creation, language
 * switching, ending impersonation and logoff. A password login binds LoginForm and checks the
 * password. It then either renders a second-factor page, keeping the submitted password in the
 * session under PASSWORD_SESSION_KEY so loginWithYubikey can re-check it, or calls
 * finishSuccessfulLogin. finishSuccessfulLogin is the shared end of every successful path: it
 * creates a LoginSession and writes its id to the session key "id", which indexUser, logoff and
 * deImpersonate read back.
 */
package controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.openidconnect.IdToken;
import com.google.api.client.auth.openidconnect.IdTokenResponse;

import controllers.branding.Branding;
import controllers.util.BLLoggerAdmin;
import controllers.util.BLLoggerPlay;
import controllers.util.EncryptionUtil;
import controllers.util.LicenseHandler;
import controllers.util.PasswordKeyEncryptionHandler;

import de.businesslogics.banking.api.AbstractLicenseHandler;
import de.businesslogics.banking.api.AdminLogger;
import de.businesslogics.banking.api.BankingApiMessages;
import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.Logger;
import de.businesslogics.banking.api.PasswordRequirement;
import de.businesslogics.banking.bank.DatabaseToken;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.ApOverwrite;
import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.BankUser;
import de.businesslogics.banking.database.vo.CmBookingFilter;
import de.businesslogics.banking.database.vo.License;
import de.businesslogics.banking.database.vo.LoginSession;
import de.businesslogics.banking.database.vo.PaymentFilter;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.SendFilter;
import de.businesslogics.banking.database.vo.SimpleTextFilter;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.database.vo.WebAuthn;
import de.businesslogics.banking.database.vo.Yubikey;
import de.businesslogics.banking.preferences.PreferenceConstants;
import de.businesslogics.banking.yubikey.api.Oath;
import de.businesslogics.util.Base64Util;
import de.businesslogics.util.HexTool;
import de.businesslogics.util.StringUtils;

import io.ebean.ExpressionList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.ChangePasswordForm;
import models.LoginForm;
import models.LoginSetup;
import models.WebAuthnData;
import models.YubikeyForm;

import play.data.DynamicForm;
import play.data.Form;
import play.data.FormFactory;
import play.data.validation.ValidationError;
import play.i18n.Lang;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.libs.Scala;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import scala.Tuple2;

import views.Utils;
import views.html.login.changeFirstPassword;
import views.html.login.checkYubikey;
import views.html.login.index;
import views.html.login.license;
import views.html.login.licenseInvalid;
import views.html.login.loginError;
import views.html.login.migration;
import views.html.login.setup;
import views.html.logoff;
import views.html.settings.yubikeyAddAnyView;
import views.html.settings.yubikeyAddOathView;
import views.html.settings.yubikeyAddWebAuthnView;
import views.html.timeout;

/**
 * Play keeps one instance for all requests, so the two executors below are shared by all
 * concurrent login attempts. Every delayed failure page is produced on the one scheduler thread
 * and awaited on the one waiting thread.
 */
@Singleton
public class Logins extends Controller {

	/**
	 * Outcome of the password step in login. The value stays PENDING only when decrypting or
	 * checking the password throws. That case falls into the default branch of the switch, which
	 * shows the generic invalid-login message after the usual delay.
	 */
	private static enum LoginResult {
		PENDING,
		FAILED_UNKNOWN_USERNAME,
		FAILED_USER_LOCKED,
		FAILED_WRONG_PASSWORD,
		SUCCESS
	}

	/**
	 * Each entry pairs a language code with that language's own name, capitalized, for a language
	 * chooser. The list is built once when the class loads, in the order of the array below.
	 */
	private static final List<Tuple2<String, String>> LANGUAGES = new ArrayList<>();
	static {
		for (final String lang : new String[] { "de", "en", "fr", "es", "nl", "pl", "pt" }) {
			// A locale with only a language set has no region, so getDisplayLanguage(locale) names
			// the language in itself. For example, "de" yields "Deutsch" and "fr" yields
			// "français", which capitalize gives as "Français".
			final Locale locale = new Locale.Builder().setLanguage(lang).build();
			LANGUAGES.add(Scala.Tuple(
					lang, StringUtils.capitalize(locale.getDisplayLanguage(locale))));
		}
	}

	/**
	 * Returns the list filled by the static block itself, not a copy of it.
	 */
	public static List<Tuple2<String, String>> getLanguages() {
		return LANGUAGES;
	}

	// URL for logging off at the OpenID provider, if any
	public static String openIdLogOffUrl = null;

	/**
	 * finishSuccessfulLogin redirects to the URL stored under this key when one is present,
	 * otherwise to the application index, and removes the key from the session in the same
	 * response.
	 */
	public static final String URL_SESSION_KEY = "GOTO_URL";

	/**
	 * In this session field we store, for a short period of time, the password
	 * of the user at the login screen. This password remains there until
	 * the second factor is entered with WebAuthn/Yubikey/Oath.
	 */
	private static final String PASSWORD_SESSION_KEY = "pwd";

	/**
	 * Both injected services are kept for every handler: formFactory binds and fills forms, and
	 * messagesApi picks the request's preferred messages.
	 */
	private final FormFactory formFactory;
	private final MessagesApi messagesApi;

	/**
	 * Single thread for sending the failed login message delayed back to the user.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Different Thread that waits for the {@link #scheduledExecutorService} to finish its thread which is
	 * kind of a bypass for waiting on a CompletableFuture.
	 */
	private final ExecutorService single = Executors.newSingleThreadExecutor();

	/**
	 * Play's injector supplies both arguments once, since the class is a singleton.
	 */
	@Inject
	public Logins(FormFactory formFactory, MessagesApi messagesApi) {
		this.formFactory = formFactory;
		this.messagesApi = messagesApi;
	}

	/**
	 * Shows the page in which the license can be updated for Web-Only instances.
	 *
	 * @return the page
	 */
	public Result invalidLicense(Http.Request request, String userName) {
		// Template data for the license form. The map stays empty unless the current user already
		// has a web license.
		HashMap<String, Object> data = new HashMap<>();
		// If the currently logged in user has a web license, add it to the
		// form data.
		Optional<String> username = request.attrs().getOptional(Security.USERNAME);
		// The username attribute is present only on requests that passed authentication. For other
		// requests the form is shown without a pre-filled license.
		if (username.isPresent()) {
			User u = User.getUser(username.get());
			if (u != null && u.getWebLicense() != null) {
				data.put("license", u.getWebLicense().getId());
			}
		}

		Messages messages = messagesApi.preferred(request);
		// The form is filled from the map, so the "license" field shows the id of the user's
		// current license, if any. userName is passed through unchanged to the template.
		return ok(licenseInvalid.render(
				formFactory.form().fill(data), userName, request, messages));
	}

	/**
	 * This renders the login error page.
	 */
	public Result errorPage(Http.Request request, String errorMessage) {
		return ok(loginError.render(errorMessage, request, messagesApi.preferred(request)));
	}

	/**
	 * Callback for OpenID-Connect
	 */
	public Result openIdLogin(Http.Request request, String code, String error, String error_description) throws IOException {
		// The provider signals failure through error and error_description. Either one being set
		// ends the flow on the error page, with a missing part replaced by an empty string. For
		// example, error "access_denied" with no description gives the message "access_denied "
		// with a trailing space.
		if (error != null || error_description != null) {
			error = error == null ?        "" : error;
			error_description = error_description == null ? "" : error_description;
			return redirect(routes.Logins.errorPage(error + " " + error_description));
		} else {
			// Without an authorization code there is nothing to exchange for tokens.
			if (code == null) {
				return redirect(routes.Logins.errorPage("No code from SSO"));
			}

			// Any exception from the token exchange, parsing or the checks below is caught at the
			// end of this block, logged, and its message is shown on the error page.
			try {
				Messages messages = messagesApi.preferred(request);
				// Call back with authorization code and request a token Request
				final AuthorizationCodeTokenRequest actr = Setup.OPENID_CLIENT.newTokenRequest(code);

				// The token request carries a redirect URI built from this request by
				// Authenticator.buildOpenIdRedirectURL.
				actr.setRedirectUri(Authenticator.buildOpenIdRedirectURL(request));

				// execute performs the HTTP exchange of the code for tokens. parseIdToken then
				// decodes the ID token from the response so its payload claims can be read.
				final IdTokenResponse response = IdTokenResponse.execute(actr);
				final IdToken token = response.parseIdToken();

				// VALIDATE THE ID TOKEN
				if (Setup.OPENID_VERIFIER.verify(token)) {
					// Reached only when OPENID_VERIFIER accepts the token. username starts as a
					// diagnostic text, so the warning below names the configured attribute when
					// the claim is absent from the payload.
					User user = null;
					String username = "attribute " + Setup.OPENID_USERID_ATTRIBUTE + " not found in profile ";
					// The claim holding the login name is configurable. Its string value must
					// match an existing User, otherwise the invalid-login page is shown.
					Object attributeValue = token.getPayload().get(Setup.OPENID_USERID_ATTRIBUTE);
					if (attributeValue != null) {
						username = attributeValue.toString();
						user = User.getUser(attributeValue.toString());
					}

					if (user == null) {
						BLLoggerPlay.warning("User '" + username + "' not found in database.");
						BLLoggerPlay.warning("Payload of the response: " + response.getIdToken());
						return redirect(routes.Logins.errorPage(Branding.getBranding().getInvalidLoginMessage(messages)));
					}

					Locale locale = null;
					// The locale claim is optional. A value such as "de-DE" becomes
					// Locale.forLanguageTag's German/Germany locale, which finishSuccessfulLogin
					// then applies to the response with withLang.
					if (Setup.OPENID_LOCALE_ATTRIBUTE != null) {
						Object localeValue = token.getPayload().get(Setup.OPENID_LOCALE_ATTRIBUTE);
						if (localeValue != null) {
							locale = Locale.forLanguageTag(localeValue.toString());
						}
					}

					// When an additional attribute is configured, the claim must be present. If a
					// threshold is also set, its integer value must be strictly greater than the
					// threshold, otherwise login stops on the error page.
					if (Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE != null) {
						Object attrValue = token.getPayload().get(Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE);
						if (attrValue == null) {
							BLLoggerPlay.warning("Additional attribute '" + Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE + "' not found payload.");
							BLLoggerPlay.warning("Payload of the response: " + response.getIdToken());
							return redirect(routes.Logins.errorPage(messagesApi.preferred(request).apply(Branding.getBranding().getInvalidLoginMessage(messages))));
						} else {
							if (Setup.OPENID_ADDITIONAL_USER_VALUE_GREATER_AS != null) {
								// A value that is not an integer leaves attrIntValue at 0. It is
								// then rejected whenever the threshold is 0 or more.
								int attrIntValue = 0;
								try {
									attrIntValue = Integer.parseInt(attrValue.toString());
								} catch (NumberFormatException e) {
									BLLoggerPlay.warning("Cannot parse additional attribute value as integer: " + attrValue);
								}
								// Strictly greater is required. With a threshold of 2, a claim of
								// "3" passes, while "2" or "abc" are rejected.
								if (attrIntValue <= Setup.OPENID_ADDITIONAL_USER_VALUE_GREATER_AS) {
									BLLoggerPlay.warning("The value of the additional attribute '" + Setup.OPENID_ADDITIONAL_USER_ATTRIBUTE + "' is too small: Should be greater than " + Setup.OPENID_ADDITIONAL_USER_VALUE_GREATER_AS + " but is " + attrIntValue);
									BLLoggerPlay.warning("Payload of the response: " + response.getIdToken());
									return redirect(routes.Logins.errorPage(messagesApi.preferred(request).apply("dzbank.login.invalid.sso")));
								}
							}
						}
					}

					// The whole token response is stored under the username, so openIdLogOff can
					// revoke it for that name later.
					Authenticator.setOpenIdToken(username, response);
					return finishSuccessfulLogin(request, user, locale);
				} else {
					// The verifier rejected the token, so no user is looked up and no session is
					// created.
					return redirect(routes.Logins.errorPage("Invalid token: " + token.toString()));
				}
			} catch (Exception e) {
				BLLoggerPlay.error("error reading openid response", e);
				return redirect(routes.Logins.errorPage(e.getMessage()));
			}
		}
	}

	/**
	 * Gets called when the license on the license updated page (Web-only)
	 * gets updated.
	 *
	 * @return the page again, with errors or the redirected main-page if
	 *   everything was fine.
	 */
	public Result invalidLicenseUpdate(Http.Request request, String userName) {
		// Same license check as licenseCheck, but reached from the invalid-license page, with the
		// user name carried through for re-rendering.
		Messages messages = messagesApi.preferred(request);
		DynamicForm form = formFactory.form().bindFromRequest(request);
		// checkLicense returns the form, with an error attached on failure, together with the
		// stored License entity.
		CheckLicenseResult result = checkLicense(form.get("license"), form, messages);
		form = result.form();

		if (form.hasErrors()) {
			return ok(licenseInvalid.render(form, userName, request, messages));
		} else {
			final License vo = result.licenseVO();
			// On success the one License entity is assigned to every user and each user is saved
			// individually.
			for (final User u : User.getAll()) {
				u.setWebLicense(vo);
				u.save();
			}

			// After the update the main page is loaded again with the new license in place.
			return redirect(routes.Application.index());
		}
	}

	/**
	 * Shows the normal login-page.
	 */
	public Result index(Http.Request request) {
		// An empty user name leaves the username field of the login form blank.
		return indexUser(request, "");
	}

	/**
	 * Shows the normal login-page with a pre-filled user.
	 */
	public Result indexUser(Http.Request request, String userName) {
		// The "id" session value is the LoginSession id written by finishSuccessfulLogin. If
		// Authenticator still accepts that session, the login page is skipped.
		if (Setup.SETUP_COMPLETE && request.session().get("id").isPresent()) {
			long i = Long.parseLong(request.session().get("id").get());
			if (Authenticator.checkLoginSession(i)) {
				return redirect(routes.Application.index());
			}
		}
		// Check if OpenID is active
		if (Setup.OPENID_CLIENT != null) {
			return redirect(routes.Application.index());
		}

		Messages messages = messagesApi.preferred(request);
		if (!Setup.SETUP_COMPLETE) {
			return redirect(routes.Setup.index());
		} else {
			// No users at all means a first run in web mode. The license page starts the
			// licenseCheck, then createUser chain that creates the first user.
			if (User.getAll().isEmpty()) {
				// Show the initial setup page for web-mode
				return ok(license.render(formFactory.form(), request, messages));
			} else {
				// A request already carrying a username attribute for an existing user is treated
				// as logged in.
				Optional<String> userID = request.attrs().getOptional(Security.USERNAME);
				if (userID.isPresent() && User.getUser(userID.get()) != null) {
					// Already logged in
					return redirect(routes.Application.index());
				} else {
					// Show the normal login-page
					Form<LoginForm> loginForm = formFactory
							.form(LoginForm.class)
							.fill(LoginForm.getFormForUser(userName));
					// The form is pre-filled through LoginForm.getFormForUser, so the given user
					// name appears in the username field.
					return ok(index.render(loginForm, request, messages));
				}
			}
		}
	}

	/**
	 * Checks whether or not the app/user itself requires a second factor
	 * authentication and returns the form Page for that. Otherwise null gets
	 * returned.
	 *
	 * @param userToLogIn the user to log in
	 * @param loginForm the filled login form
	 * @param force2FA if true always returns a form page for 2FA authentication, otherwise null if no 2FA is selected
	 * @param request the request, used for rendering
	 * @param messages the messages, used for rendering
	 * @return the page to show, if any, null if not needed.
	 */
	private Result get2FALoginPage(User userToLogIn, LoginForm loginForm, boolean force2FA, Http.Request request, Messages messages) {
		// Each of these is set only when the user owns a key of the matching type. A user with
		// both kinds gets one page offering WebAuthn and an OTP field together.
		WebAuthnData webAuthData = null;
		DynamicForm otpForm = null;

		// userToLogIn is null when login is called for an unknown user name. Only the force2FA
		// branch below can then produce a page.
		if (userToLogIn != null) {
			// Check for WebAuthn
			if (Yubikey.hasKeyOfType(userToLogIn, Yubikey.SecurityType.WEBAUTHN)) {
				webAuthData = WebAuthnData.build(userToLogIn);
			}

			// Check for Yubikey or Oath (same page)
			if (Yubikey.hasKeyOfType(userToLogIn, Yubikey.SecurityType.YUBIKEY, Yubikey.SecurityType.OATH)) {
				otpForm = formFactory.form();
			}

			// If there is anything to show => Do it
			if (webAuthData != null || otpForm != null) {
				// The password is taken as submitted, possibly still encrypted. loginWithYubikey
				// decrypts it with a plain-text fallback.
				String password = loginForm.password;

				// The password travels to the second step in the session under
				// PASSWORD_SESSION_KEY. loginWithYubikey removes it on success and on every early
				// failure after the password has been read.
				return ok(checkYubikey.render(loginForm.username, otpForm, webAuthData, request, messages)).addingToSession(request, PASSWORD_SESSION_KEY, password);
			}
		}

		// This branch serves users with no registered key and unknown user names. It still renders
		// a second-factor page but stores no password, so a following loginWithYubikey stops at
		// its missing-password check.
		if (force2FA) {
			// Check our Branding mapping
			if ("WEBAUTHN".equals(Branding.getBranding().getPreferred2FAType())) {
				// The page for WebAuthn is built from dummy data derived only from the typed user
				// name, since there are no real credentials to offer.
				return ok(checkYubikey.render(loginForm.username, null, WebAuthnData.buildDummyData(loginForm.username), request, messages));
			} else {
				return ok(checkYubikey.render(loginForm.username, formFactory.form(), null, request, messages));
			}
		}

		// Nothing to show => Null
		return null;
	}

	/**
	 * Answers with a CompletionStage, so failed attempts can be delayed by
	 * Setup.INVALID_PASSWORD_DELAY seconds without blocking the request thread. Every other
	 * outcome completes at once.
	 */
	public CompletionStage<Result> login(Http.Request request) {
		final String ipAddress = Setup.getIPAddress(request);

		// Password login is disabled whenever an OpenID client is configured.
		if (Setup.OPENID_CLIENT != null) {
			return CompletableFuture.completedFuture(redirect(routes.Application.index()));
		}

		Messages messages = messagesApi.preferred(request);

		Form<LoginForm> f = formFactory.form(LoginForm.class).bindFromRequest(request);

		// Form validation errors are shown immediately, without the failure delay and without
		// touching the user's error counter.
		if (f.hasErrors()) {
			return CompletableFuture.completedFuture(ok(index.render(f, request, messages)));
		} else {
			// The outcome is decided first and logged per case. The response is chosen afterwards,
			// in the switch below.
			User userToLogIn = User.getUser(f.get().username);
			char[] password_char_array = null;
			// Stays PENDING only if decrypting or checking the password throws in the try block
			// below.
			LoginResult loginResult = LoginResult.PENDING;
			if (userToLogIn == null) {
				loginResult = LoginResult.FAILED_UNKNOWN_USERNAME;
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: User " + f.get().username + " does not exist. (IP: "+ ipAddress +")");
			} else if (userToLogIn.isLocked()) {
				loginResult = LoginResult.FAILED_USER_LOCKED;
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: User " + f.get().username + " is locked. (IP: "+ ipAddress +")");
				Logger.logLoginFailed(userToLogIn);
				if (userToLogIn.isAdmin()) {
					new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginFailed(userToLogIn, "user is locked.", ipAddress);
				}
			} else {
				try {
					// The password might be encrypted, so decrypt it (if necessary)
					password_char_array = f.get().decryptWithFallback("password");

					if (DatabaseToken.checkPassword(userToLogIn, password_char_array, BLLoggerPlay.getLogger())) {
						loginResult = LoginResult.SUCCESS;
					} else {
						loginResult = LoginResult.FAILED_WRONG_PASSWORD;
						BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Incorrect password for user "+ userToLogIn.getName() +". (IP: "+ ipAddress +")");
						Logger.logLoginFailed(userToLogIn);
						if (userToLogIn.isAdmin()) {
							new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginFailed(userToLogIn, "incorrect password.", ipAddress);
						}

						// setLoginError records the failure. When it returns true the account has
						// just been locked, and that is logged, with an extra admin log entry for
						// admin users.
						if (userToLogIn.setLoginError()) {
							BLLoggerPlay.info("User " + f.get().username + " has been locked. (IP: "+ ipAddress +")");
							if (userToLogIn.isAdmin()) {
								new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLocked(userToLogIn, ipAddress);
							}
						}
					}
				} catch (Exception e) {
					// After an exception, loginResult is still PENDING, so the default case
					// answers with the generic message after the delay.
					BLLoggerPlay.error("Error while checking login password for user "+ userToLogIn.getName() +" (IP: "+ ipAddress +"): "+ e, e);
				}
			}

			// For users who must use two factors, the password outcome is not revealed here. Every
			// case except a correct password for a user without keys returns a second-factor page
			// at once, and loginWithYubikey re-checks the stored password after the second factor.
			if (Authenticator.require2FAForLogin(userToLogIn)) {
				// A user with the correct password but without any keys yet
				// has to be allowed to continue, so the keys can be set up.
				final boolean allow2FASetup = (loginResult == LoginResult.SUCCESS) && !Yubikey.hasAnyKeys(userToLogIn);
				if (!allow2FASetup) {
					return CompletableFuture.completedFuture(get2FALoginPage(userToLogIn, f.get(), true, request, messages));
				}
			}

			// Used only in the SUCCESS case; every other case returns directly.
			Result result;
			switch (loginResult) {
			case FAILED_USER_LOCKED: {
				final Form<LoginForm> finalForm = f.withGlobalError("login.locked.user");
				// The scheduler thread renders the failure page only after the configured delay.
				// The form is copied into a final variable so the lambda can capture it.
				final ScheduledFuture<Result> future = scheduledExecutorService.schedule(() -> ok(index.render(finalForm, request, messages)),
					Setup.INVALID_PASSWORD_DELAY, TimeUnit.SECONDS);

				// supplyAsync runs on the single waiting thread, which blocks on the scheduled
				// future. Play receives a CompletionStage that completes once the delay has
				// passed.
				return CompletableFuture.supplyAsync(() -> {
					try {
						return future.get();
					} catch (Exception e) {
						return null;
					}
				}, single);
			}
			case FAILED_WRONG_PASSWORD: {
				// The error counter was already raised above. If this failure locked the account,
				// the locked message replaces the generic one.
				String errorMessage = userToLogIn.isLocked() ?
					messages.at("login.locked.user") :
					Branding.getBranding().getInvalidLoginMessage(messages);
				f = f.withGlobalError(errorMessage);

				// A counter one below the limit means exactly one attempt is left. With a limit of
				// 3, a counter of 2 adds the last-try warning as a second global error.
				if (userToLogIn.getErrorCounter() == User.LIMIT_ERROR_COUNTER-1) {
					f = f.withGlobalError("login.last.try");
				}
				final Form<LoginForm> finalForm = f;
				final ScheduledFuture<Result> scheduledResultFuture = scheduledExecutorService.schedule(() -> {
						return ok(index.render(finalForm, request, messages));
					},
					Setup.INVALID_PASSWORD_DELAY, TimeUnit.SECONDS);

				return CompletableFuture.supplyAsync(() -> {
					try {
						return scheduledResultFuture.get();
					} catch (Exception e) {
						return null;
					}
				}, single);
			}
			case SUCCESS: {
				// A user who owns keys gets the second-factor page here, and the password waits in
				// the session. Only users without keys continue to complete the login below.
				result = get2FALoginPage(userToLogIn, f.get(), false, request, messages);
				if (result != null) {
					return CompletableFuture.completedFuture(result);
				}
				try {
					BLLoggerPlay.info("SUCCESSFUL LOGIN: for user " + userToLogIn.getName() + ". (IP: " + ipAddress + ")");
					if (userToLogIn.isAdmin()) {
						new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginSuccessful(userToLogIn, ipAddress, null);
					}
					// The plain password characters are handed to the key-migration check through
					// a PasswordKeyEncryptionHandler. An exception answers 500 before any login
					// session is created.
					EncryptData.checkForEncryptionKeyMigration(userToLogIn, new PasswordKeyEncryptionHandler(password_char_array));
				} catch (GeneralSecurityException | IOException e) {
					BLLoggerPlay.error(e.toString(), e);
					return CompletableFuture.completedFuture(internalServerError(Utils.getLocalizedMessage(e, messages)));
				}

				// Every stored view filter of the user starts switched off after a password login.
				deactivateAllFilters(userToLogIn);

				return CompletableFuture.completedFuture(finishSuccessfulLogin(request, userToLogIn, null));
			}
			// Covers unknown user names and PENDING. Both get the branded invalid-login message
			// after the same delay, so the answer looks like a wrong password.
			default: {
				final Form<LoginForm> finalForm =
					f.withGlobalError(Branding.getBranding().getInvalidLoginMessage(messages));
				final ScheduledFuture<Result> scheduledResultFuture = scheduledExecutorService.schedule(() -> {
					return ok(index.render(finalForm, request, messages));
				}, Setup.INVALID_PASSWORD_DELAY, TimeUnit.SECONDS);

				return CompletableFuture.supplyAsync(() -> {
					try {
						return scheduledResultFuture.get();
					} catch (Exception e) {
						return null;
					}
				}, single);
			}
			}
		}
	}

	/**
	 * Only the active flags of the send, payment, recipient, mandate, cash-management overview,
	 * booking and account filters are changed. Each filter object is loaded for the user, changed
	 * and saved on its own.
	 */
	private void deactivateAllFilters(User user) {
		SendFilter sendFilter = SendFilter.getFilter(user);
		sendFilter.setSendActive(false);
		sendFilter.setDsSignedActive(false);
		sendFilter.setDsCancelledActive(false);
		sendFilter.save();

		PaymentFilter paymentFilter = PaymentFilter.getFilter(user);
		paymentFilter.setOpenPaymentsFilterActive(false);
		paymentFilter.setSignedPaymentsFilterActive(false);
		paymentFilter.save();

		SimpleTextFilter filterRecipients = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.RECIPIENTS);
		filterRecipients.setFilterActive(false);
		filterRecipients.save();

		SimpleTextFilter filterMandates = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.MANDATES);
		filterMandates.setFilterActive(false);
		filterMandates.save();

		SimpleTextFilter cmFilter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.CM_OVERVIEW);
		cmFilter.setFilterActive(false);
		cmFilter.save();

		CmBookingFilter cmBookingsFilter = CmBookingFilter.getFilter(user);
		cmBookingsFilter.setFilterActive(false);
		cmBookingsFilter.save();

		SimpleTextFilter accountsFilter = SimpleTextFilter.getFilter(user, SimpleTextFilter.View.ACCOUNTS);
		accountsFilter.setFilterActive(false);
		accountsFilter.save();
	}

	/**
	 * Second step of a login started by get2FALoginPage. It verifies the submitted OTP or WebAuthn
	 * assertion, then re-checks the password from the session, and only then completes the login.
	 */
	public Result loginWithYubikey(Http.Request request, String username) {

		Messages messages = messagesApi.preferred(request);
		final String ipAddress = Setup.getIPAddress(request);
		// Without a user name there is no first step to continue, so the user goes back to the
		// login form.
		if (username == null) {
			return redirect(routes.Logins.login());
		}
		User user = User.getUser(username);
		if (user == null) {
			return redirect(routes.Logins.login()).flashing("error", Branding.getBranding().getInvalidLoginMessage(messages));
		}
		// Just a helper for err message as used below
		String err = user.isLocked() ?
			messages.at("login.locked.user") :
			Branding.getBranding().getInvalidLoginMessage(messages);
		// Retrieve encrypted password from Session
		Optional<String> tmp   = request.session().get(PASSWORD_SESSION_KEY);
		// The session value is decrypted with EncryptionUtil. If decryption throws, the raw
		// session text is used as the password instead.
		char[] password = null;
		// Decrypt the password from the session
		if (tmp.isPresent()) {
			try {
				password = EncryptionUtil.decrypt(tmp.get());
			} catch (Exception e) {
				BLLoggerPlay.error("Failed to decrypt password from Session Key " + PASSWORD_SESSION_KEY, e);
				// Fallback for non-encrypted passwords
				password = tmp.get().toCharArray();
			}
		}

		// A missing value means the password step never stored one, for example after the force2FA
		// path, so the attempt ends here.
		if (password == null) {

			// If anything fails in here, leave the page, the required information
			// does not exist.
			BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Could not extract password from session when waiting for the 2nd factor. (IP: "+ ipAddress +")");
			return redirect(routes.Logins.login()).flashing("error", err);
		}
		Yubikey.SecurityType securityType;
		boolean showWebAuthMigrationPage = false;

		// Bind get the form data
		DynamicForm yubikeyInput = formFactory.form().bindFromRequest(request);

		// The OTP branch applies only when an OTP is given and credentialId is empty. When both
		// are present, the WebAuthn branch below handles the request.
		if (yubikeyInput.get("otp") != null && !yubikeyInput.get("otp").isEmpty() &&
				(yubikeyInput.get("credentialId") == null || yubikeyInput.get("credentialId").isEmpty())) {
			String otp = yubikeyInput.get("otp");

			// Decrypt One Time Password, fallback to plain-text if needed
			try {
				// The OTP may arrive encrypted. If decryption fails, the submitted text is
				// validated unchanged.
				otp = new String(EncryptionUtil.decrypt(otp));
			} catch (Exception e) {
				BLLoggerPlay.info("Could not decrypt OTP");
			}
			// Validate the Yubi string
			if (!Yubikeys.validateOTP(otp, user)) {
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Invalid OTP for user "+ user.getName() +". (IP: "+ ipAddress +")");
				// Remove whatever is in the password-session-field.
				return redirect(routes.Logins.login()).flashing("error", err).removingFromSession(request, PASSWORD_SESSION_KEY);
			}
			// securityType is passed to the admin log on success. This branch records it as OATH.
			securityType = Yubikey.SecurityType.OATH;
		} else {
			if (yubikeyInput.get("credentialId") == null || yubikeyInput.get("credentialId").isEmpty()) {
				// No OTP but also no WebAuth?
				BLLoggerPlay.info("FAILED LOGIN ATTEMPT: No 2nd factor for user "+ user.getName() +". (IP: "+ ipAddress +")");
				return redirect(routes.Logins.login()).flashing("error", err).removingFromSession(request, PASSWORD_SESSION_KEY);
			} else {
				// isWebAuthnInvalid fills this list with the key that produced the assertion,
				// which getFirst reads when the check passes.
				List<WebAuthn> usedKey = new ArrayList<>();
				if (Yubikeys.isWebAuthnInvalid(user, yubikeyInput, usedKey)) {
					BLLoggerPlay.info("FAILED LOGIN ATTEMPT: Invalid WebAuthn for user "+ user.getName() +". (IP: "+ ipAddress +")");
					return redirect(routes.Logins.login()).flashing("error", err).removingFromSession(request, PASSWORD_SESSION_KEY);
				}

				// A key registered under a relying-party id other than the configured
				// WEBAUTHN_RPID triggers the migration page instead of the normal landing page.
				if (usedKey.getFirst().getRpId() != null && !usedKey.getFirst().getRpId().equals(Setup.WEBAUTHN_RPID)) {
					showWebAuthMigrationPage = true;
				}

				securityType = Yubikey.SecurityType.WEBAUTHN;
			}
		}

		try {
			// The password is checked only after the second factor succeeded. A user locked in the
			// meantime is rejected as well.
			if (user.isLocked() || !DatabaseToken.checkPassword(user, password, BLLoggerPlay.getLogger())) {
				return redirect(routes.Logins.login()).flashing("error", err).removingFromSession(request, PASSWORD_SESSION_KEY);
			}

			// Same key-migration check as in the one-step login, fed with the password recovered
			// from the session.
			EncryptData.checkForEncryptionKeyMigration(user, new PasswordKeyEncryptionHandler(password));
		} catch (GeneralSecurityException | IOException e) {
			BLLoggerPlay.error(e.toString(), e);
			return redirect(routes.Logins.login()).flashing("error", err).removingFromSession(request, PASSWORD_SESSION_KEY);
		}

		// For migration, a random UUID is stored as the user's challenge. The redirect goes to the
		// WebAuthn host, where webAuthnMigration finds the user by that UUID. No LoginSession is
		// created on this path.
		if (showWebAuthMigrationPage) {
			String random = UUID.randomUUID().toString();
			user.setChallenge(random);
			DB.save(user);

			return redirect(Setup.WEBAUTHN_URL + routes.Logins.webAuthnMigration(random).url());
		}

		BLLoggerPlay.info("SUCCESSFUL LOGIN: for user " + user.getName() + ". (IP: " + ipAddress + ")");
		if (user.isAdmin()) {
			new AdminLogger(BLLoggerAdmin.getLogger()).logAdminLoginSuccessful(user, ipAddress, securityType);
		}

		// Completes the login and drops the stored password from the session in the same response.
		return finishSuccessfulLogin(request, user, null).removingFromSession(request, PASSWORD_SESSION_KEY);
	}

	/**
	 * The UUID is the one saved by loginWithYubikey. The page gets the user's random id, which
	 * webAuthnMigrationPost uses to find the user again, and the WebAuthn registration script.
	 */
	public Result webAuthnMigration(Http.Request request, String uuid) {
		User user = User.getByWebAuthMigrationUUID(uuid);
		if (user == null) {
			return notFound();
		}

		return ok(migration.render(user.getRandomId(),
			Yubikeys.buildWebAuthnScript(user), request, messagesApi.preferred(request)));
	}

	/**
	 * The user is identified by random_id, as rendered into the migration page, and the stored
	 * challenge must still exist.
	 */
	public Result webAuthnMigrationPost(Http.Request request, String userRandomId) {
		Messages messages = messagesApi.preferred(request);

		User user = DB.find(User.class).where().eq("random_id", userRandomId).findOne();
		if (user == null) {
			return notFound();
		}

		// getChallenge returns the challenge for registration. Null sends the user to logoff with
		// the WebAuthn error.
		byte[] tmp = User.getChallenge(user);
		if (tmp == null) {
			return redirect(routes.Logins.logoff())
				.flashing("error", messages.at("yubikeys.addWebauthnError"));
		}

		String flashKey, message;
		try {
			// Computed before the new key is registered, so the flash message can tell whether
			// another key already existed.
			boolean hasOtherKey = Yubikey.hasKeyOfType(user, new Yubikey.SecurityType[0]);
			String id = Yubikeys.checkWebAuthnRegistration(request, user, tmp);
			if (id != null) {
				flashKey = "success";
				message = Yubikeys.getFlashMessageForKeyAdded(user, user, id, hasOtherKey, messages);
			} else {
				flashKey = "error";
				message = messages.at("yubikeys.addWebauthnError");
			}
		} catch (Exception e) {
			BLLoggerPlay.error("Could not validate WebAuthn key", e);
			flashKey = "error";
			message = messages.at("yubikeys.addWebauthnError");
		}

		// Both a registered key and a failed registration finish the login; only the flash key and
		// message differ.
		return finishSuccessfulLogin(request, user, null).flashing(flashKey, message);
	}

	/**
	 * Special case login for the mobile app. Verifies the token used and
	 * sends a json response with the allowed-status and all normally allowed
	 * IBAN/BIC pairs.
	 */
	public Result loginWithApp(Http.Request request) {
		// The JSON body holds a "banks" array whose entries carry id, customer, user and token.
		// The response reports one of invalid_token, user_locked, user_ok or user_not_found.
		try {
			JsonNode json = request.body().asJson();
			ExpressionList<BankSettings> el;
			// Bank settings are narrowed to the branding's URL and host id only when both are set;
			// otherwise all bank settings are searched.
			if (Branding.getBranding().getUrl() != null && Branding.getBranding().getHostId() != null) {
				el = DB.find(BankSettings.class).where()
						.eq("url", Branding.getBranding().getUrl())
						.eq("hostId", Branding.getBranding().getHostId());
			} else {
				el = DB.find(BankSettings.class).where();
			}

			Map<Integer, BankUser> foundBankUsers = new HashMap<>();
			Set<Boolean> foundValidToken = new HashSet<>(1);
			// For each bank entry, a copy of the base query is narrowed to the entry's customer
			// id, so the shared expression list stays unchanged between entries.
			json.withArray("banks").forEach(node -> {
				el.query().copy().where().eq("customerId", node.get("customer").textValue())
				.findEach(bank -> {
					BankUser foundBankUser = BankUser.findBankUser(bank, node.get("user").textValue());

					// Bank ids come from the request, and one id may match several bank settings.
					int bankId = node.get("id").asInt();
					// A found bank user always replaces what is stored for the id, while a miss is
					// stored only if nothing is there yet. So one match among several settings
					// wins regardless of order.
					if (!foundBankUsers.containsKey(bankId) || foundBankUser != null) {
						foundBankUsers.put(bankId, foundBankUser);
					}

					// Tokens are checked only until the first valid one is found. The hex token is
					// decrypted with that bank user's DatabaseToken and must equal a fixed ASCII
					// constant.
					if (foundBankUser != null && foundValidToken.isEmpty()) {
						// A token that is not valid hex or that fails to decrypt surfaces through
						// the outer catch as a 500 response.
						byte[] encData = HexTool.fromHex(node.get("token").textValue());
						try {
							if (new String(DatabaseToken.getInstance(foundBankUser, null).decrypt(encData), StandardCharsets.US_ASCII).equals("JX+IpmYc/!FTn33#")) {
								foundValidToken.add(true);
							}
						} catch (GeneralSecurityException | IOException ex) {
							throw new RuntimeException(ex);
						}
					}
				});
			});

			ObjectNode response = Json.newObject();

			// Find the common user for the tokens of all banks
			User user = null;
			// All non-null bank users must belong to one User. Two different users reset user to
			// null, and the answer becomes user_not_found.
			for (BankUser bankUser : foundBankUsers.values()) {
				if (bankUser == null) {
					continue;
				} else if (user == null) {
					user = bankUser.getUser();
					continue;
				} else if (!user.equals(bankUser.getUser())) {
					// Token for another users => invalid response
					user = null;
					break;
				}
			}

			// The token check decides first, so an invalid token is reported even when a user was
			// found.
			if (foundValidToken.isEmpty()) {
				response.put("result", "invalid_token");
			} else if (user != null && user.getId() != null) {
				if (user.isLocked()) {
					response.put("result", "user_locked");
				} else {
					response.put("result", "user_ok");

					// Salary permissions are copied as stored in the user's banking preferences.
					response.put("salaries",
							new DatabasePreferenceStore(Preference.ApplicationId.BANKING, user)
									.getString(PreferenceConstants.SALARY_PERMISSIONS));

					// Account permissions are listed only when the user has overwrite entries.
					List<ApOverwrite> aps = ApOverwrite.findByUser(user);
					if (!aps.isEmpty()) {
						ArrayNode permissions = response.putArray("account_permissions");

						// For each requested bank id, only overwrites that belong to the bank user
						// found for that id and that have an account with an IBAN are emitted. Bic
						// and currency are added only when set.
						for (Integer bankID : foundBankUsers.keySet()) {
							aps.stream()
								.filter(a -> a.getBankUser().equals(foundBankUsers.get(bankID)) && a.getAccount() != null && a.getAccount().getIban() != null)
								.forEach(ap -> {
									ObjectNode n = permissions.addObject();
									n.put("bank", bankID);
									n.put("iban", ap.getAccount().getIban());
									if (ap.getAccount().getBic() != null) {
										n.put("bic", ap.getAccount().getBic());
									}
									if (ap.getAccount().getCurrency() != null) {
										n.put("currency", ap.getAccount().getCurrency());
									}
							});
						}
					}
				}
			} else {
				response.put("result", "user_not_found");
			}

			// The content type is set explicitly to JSON with UTF-8.
			return ok(response).withHeader("Content-Type", "application/json; charset=utf-8");
		} catch (Exception e) {
			BLLoggerPlay.error("Failed to send login response!", e);
			return internalServerError();
		}
	}

	/**
	 * Shared end of all successful logins: password, second factor, OpenID and WebAuthn migration.
	 * It clears the error counter, builds the flash messages, creates the LoginSession and
	 * redirects. locale is non-null only for OpenID logins that carried a locale claim.
	 */
	private Result finishSuccessfulLogin(Http.Request request, User user, Locale locale) {
		// Log the successful login
		Logger.logLoginSuccessful(user);

		// Force an update of the sent files
		user.setLastDesFetch(null);
		// lastDesFetch is cleared and saved so the sent files are fetched again.
		user.save();

		Messages messages = messagesApi.preferred(request);
		// A non-null text from the password requirement is shown as a warning on the landing page.
		String warning = PasswordRequirement.getRequirement().getLoginInfo(
					user, messages.lang().toLocale());


		Map<String, String> flashMap = new HashMap<>();
		if (warning != null) {
			flashMap.put("warning", warning);
		}

		// Dedicated message for the very first login
		if (user.getLastLogin() == null) {
			// The first-login message depends on getLastLogin being null. Other logins show the
			// previous login time and the display name.
			flashMap.put("info", messages.at(
				Branding.getBranding().getFirstLoginMessage(), Setup.DISPLAY_NAME));
		} else {
			flashMap.put("info", messages.at(
				Branding.getBranding().getLoginMessage(), user.getLastLogin(), Setup.DISPLAY_NAME));
		}

		if (user.wasErrorCounterReset()) {
			Utils.addToFlash(flashMap, "warning", messages.at("login.done.errorCounterWasReset"));
		}
		// The counter is read before cleanLoginError below resets it, so the user is told how many
		// failed attempts preceded this login.
		if (user.getErrorCounter() > 0) {
			Utils.addToFlash(flashMap, "warning", messages.at("login.done.failedlogins", user.getErrorCounter()));
		}
		user.cleanLoginError();

		request = request.addAttr(Security.USERNAME, user.getName());

		// If the user has initialized banks, update the HTD
		if (BankUser.hasUserInitializedBanks(user)) {
			Banks.updateHTD(user);
		}

		// Falls back to the application index when no target URL was stored under URL_SESSION_KEY.
		String url = request.session().get(Logins.URL_SESSION_KEY).orElse(routes.Application.index().url());

		Result result = redirect(url);
		if (!flashMap.isEmpty()) {
			result = result.flashing(flashMap);
		}

		// Create a new LoginSession and store its id in the session
		LoginSession session = LoginSession.createSession(user);
		result = result.addingToSession(request, "id", session.getId().toString());

		// Only an OpenID locale claim changes the language here.
		if (locale != null) {
			result = result.withLang(locale, messagesApi);
		}

		// The stored target URL is used once and then removed.
		return result.removingFromSession(request, Logins.URL_SESSION_KEY);
	}

	/**
	 * Gets called when the license-key on the license page is entered and
	 * the "Register" button is pressed.
	 */
	public Result licenseCheck(Http.Request request) {
		// First-run path after the license page. A valid license leads to the setup form, or, for
		// an authenticated user, to the first password change.
		Messages messages = messagesApi.preferred(request);
		DynamicForm form = formFactory.form().bindFromRequest(request);
		CheckLicenseResult result = checkLicense(form.get("license"), form, messages);
		form = result.form();

		if (form.hasErrors()) {
			return ok(license.render(form, request, messages));
		} else {
			// An authenticated user only has the license attached and saved, then has to change
			// the first password.
			Optional<String> logInID = request.attrs().getOptional(Security.USERNAME);
			if (logInID.isPresent()) {
				User u = User.getUser(logInID.get());
				if (u != null) {
					u.setWebLicense(result.licenseVO());
					u.save();

					return ok(changeFirstPassword.render(formFactory.form(ChangePasswordForm.class), true, request, messages));
				}
			}
			// The license key returned by checkLicense is the 11-character id, also when a longer
			// Base64 bundle was entered.
			LoginSetup s = new LoginSetup();
			s.license = result.licenseKey();
			// If we are building many-tenants one-bank instance, preset a local user
			if (Branding.getBranding().doTenantsWithBank()) {
				// Tenants-with-bank instances start with the local-user option preset in the setup
				// form.
				s.localUser = true;
			}
			return ok(setup.render(formFactory.form(LoginSetup.class).fill(s), request, messages));
		}
	}

	/**
	 * Gets called when the create-user form is filled out and the
	 * "Create User" button is pressed.
	 */
	public Result createUser(Http.Request request) {
		// Last step of the first-run chain: creates the first user from the setup form and signs
		// them in.
		Messages messages = messagesApi.preferred(request);
		Form<LoginSetup> form = formFactory.form(LoginSetup.class).bindFromRequest(request);
		// LoginSetup.validate runs only when basic binding succeeded, and it may add errors of its
		// own for the request's locale.
		if (!form.hasErrors()) {
			form = form.get().validate(form, messages.lang().toLocale());
		}

		if (form.hasErrors()) {
			return ok(setup.render(form, request, messages));
		}

		// store persists the new user. Every failure after this point leaves the user created.
		User u = form.get().store();

		// The key-migration check runs with the password from the setup form, decrypted with
		// plain-text fallback.
		try {
			EncryptData.checkForEncryptionKeyMigration(u,
				new PasswordKeyEncryptionHandler(form.get().decryptWithFallback("password")));
		} catch (IOException | GeneralSecurityException e) {
			BLLoggerPlay.error("Failed to migrate encryption key!", e);
			return internalServerError(Utils.getLocalizedMessage(e, messages));
		}

		// If we have a one-bank many-tenants instance, deactivate all settings
		if (u.isLocalUser() && Branding.getBranding().doTenantsWithBank()) {
			// A local user in a tenants-with-bank instance starts with all of these banking
			// permissions switched off.
			DatabasePreferenceStore store =
					new DatabasePreferenceStore(Preference.ApplicationId.BANKING, u);
				store.setValue(PreferenceConstants.ALLOW_VEU, false);
				store.setValue(PreferenceConstants.ALLOW_BANKS_AND_ACCOUNTS, false);

				store.setValue(PreferenceConstants.ALLOW_SEND_FILES, false);
				store.setValue(PreferenceConstants.ALLOW_FETCH_FILES, false);
				store.setValue(PreferenceConstants.ALLOW_FOLDER_FILES, false);
				store.setValue(PreferenceConstants.ALLOW_VIEW_ACCOUNT_STATEMENTS, false);
				store.setValue(PreferenceConstants.ALLOW_AWV_RECORDING, false);

				store.setValue(PreferenceConstants.ALLOW_PAYMENT_RECORDING, false);

				store.setValue(PreferenceConstants.ALLOW_SYNCHRONISATION, false);
		}

		// If 2FA is mandatory, show page to enter a new token first
		if (Authenticator.require2FAForLogin(u)) {
	        // When two factors are required, no LoginSession is created yet. Key registration
	        // comes first.
	        return redirect(routes.Logins.addWebAuthnPage())
	        		.flashing("newUser", u.getName());
		}

		// Create a new LoginSession and store its id in the session
		LoginSession session = LoginSession.createSession(u);
		request = request.addAttr(Security.USERNAME, u.getName());

		// Local users go to the main page, others create their bank from the license
		if (u.isLocalUser()) {
			// Local users go to the main page, and other users go to bank creation from the
			// license. Both carry the newUser flash.
			return redirect(routes.Application.index())
					.addingToSession(request, "id", session.getId().toString())
					.flashing("newUser", u.getName());
		} else {
			return redirect(routes.Banks.createBankFromLicense())
					.addingToSession(request, "id", session.getId().toString())
					.flashing("newUser", u.getName());
		}
	}

	public Result addWebAuthnPage(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		// The user id comes from the session key "loginuser". A missing key falls back to id 0.
		Integer userId  = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User user = DB.find(User.class).where().eq("id", userId).findOne();

        // The registration script is built for the user found by that id.
        return ok(yubikeyAddWebAuthnView.render(Yubikeys.buildWebAuthnScript(user), user, true, null, request, messages));
	}

	public Result addWebAuthn(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		Integer userId  = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User user = DB.find(User.class).where().eq("id", userId).findOne();

		if (user == null) {
	        return redirect(routes.Logins.addWebAuthnPage())
	        		.flashing("error", messages.at("users.unknown"));
		}

		// The stored challenge is required to validate the registration. Without it the user
		// returns to the registration page.
		byte[] tmp = User.getChallenge(user);
		if (tmp == null) {
			return redirect(routes.Logins.addWebAuthnPage()).flashing("error", messages.at("yubikeys.addWebauthnError"));
		}

		Map<String, String> flashMap = new HashMap<>();
		try {
			// checkWebAuthnRegistration returns the new key's id, or null when registration
			// failed.
			String id = Yubikeys.checkWebAuthnRegistration(request, user, tmp);
			if (id != null) {
				flashMap.put("success", BankingApiMessages.getString(messages.lang().locale(), "GeneralMessages.tokenAddedFirst", id));
			} else {
				flashMap.put("error", messages.at("yubikeys.addWebauthnError"));
			}
		} catch (Exception e) {
			BLLoggerPlay.error("Could not validate WebAuthn key", e);
			flashMap.put("error", messages.at("yubikeys.addWebauthnError"));
		}

		// On any error flash the user stays on the registration page. Only success continues to
		// the user's first setup route.
		if (Utils.hasErrorFlash(flashMap)) {
			return redirect(routes.Logins.addWebAuthnPage()).flashing(flashMap);
		}

		// The setup-complete info is added next to the success message already in the flash map.
		Utils.addToFlash(flashMap, "info", messages.at("setup.complete"));

		return redirect(UserSetup.firstIniRoute(user)).flashing(flashMap);
	}

	public Result addOathPage(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		Integer userId = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User user = DB.find(User.class).where().eq("id", userId).findOne();
		if (user == null) {
			return redirect(routes.Logins.index()).flashing("error", "Invalid user ID " + userId);
		}

		try {
			// A fresh secret is created on every page load. Both the secret and the encrypted URI
			// go to the page and come back to addOath as token and encryptedURI.
			String secret = Oath.createNewToken();
			// The URI is built from the secret, the display name and the user name, then encrypted
			// with AppSync for the page.
			String key = AppSync.encryptForPage(Oath.getURI(secret, Setup.DISPLAY_NAME, user.getName()));

			return ok(yubikeyAddOathView.render(formFactory.form(YubikeyForm.class), secret, key, user, true, request, messages));
		} catch (Exception e) {
			BLLoggerPlay.error("Could not build URI for Oath.", e);
			return redirect(routes.Logins.index()).flashing("error", "Could not build URI for Oath.");
		}
	}

	public Result addOath(Http.Request request, String token, String encryptedURI) {
		Messages messages = messagesApi.preferred(request);
		Integer userId = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User keyUser = DB.find(User.class).where().eq("id", userId).findOne();

		if (keyUser == null) {
	        return redirect(routes.Logins.addWebAuthnPage())
	        		.flashing("error", messages.at("users.unknown"));
		}

		Form<YubikeyForm> form = formFactory.form(YubikeyForm.class).bindFromRequest(request);
		if (form.hasErrors()) {
			return ok(yubikeyAddOathView.render(form, token, encryptedURI, keyUser, true, request, messages));
		}

		List<ValidationError> errors = new ArrayList<>();
		// Checked before the new token is added, so the flash message can tell whether another
		// second factor already existed.
		boolean other2ndFactorFound = Yubikey.hasKeyOfType(keyUser, new Yubikey.SecurityType[0]);
		// addNewOathToken reports problems by filling errors. A non-empty list means no success
		// message is shown.
		String id = form.get().addNewOathToken(encryptedURI, form, keyUser, keyUser, errors, messages.lang().locale());
		if (!errors.isEmpty()) {
			// Show the form again with the validation errors
			Form<YubikeyForm> validatedForm = form;
			// Each validation error is added to the form, so the page shows all of them at once.
			for (ValidationError error : errors) {
				validatedForm = validatedForm.withError(error);
			}
			return ok(yubikeyAddOathView.render(validatedForm, token, encryptedURI, keyUser, true, request, messages));
		}

		String flashMessage = Yubikeys.getFlashMessageForKeyAdded(keyUser, keyUser, id, other2ndFactorFound, messages);
		return redirect(UserSetup.firstIniRoute(keyUser)).flashing("success", flashMessage);
	}

	public Result addAny2FA(Http.Request request) {
		Messages messages = messagesApi.preferred(request);
		Integer userId  = Integer.valueOf(request.session().get("loginuser").orElse("0"));
		User user = DB.find(User.class).where().eq("id", userId).findOne();
		if (user == null) {
			return redirect(routes.Logins.index()).flashing("error", "Invalid user ID " + userId);
		}
		return ok(yubikeyAddAnyView.render(user, request, messages));
	}

	public Result switchLang(Http.Request request, String language) {
		// The session's "username" value only chooses the fallback redirect target when there is
		// no Referer header.
		Optional<String> name = request.session().get("username");

		Result redirect;
		// The Referer header takes priority, so the user stays on the page where the language was
		// changed.
		Optional<String> ref = request.headers().get("Referer");
		if (ref.isPresent()) {
			redirect = redirect(ref.get());
		} else if (name.isPresent()) {
			redirect = redirect(routes.Logins.index());
		} else {
			redirect = redirect(routes.Application.index());
		}

		// An accepted language with the same language code is preferred, which keeps the browser's
		// region. For example, language "de" with "de-CH" accepted selects de-CH.
		for (Lang l : request.acceptLanguages()) {
			if (language.equals(l.language())) {
				return redirect.withLang(l, messagesApi);
			}
		}

		// Otherwise the plain code is used. When neither matches, the redirect is returned without
		// a language change.
		Lang l = Lang.forCode(language);
		if (l != null) {
			return redirect.withLang(l, messagesApi);
		}

		return redirect;
	}

	/**
	 * Revokes the OpenID token of the current user and logs off.
	 */
	@Security.Authenticated(Authenticator.class)
	public Result openIdLogOff(Http.Request request) {
		// The OpenID token stored at login is revoked for the authenticated name before the normal
		// logoff runs.
		Optional<String> name = request.attrs().getOptional(Security.USERNAME);

		if (name.isPresent()) {
			Authenticator.revokeOpenIdToken(name.get());
		}

		return logoff(request);
	}

	public Result logoff(Http.Request request) {
		// The LoginSession named by "id" is logged out and closed. withNewSession below then drops
		// all session keys, including the stored password and "iid".
		Optional<String> sessionId = request.session().get("id");
		if (sessionId.isPresent()) {
			LoginSession session = LoginSession.findById(Long.parseLong(sessionId.get()));
			if (session != null) {
				Logger.logLogout(session.getUser());
				LoginSession.closeSession(session.getId());
			}
		}
		// Renders the logoff page on a fresh, empty session.
		return ok(logoff.render(request, messagesApi.preferred(request))).withNewSession();
	}

	public Result timeout(Http.Request request) {
		return ok(timeout.render(request, messagesApi.preferred(request)));
	}

	/**
	 * form carries any license error. licenseVO is null when the key was empty or malformed
	 * without a decodable bundle. licenseKey is the trimmed, possibly shortened key.
	 */
	private record CheckLicenseResult(DynamicForm form, License licenseVO, String licenseKey) { }

	/**
	 * Accepts either an 11-character license id or a longer Base64 bundle, and stores the License
	 * entity. A license without content is downloaded, and one with content is checked locally.
	 */
	private CheckLicenseResult checkLicense(String license, DynamicForm form, Messages messages) {
		License licenseVO = null;
		// Surrounding whitespace is dropped before any length or format test.
		if (license != null) {
			license = license.trim();
		}

		if (license == null || license.isEmpty()) {
			return new CheckLicenseResult(form.withError("license", "error.required"), licenseVO, license);
		}

		if (license.length() > 11) {
			// Base64 encoded license id followed by the license content
			try {
				// The first 11 decoded bytes become the license id and the remaining bytes become
				// its content, saved right away. If decoding throws, the key stays as entered and
				// the format test below decides.
				byte[] all = Base64Util.decode(license);
				license = new String(all, 0, 11);

				licenseVO = License.findById(license);
				if (licenseVO == null) {
					licenseVO = new License();
					licenseVO.setId(license);
				}

				licenseVO.setContent(Arrays.copyOfRange(all, 11, all.length));
				licenseVO.save();
			} catch (Exception e) {}
		}

		// The id must be exactly 11 lowercase letters or digits, for example "abc123def45". A
		// bundle that did not decode fails this test by its length.
		if (!license.matches("[a-z0-9]{11}")) {
			return new CheckLicenseResult(form.withError("license", "error.invalid"), licenseVO, license);
		} else if (licenseVO == null) {
			licenseVO = License.findById(license);
			if (licenseVO == null) {
				licenseVO = new License();
				licenseVO.setId(license);
			}
		}

		// Empty or missing content selects a download through LicenseHandler, and stored content
		// is checked locally.
		final boolean downloadLicense = (licenseVO.getContent() == null || licenseVO.getContent().length == 0);

		final AbstractLicenseHandler.LicenseCheckResult checkResult;
		if (downloadLicense) {
			checkResult = LicenseHandler.getInstance().downloadLicense(licenseVO);
		} else {
			checkResult = LicenseHandler.getInstance().checkLicense(licenseVO);
		}

		// Only an OK result saves the license, and it returns the form without errors.
		if (checkResult == AbstractLicenseHandler.LicenseCheckResult.OK) {
			licenseVO.save();

			return new CheckLicenseResult(form, licenseVO, license);
		}

		// The check result supplies a localized message. When it has none, the generic
		// unknown-license text is used.
		final String message = checkResult.getMessage(messages.lang().locale());
		if (message != null) {
			return new CheckLicenseResult(form.withError("license", message), licenseVO, license);
		} else {
			return new CheckLicenseResult(
				form.withError("license", BankingApiMessages.getString(messages.lang().locale(), "License.unknown")),
				licenseVO, license);
		}
	}

	/**
	 * Ends the impersonation and removes the impersonation session entry.
	 * Will then return to the initially logged in user.
	 */
	public Result deImpersonate(Http.Request request) {
		// A missing "iid" key gives 0, which skips the switch. Otherwise the user stored under
		// "iid" is passed to LoginSession.impersonateUser for the current session id.
		long i = Long.parseLong(request.session().get("iid").orElse("0"));
		if (i > 0) {
			long id = Long.parseLong(request.session().get("id").orElse("0"));
			if (id > 0) {
				LoginSession.impersonateUser(id, DB.find(User.class, i));
			}
		}
		// "iid" is removed in every case, so the application index opens without an active
		// impersonation entry.
		return redirect(routes.Application.index()).removingFromSession(request, "iid");
	}
}
