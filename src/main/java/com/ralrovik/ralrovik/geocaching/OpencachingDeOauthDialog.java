/*
 * Shows the Opencaching.de OAuth login page in a WebView inside a dialog and checks each
 * navigation for the app's callback URL. When the browser reaches that URL, the full callback URL
 * is passed to the attached OpencachingDeOauth through setVerifier and the dialog closes.
 * setGCOauth must be called before that point, or the URL is dropped.
 */
package com.ralrovik.ralrovik.geocaching;

import android.app.Dialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TableRow;

import com.ralrovik.libator.Logger;

public class OpencachingDeOauthDialog  extends Dialog {
	private static final String CLASS_NAME = OpencachingDeOauthDialog.class.getCanonicalName();

	/**
	 * Created by the first setUrl call and reused afterwards, so cookie clearing and client setup
	 * happen only once per dialog; later calls only load the new URL.
	 */
	WebView view = null;
	OpencachingDeOauth gcOauth = null;
	
	
	public OpencachingDeOauthDialog(Context context) {
		super(context);
	
		this.setTitle("Login to Opencaching.de");
	}

	
	public void setUrl(String url) {
		if (view == null) {
			view = new WebView(this.getContext());
			Logger.debug(CLASS_NAME, "setUrl", "has cookies: "+CookieManager.getInstance().hasCookies());
			CookieManager.getInstance().removeAllCookie();
			Logger.debug(CLASS_NAME, "setUrl", "has cookies: "+CookieManager.getInstance().hasCookies());
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setCookie(url, "");
			
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			
			this.addContentView(view,params);
			
			view.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", "new url: "+url);
					// the callback url carries the verifier
					if(url.trim().startsWith("http://www.app-callback.example/geocaching.php")){
						Logger.info(CLASS_NAME, "shouldOverrideUrlLoading", "oauth finished, so get verifier");
						if (gcOauth !=null) {
							gcOauth.setVerifier(url);
						}
						OpencachingDeOauthDialog.this.dismiss();
					}
					// Returning false lets the WebView load the URL itself, including the callback
					// URL after the dismiss above.
					return false;
				}
			});
		}

		if (view!=null) {
			view.getSettings().setJavaScriptEnabled(true);
			view.loadUrl(url);
		}
	}


	public void setGCOauth(OpencachingDeOauth gcOauth2) {
		this.gcOauth = gcOauth2;
	}
}
