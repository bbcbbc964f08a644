package com.belvovik.mobileads;

/**
 * Told by BelvovikAdRequest how an ad request ended: the final URL, the HTML, the server's
 * refresh rate and the video flag, or an error code (1 no network, 2 no ad, 3 other HTTP
 * status, 4 an IOException).
 */
interface BelvovikRequestStatusListener {
	void onRequestReadyListener(String urlData, String htmlData, String refreshRateData, boolean isVideo);

	void onRequestFailedListener(int errorCode);
}
