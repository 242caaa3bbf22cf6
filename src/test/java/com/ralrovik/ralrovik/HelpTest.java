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

/** J39: the help module shows the bundled help.html; its back and forward buttons walk the page history. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpTest {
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
		try (InputStream in = host.app.getAssets().open("help.html")) {
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<title>RalroVik help</title>"));
		}

		Ui.click(Ui.button(bar, "b_left96"));
		assertEquals(help, web.getUrl());
		// the web engine has shown the page, the reader follows a link inside it
		shadowOf(web).pushEntryToHistory(help);
		shadowOf(web).pushEntryToHistory(help + "#map");
		Ui.click(Ui.button(bar, "b_left96"));
		assertEquals(help, web.getUrl());
		Ui.click(Ui.button(bar, "b_right96"));
		assertEquals(help + "#map", web.getUrl());
		Ui.click(Ui.button(bar, "b_right96"));
		assertEquals(help + "#map", web.getUrl());
	}
}
