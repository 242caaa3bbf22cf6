/*
 * Exchanges an OAuth request token and verifier for an access token through the scribe service,
 * then saves the resulting token and secret in the app configuration. Runs as a Runnable; any
 * failure is logged and reported in an information dialog instead of being thrown.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

class OpencachingDeRetrieveTokenSecret implements Runnable {
	private static final String CLASS_NAME = OpencachingDeRetrieveTokenSecret.class.getCanonicalName();

	
	private Verifier verifier;
	Token requestToken;

	
	OAuthService service;


	public OpencachingDeRetrieveTokenSecret(OAuthService service, Token requestToken, Verifier sVerifier) {
		this.service = service;
		this.requestToken = requestToken;
		this.verifier = sVerifier;
	}

	public void run() { 
		Logger.info(CLASS_NAME, "run", "start");
		try {		
			// Blocking network call; if the exchange fails, it throws and neither value below is
			// stored.
			Token accessToken = service.getAccessToken(requestToken, verifier);
			Logger.debug(CLASS_NAME, "run", "access token received");
			
			Logger.debug(CLASS_NAME, "run", "secret received");
			
			ConfigurationAndroid.getInstance().setValue("opencaching.de.accessToken",  accessToken.getToken());
			ConfigurationAndroid.getInstance().setValue("opencaching.de.accessTokenSecret",  accessToken.getSecret(),true);

			Logger.info(CLASS_NAME, "run", "finished");				

		} catch (Exception e) {
			Logger.warn(CLASS_NAME, "run", e);
			// The exception's toString becomes the dialog body, under the Opencaching.de title
			// string.
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_OPENCACHING_DE), e.toString());
		} 		
	}
	
	
	
}
