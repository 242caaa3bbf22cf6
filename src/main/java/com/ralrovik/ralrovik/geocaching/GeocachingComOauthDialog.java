/*
 * Shows the provider login page in a WebView inside a dialog and watches each navigation. When the
 * page redirects to the OAuth callback URL, it passes that URL to the attached GeocachingComOauth
 * and closes. setGCOauth must be called before that redirect, or the verifier is dropped.
 */
package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableRow;

import com.ralrovik.libator.Logger;

/**
 * A dialog for the OAuth service provider site authentication.
 * 
 * Displays the provider site inside a WebView control.
 */
public class GeocachingComOauthDialog extends Dialog {

	private static final String CLASS_NAME = GeocachingComOauthDialog.class.getName();

	WebView view=null;
	GeocachingComOauth gcOauth=null;
	
	public GeocachingComOauthDialog(Context context) {

		super(context);
		setTitle("Login to Geocaching.com");
	}

	/**
	 * Sets the url to be loaded; the Webkit content is created upon first 
	 * call to this method.
	 * @param url
	 */
	public void setUrl(final String url) {
		
		// The WebView and its client are built only on the first call; later calls reuse the same
		// view and just load the new URL.
		if (view == null) {
			view = new WebView(this.getContext());
			TableRow.LayoutParams lp = new TableRow.LayoutParams(); 
			this.addContentView(view, lp);
			view.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", 
							"new url: "+url);
					
					// Matching by prefix lets the callback carry query parameters such as
					// oauth_verifier, and the whole URL is handed on so setVerifier can read them.
					if (url.trim().startsWith(GeocachingComOauth.OAUTH_CALLBACK)) {
						Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", 
								"oauth finished, so get verifier");				
						
						if(gcOauth!=null) {
							gcOauth.setVerifier(url);
						}
						
						GeocachingComOauthDialog.this.dismiss();
					}
					// Returning false lets the WebView go on to load every URL itself, including
					// the callback.
					return false;
				}
			});
		}
		if (view != null) {
			view.getSettings().setJavaScriptEnabled(true);
			Logger.warn(CLASS_NAME, "setUrl", "has cookies: "+CookieManager.getInstance().hasCookies());
			// All stored cookies are removed on each call, so the login page opens without an
			// earlier session.
			CookieManager.getInstance().removeAllCookie();
			Logger.warn(CLASS_NAME, "setUrl", "has cookies: "+CookieManager.getInstance().hasCookies());
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setCookie(url, "");
			view.loadUrl(url);
		}
	}
	
	public void setGCOauth(GeocachingComOauth gcOauthIn) {
		this.gcOauth=gcOauthIn;
	}
}
