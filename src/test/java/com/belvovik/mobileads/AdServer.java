package com.belvovik.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import org.robolectric.RuntimeEnvironment;

/**
 * The ad server and the conversion tracker on this machine (okhttp's MockWebServer), with the
 * library's URL fields pointed at it, and an AdListener that records what it is told.
 */
final class AdServer implements BelvovikView.AdListener {
	/** The device's ANDROID_ID as a phone reports it, and the udid that the library sends for it. */
	static final String ANDROID_ID = "9774d56d682e549c";
	static final String UDID = "sha:41e29575c7361b2924f701502ca6d932b45b9e51";
	final MockWebServer server = new MockWebServer();
	final List<String> events = new ArrayList<>();

	AdServer() throws IOException {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		server.start();
		BelvovikView.BELVOVIK_BASEURL = server.url("/").toString();
		BelvovikConversionTracker.CONVERSION_TRACK_URL = server.url("/ad/register.php").toString();
	}

	void answer(int code, String contentType, String body, String refreshRate) {
		MockResponse.Builder response = new MockResponse.Builder().code(code).body(body);
		if (contentType != null)
			response.addHeader("Content-Type", contentType);
		if (refreshRate != null)
			response.addHeader("HTTP-X-ADS-REFRESH-RATE", refreshRate);
		server.enqueue(response.build());
	}

	/** Runs the main looper until the condition holds, while the background tasks work. */
	static void await(BooleanSupplier condition) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void awaitEvent() {
		await(() -> !events.isEmpty());
	}

	@Override public void onAdLoaded() { events.add("loaded"); }
	@Override public void onAdFailedToLoad(int errorCode) { events.add("failed " + errorCode); }
	@Override public void onAdOpened() { events.add("opened"); }
	@Override public void onAdClosed() { events.add("closed"); }
	@Override public void onAdLeftApplication() { events.add("left"); }
}
