package com.ralrovik.ralrovik.geocaching;

import android.net.Uri;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * An implementation of OAuth for geocaching.com.
 */
public class GeocachingComOauth implements Runnable, RalroVikConfigKeys {

	private static final String CLASS_NAME = GeocachingComOauth.class.getName();

	/**
	 * The callback URL the provider redirects to after the login.
	 */
	public static final String OAUTH_CALLBACK = "http://www.tourapp.example/geocaching.php";

	/**
	 * The instance is created eagerly at class load, so every caller shares one consumer and
	 * provider between the request-token step and the verifier step.
	 */
	private static final GeocachingComOauth INSTANCE = new GeocachingComOauth();
	private static final String ANDROID_KEY="YOUR_CONSUMER_KEY";
	private static final String ANDROID_SECRET="YOUR_CONSUMER_SECRET";

	private static final String STAGING_KEY="YOUR_STAGING_CONSUMER_KEY";
	private static final String STAGING_SECRET="YOUR_STAGING_CONSUMER_SECRET";

	public static final String STAGING_URL_PREFIX="https://staging.api.groundspeak.com/Live/v6Beta/geocaching.svc";

	
	
	/**
	 * Used in dialog creation.
	 */
	private String geocachingComUrl=null;

	/**
	 * The OAuthConsumer instance.
	 */
	private OAuthConsumer consumer = null;
	
	/**
	 * The OAuthProvider instances.
	 */
	private OAuthProvider provider = null;

	/**
	 * Private, singleton constructor.
	 */
	private GeocachingComOauth() {
	}

	/**
	 * Returns the instance, in order to acquire access keys.
	 * @return A singleton instance of GeoCachingOauth. 
	 */
	public static GeocachingComOauth getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Starts the OAuth login in the background, unless an access token
	 * is already stored.
	 */
	public void getAccessToken() {
		String type = ConfigurationAndroid.getInstance().getValue("geocaching.com.accessToken");

		// A stored value of null or "NONE_VALUE" both count as no token; any other string skips
		// the login entirely.
		if( type!=null && !type.equals("NONE_VALUE")) {
			Logger.info(CLASS_NAME, "getAccessToken", "access token exists");
		} else {
			(new Thread(this)).start();
		}
	}
	
	@Override
	public void run() {

		try {
			String curUrl = ConfigurationAndroid.getInstance().getValue("geocaching.com.oauthUrl", "https://www.geocaching.com/OAuth/mobileoauth.ashx");
			String consumerKey=ANDROID_KEY;  
			String consumerSecret=ANDROID_SECRET;
			
			// Staging swaps both the key pair and the login URL together; mixing a staging key
			// with the live URL or the reverse would not authenticate.
			if( ConfigurationAndroid.getInstance().getBooleanValue("geocaching.com.staging", false)) {
				Logger.info(CLASS_NAME, "run", "STAGING");
				consumerKey=STAGING_KEY;  
				consumerSecret=STAGING_SECRET; 			
				curUrl="https://staging.geocaching.com/oauth/mobileoauth.ashx";
			}
			
			Logger.info(CLASS_NAME, "run", "URL: "+curUrl);
			consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret); 
			DefaultHttpClient httpClient=new DefaultHttpClient(); 
			// The same URL serves as request-token, access-token and authorize endpoint, since the
			// mobile endpoint handles all three.
			provider = new CommonsHttpOAuthProvider(
					curUrl, 
					curUrl, 
					curUrl, 
					httpClient);
			// OAuth 1.0a makes the verifier from the callback mandatory for the access-token
			// exchange done later in setVerifier.
			provider.setOAuth10a(true);

			// The returned URL sends the user to the geocaching.com login page
			geocachingComUrl = provider.retrieveRequestToken(consumer, OAUTH_CALLBACK);
			Logger.info(CLASS_NAME, "run", "request token URL: "+geocachingComUrl);
			
			// Without a live activity the request token is fetched but no dialog is shown, so the
			// login silently stops here.
			if (AbstractRalroVikActivity.getRalroVik() != null) {
		
				// The dialog must be built on the UI thread; this method itself runs on a
				// background thread.
				AbstractRalroVikActivity.getRalroVik().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							try {
								
								GeocachingComOauthDialog dialog=new GeocachingComOauthDialog(AbstractRalroVikActivity.getRalroVik());
								dialog.setGCOauth(GeocachingComOauth.this);
								dialog.setUrl(geocachingComUrl);
								dialog.show();							
							} catch (Exception e) {
								Logger.warn(CLASS_NAME, "run", e);
								InformationDialog.information(
										RalroVikApp
												.getStringStatic(R.string.DISP_GEOCACHING),
										"dialog: " + e.toString());
							}
						}
					});
			}
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "run", e);
			// A failed request-token call is often caused by a wrong device clock, since signed
			// requests carry a timestamp, hence the extra hint.
			InformationDialog.information(
					RalroVikApp
							.getStringStatic(R.string.DISP_GEOCACHING),
							"requestToken: " + e.toString()+
						"\n\n"+RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING_COM_WRONG_TIME));
		}
	}
	
	/**
	 * Called from the OAuth dialog, after authorisation is done.
	 * 
	 * Sets the verifier, given back from the oauth authentication.
	 * @param url
	 */
	public void setVerifier(String url) {
		try {

			Logger.info(CLASS_NAME, "setVerifier", "verifier: "+url);
			
			// The verifier is read from the callback URL's query; if it lacks oauth_verifier, null
			// is passed on to the token exchange.
			final Uri uri=Uri.parse(url);
			String verifier=uri.getQueryParameter("oauth_verifier");
			Logger.info(CLASS_NAME, "setVerifier", "verifier: "+verifier);
			
			(new Thread(new RetrieveTokenSecret(provider, consumer, verifier))).start();
		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "setVerifier", e);
			InformationDialog.information(
					RalroVikApp
							.getStringStatic(R.string.DISP_GEOCACHING),
					e.toString());
		}
		
	}
	
	/**
	 * Call from the menue action to load geocaches from the surrounding.
	 */
	public void onLoadCaches() {
		GeocachingComActions.searchGeocaches();
	}
}
