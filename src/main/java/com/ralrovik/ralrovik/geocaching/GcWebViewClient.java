/*
 * Keeps every link clicked in the WebView inside that same view by loading it there.
 */
package com.ralrovik.ralrovik.geocaching;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GcWebViewClient extends WebViewClient
{

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        view.loadUrl(url);
        return true;
    }

}
