package com.ralrovik.ralrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.ralrovik.ralrovik_lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The help module shows the bundled help.html; its back and forward buttons walk the page
 * history after a link of its contents list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpTest {
	/**
	 * Every test gets a fresh data folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpPageWithBackAndForward() throws Exception {
		RalroVikHost host = new RalroVikHost(tmp.newFolder("data")).start();
		host.press("Help");
		WebView web = host.activity.findViewById(R.id.helpWebView);
		View bar = host.activity.findViewById(com.ralrovik.libator.R.id.actionMenuBar);
		String help = "file:///android_asset/help.html";
		assertEquals(help, web.getUrl());
		String page;
		try (InputStream in = host.app.getAssets().open("help.html")) {
			// The \A delimiter makes next() return the whole stream as one token.
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		assertTrue(page.contains("<title>RalroVik help</title>"));
		// the contents list links to a heading of the page
		Matcher link = Pattern.compile("<a href=\"(#([^\"]+))\">").matcher(page);
		assertTrue(link.find());
		assertTrue(page.contains("<h2 id=\"" + link.group(2) + "\">"));

		// Back with no history keeps the page where it is.
		Ui.click(Ui.button(bar, "b_left96"));
		assertEquals(help, web.getUrl());
		// the web engine has shown the page, the reader follows that link
		shadowOf(web).pushEntryToHistory(help);
		shadowOf(web).pushEntryToHistory(help + link.group(1));
		Ui.click(Ui.button(bar, "b_left96"));
		assertEquals(help, web.getUrl());
		Ui.click(Ui.button(bar, "b_right96"));
		assertEquals(help + link.group(1), web.getUrl());
		// Forward at the end of the history leaves the page where it is.
		Ui.click(Ui.button(bar, "b_right96"));
		assertEquals(help + link.group(1), web.getUrl());
	}
}
