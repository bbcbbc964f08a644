/*
 * Stand-in (stubs/) for the MRAID renderer's interstitial listener.
 */
package org.torroza.sourcekit.mraid;

public interface MRAIDInterstitialListener {
	void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial);

	void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

	void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);
}
