/*
 * Completes the geocaching.com OAuth flow with the signpost library: it exchanges the verifier for
 * an access token held on the consumer and saves that token in the app configuration. Errors are
 * logged and shown in an information dialog rather than thrown.
 */
package com.ralrovik.ralrovik.geocaching;

import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.dialog.InformationDialog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;

class RetrieveTokenSecret implements Runnable
{
	private static final String CLASS_NAME = RetrieveTokenSecret.class.getCanonicalName();

	private OAuthProvider 	provider;
	private OAuthConsumer 	consumer;

	private String verifier;
	
	public RetrieveTokenSecret(OAuthProvider poProvider, OAuthConsumer poConsumer, String sVerifier)
	{
		provider 	= poProvider;
		consumer 	= poConsumer;
		verifier = sVerifier;
	}

	public void run() 
	{
		Logger.info(CLASS_NAME, "run", "start");
		try 
		{
			// On success, signpost replaces the consumer's request token and secret with the
			// access token and secret, which the next lines read back.
			provider.retrieveAccessToken(consumer, verifier);
			    
			String token = consumer.getToken();
			String secret = consumer.getTokenSecret();

			Logger.info(CLASS_NAME, "run", "secret received");
			
			consumer.setTokenWithSecret(token, secret);
			
			ConfigurationAndroid.getInstance().setValue("geocaching.com.accessToken",  consumer.getToken(),true);
			
			Logger.info(CLASS_NAME, "run", "finished");				
			
		} 		
		catch (Exception poException) 
		{
			Logger.warn(CLASS_NAME, "run", poException);
			InformationDialog.information(RalroVikApp.getStringStatic(R.string.DISP_GEOCACHING), poException.toString());
		}
		
	}
	
}
