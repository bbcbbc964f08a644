/*
 * Stand-in (stubs/) for the MRAID renderer's native feature listener: what an ad asks of the
 * device.
 */
package org.torroza.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {
	void mraidNativeFeatureCallTel(String url);

	void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

	void mraidNativeFeaturePlayVideo(String url);

	void mraidNativeFeatureOpenBrowser(String url);

	void mraidNativeFeatureStorePicture(String url);

	void mraidNativeFeatureSendSms(String url);
}
