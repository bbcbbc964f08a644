/*
 * Stand-in (stubs/) for the MRAID renderer's view: a plain WebView showing the ad's HTML with
 * its base URL. It tells its listener when the page has loaded, and hands a link followed in the
 * ad to the native feature listener to open in the browser.
 */
package org.torroza.sourcekit.mraid;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MRAIDView extends FrameLayout {
	private final MRAIDViewListener listener;

	public MRAIDView(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
			MRAIDViewListener listener, final MRAIDNativeFeatureListener nativeFeatureListener,
			boolean isInterstitial, boolean isVideo) {
		super(context);
		this.listener = listener;
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				onLoaded();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
				return true;
			}
		});
		if (isVideo) {
			// The player page runs script.js beside vast.xml and test.mp4 in the files folder.
			webView.getSettings().setAllowFileAccess(true);
			webView.loadDataWithBaseURL("file://" + context.getFilesDir().getAbsolutePath() + "/",
					"<html><body style=\"margin:0\"><script src=\"script.js\"></script></body></html>",
					"text/html", "UTF-8", null);
		} else {
			webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
		}
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void onLoaded() {
		BelvovikLog.logD(null, "MRAID view loaded");
		if (listener != null)
			listener.mraidViewLoaded(this);
	}
}
