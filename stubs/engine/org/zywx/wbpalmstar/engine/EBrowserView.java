package org.zywx.wbpalmstar.engine;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

/**
 * Stand-in for the hybrid-app engine's page, which is not to be had: a WebView that shows each
 * script it is handed in the log under the tag EBrowserView, then loads it.
 */
public class EBrowserView extends WebView {

	public EBrowserView(Context context) {
		super(context);
	}

	@Override
	public void loadUrl(String url) {
		Log.i("EBrowserView", url);
		super.loadUrl(url);
	}
}
