/*
 * Stand-in (stubs/) for the MRAID renderer's interstitial: the same view, put full screen in its
 * activity by show().
 */
package org.torroza.sourcekit.mraid;

import android.app.Activity;
import android.content.Context;

public class MRAIDInterstitial extends MRAIDView {
	private final MRAIDInterstitialListener interstitialListener;

	public MRAIDInterstitial(Context context, String baseUrl, String data,
			String[] supportedNativeFeatures, MRAIDInterstitialListener listener,
			MRAIDNativeFeatureListener nativeFeatureListener, boolean isVideo) {
		super(context, baseUrl, data, supportedNativeFeatures, null, nativeFeatureListener, true, isVideo);
		interstitialListener = listener;
	}

	@Override
	void onLoaded() {
		if (interstitialListener != null)
			interstitialListener.mraidInterstitialLoaded(this);
	}

	public void show() {
		((Activity) getContext()).setContentView(this);
		if (interstitialListener != null)
			interstitialListener.mraidInterstitialShow(this);
	}

	public void pause() {
		((android.webkit.WebView) getChildAt(0)).onPause();
	}

	public void resume() {
		((android.webkit.WebView) getChildAt(0)).onResume();
	}
}
