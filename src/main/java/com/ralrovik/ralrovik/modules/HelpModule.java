/*
 * Shows the bundled help.html asset in a WebView, with back and forward action buttons that step
 * through its page history. The buttons read the webView field set by getView, so they do nothing
 * while it is null or when there is no page to go to.
 */
package com.ralrovik.ralrovik.modules;

import android.view.View;
import android.webkit.WebView;

import com.ralrovik.ralrovik.AbstractRalroVikActivity;
import com.ralrovik.ralrovik.RalroVikApp;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.widget.AtorImageButton;

import java.util.Vector;

/**
 * displays a help document
 */
public class HelpModule implements RalroVikModule
{
	@SuppressWarnings("unused")
	private final static String CLASS_NAME = HelpModule.class.getName();

	/**
	 * Set by getView and null until then; the action buttons rely on that null check.
	 */
	WebView webView = null;

	@Override
	public Vector<AtorImageButton> getActionButtons(AbstractRalroVikActivity activity)
	{
		Vector<AtorImageButton> vector = new Vector<AtorImageButton>();
		
		AtorImageButton back = ModuleHelper.getActionButton(activity, "b_left96");
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if ((webView != null) && (webView.canGoBack()) == true)
					webView.goBack();
			}
		});
		vector.add(back);
		
		AtorImageButton forward = ModuleHelper.getActionButton(activity, "b_right96");
		forward.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if ((webView != null) && (webView.canGoForward()) == true)
					webView.goForward();
			}
		});
		vector.add(forward);
		
		return vector;
	}
	
	
	@Override
	public View getView(AbstractRalroVikActivity mainActivity)
	{
		final View helpView = mainActivity.getLayoutInflater().inflate(R.layout.help, null);

		this.webView = (WebView) helpView.findViewById(R.id.helpWebView);

		// allow zooming
		webView.getSettings().setSupportZoom(true);
		// Built-in pinch zoom stays on while the on-screen zoom buttons are hidden.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.loadUrl("file:///android_asset/help.html");

		return (helpView);
	}

	@Override
	public void onDataUpdated()
	{
	}
	
	/**
         * return the name of this module.
         * @return name of this module
         */
	@Override
	public String getModuleName()
	{
		return (RalroVikApp.getStringStatic(R.string.MODULE_HELP));
	}

}
