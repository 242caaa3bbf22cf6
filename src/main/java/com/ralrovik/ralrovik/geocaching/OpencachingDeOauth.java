package com.ralrovik.ralrovik.geocaching;

import android.net.Uri;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * An implementation of OAuth 1.0a (scribe) for opencaching.de (OKAPI).
 */
public class OpencachingDeOauth implements Runnable, RalroVikConfigKeys {

	private static final String CLASS_NAME = OpencachingDeOauth.class.getName();

	/**
	 * The callback URL the provider redirects to after the login; OpencachingDeOauthDialog
	 * waits for exactly this prefix.
	 */
	public static final String OAUTH_CALLBACK = "http://www.app-callback.example/geocaching.php";

	/**
	 * Created eagerly, so getInstance needs no lock; the service is still created lazily in
	 * getService.
	 */
	private static final OpencachingDeOauth INSTANCE = new OpencachingDeOauth();
	/**
	 * Sent alone for unsigned requests and used with the secret to sign the others.
	 */
	static final String CONSUMER_KEY = "YOUR_OPENCACHING_DE_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_OPENCACHING_DE_CONSUMER_SECRET";

	/**
	 * OKAPI endpoints, read from the configuration on every call.
	 */
	private static class OpencachingDeApi extends DefaultApi10a {
		@Override
		public String getRequestTokenEndpoint() {
			// Read on every call, so changed URLs apply without rebuilding the service.
			return ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_REQUESTTOKENURL, CONFIG_OPENCACHING_DE_REQUESTTOKENURL_DEFAULT_VALUE);
		}

		@Override
		public String getAccessTokenEndpoint() {
			return ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_ACCESSTOKENURL, CONFIG_OPENCACHING_DE_ACCESSTOKENURL_DEFAULT_VALUE);
		}

		@Override
		public String getAuthorizationUrl(Token requestToken) {
			// Configured URL plus "?oauth_token=" and the request token.
			return ConfigurationAndroid.getInstance().getValue(CONFIG_OPENCACHING_DE_AUTHORIZEURL, CONFIG_OPENCACHING_DE_AUTHORIZEURL_DEFAULT_VALUE) + "?oauth_token=" + requestToken.getToken();
		}
	}

	/**
	 * The scribe service, shared by the login and the signed requests.
	 */
	private OAuthService service = null;

	/**
	 * The request token of the running login.
	 */
	private Token requestToken = null;

	/**
	 * Private, singleton constructor.
	 */
	private OpencachingDeOauth() {
	}

	/**
	 * @return A singleton instance of OpencachingDeOauth.
	 */
	public static OpencachingDeOauth getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the scribe service for opencaching.de
	 */
	synchronized OAuthService getService() {
		if (service == null) {
			// Built once and shared. The callback is fixed to OAUTH_CALLBACK, the prefix the
			// dialog watches for.
			service = new ServiceBuilder().provider(new OpencachingDeApi()).apiKey(CONSUMER_KEY).apiSecret(CONSUMER_SECRET).callback(OAUTH_CALLBACK).build();
		}
		return service;
	}

	/**
	 * Starts the OAuth login in the background, unless an access token
	 * is already stored.
	 */
	public void getAccessToken() {
		// Only a missing or VALUE_NONE token starts a login.
		if (OpencachingDeLoader.isLoggedIn()) {
			Logger.info(CLASS_NAME, "getAccessToken", "access token exists");
		} else {
			(new Thread(this)).start();
		}
	}

	@Override
	public void run() {
		try {
			// Kept in the field for setVerifier; a second login started meanwhile replaces it.
			requestToken = getService().getRequestToken();
			final String authorizationUrl = getService().getAuthorizationUrl(requestToken);
			Logger.info(CLASS_NAME, "run", "authorization URL: " + authorizationUrl);

			// Without an activity no dialog is shown and the request token goes unused.
			if (AbstractRalroVikActivity.getRalroVik() != null) {
				// The dialog must be built on the UI thread.
				AbstractRalroVikActivity.getRalroVik().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							try {
								OpencachingDeOauthDialog dialog = new OpencachingDeOauthDialog(AbstractRalroVikActivity.getRalroVik());
								dialog.setGCOauth(OpencachingDeOauth.this);
								dialog.setUrl(authorizationUrl);
								dialog.show();
							} catch (Exception e) {
								Logger.warn(CLASS_NAME, "run", e);
								InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), "dialog: " + e.toString());
							}
						}
					});
			}
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "run", e);
			// signed requests carry a timestamp, so a wrong device clock is a common cause
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE),
					"requestToken: " + e.toString() + "\n\n" + RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_WRONG_TIME));
		}
	}

	/**
	 * Called from the OAuth dialog with the callback URL; exchanges its
	 * verifier for the access token in the background.
	 * @param url callback URL carrying oauth_verifier
	 */
	public void setVerifier(String url) {
		// The token exchange runs in its own thread, off the dialog's thread.
		try {
			// The verifier comes from the query of the callback URL.
			String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			Logger.info(CLASS_NAME, "setVerifier", "verifier: " + verifier);

			(new Thread(new OpencachingDeRetrieveTokenSecret(getService(), requestToken, new Verifier(verifier)))).start();
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "setVerifier", e);
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), e.toString());
		}
	}
}
