package com.ralrovik.ralrovik.geocaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.ralrovik.ralrovik.RalroVikHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Login: with opencaching.de.useLogin and no token, OK in the opencaching.de dialog starts the
 * OAuth login: the request token comes from the stand-in, the login dialog's WebView opens the
 * authorize URL, and when the WebView is sent to the callback with the verifier the access token
 * and secret are fetched and stored in config.txt.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpencachingDeLoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logsInThroughTheWebViewCallback() throws Exception {
		HttpServer server = OkapiSteps.standIn();
		try {
			RalroVikHost host = new RalroVikHost(tmp.newFolder("data"));
			// useLogin is on and no token is set, so OK must start the OAuth login.
			host.config(OkapiSteps.config(server, "opencaching.de.useLogin", "true")).start();
			host.press("Map");
			assertFalse(OpencachingDeLoader.isLoggedIn());

			OkapiSteps.loadOpencachingDe(host);
			// the caches load meanwhile without login, so the login dialog need not be the latest one
			assertTrue(RalroVikHost.waitFor(() -> loginDialog() != null, 10000));
			Dialog login = loginDialog();
			WebView web = null;
			for (View v : RalroVikHost.views(login.getWindow().getDecorView())) {
				// The last WebView found in the dialog's tree is kept.
				web = v instanceof WebView ? (WebView) v : web;
			}
			String authorize = shadowOf(web).getLastLoadedUrl();
			assertTrue(authorize, authorize.startsWith("http://127.0.0.1:" + server.getAddress().getPort() + "/okapi/services/oauth/authorize?oauth_token="));

			// the user grants access; the page sends the WebView on to the callback
			HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
			// Redirects are not followed, so the 302's Location header can be read. Following it
			// would request the callback host.
			connection.setInstanceFollowRedirects(false);
			assertEquals(302, connection.getResponseCode());
			String callback = connection.getHeaderField("Location");
			assertTrue(callback, callback.startsWith(OkapiSteps.CALLBACK + "?oauth_token=") && callback.contains("&oauth_verifier="));
			// The callback goes to the app's WebViewClient as if the WebView had navigated there.
			// That is where the verifier is taken and the dialog closed.
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
			RalroVikHost.idle();
			assertFalse(login.isShowing());

			File config = new File(host.dataDir, "config.txt");
			// The access token is fetched in the background, so the test waits until both the
			// login state and the saved secret show up.
			assertTrue(RalroVikHost.waitFor(() -> OpencachingDeLoader.isLoggedIn() && read(config).contains("opencaching.de.accessTokenSecret = as"), 10000));
			assertTrue(read(config), read(config).contains("opencaching.de.accessToken = at"));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * All shown dialogs are searched, since caches loading alongside the login may have opened
	 * later dialogs.
	 */
	private static Dialog loginDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof OpencachingDeOauthDialog) {
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Returning "" when the file cannot be read keeps waitFor polling until config.txt has been
	 * written.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return "";
		}
	}
}
