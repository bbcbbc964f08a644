/*
 * Drives one banner, one interstitial and one conversion through AdServer in that order. It prints
 * what the listener heard, what reached the screen or the started activity, and the three requests
 * the server recorded. MockWebServer serves queued answers in order, so the banner gets the first,
 * the interstitial the second and the conversion the empty third.
 */
package com.belvovik.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import mockwebserver3.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app using the library does, against the ad server on this machine: a banner, an
 * interstitial and a conversion. Left out of the plain test run: mvn test -Dtest=AdExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
	@Test
	public void run() throws Exception {
		AdServer ads = new AdServer();
		ads.answer(200, "text/html", "<html><body>Banner ad for zone 123</body></html>", "60");
		ads.answer(200, "text/html", "<html><body>Interstitial ad for zone 456</body></html>", null);
		ads.answer(200, null, "", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		BelvovikBannerView banner = new BelvovikBannerView("123", activity);
		banner.setAdListener(ads);
		activity.setContentView(banner);
		banner.resume();
		banner.loadAd();
		// The request runs in the background; awaitEvent keeps running the main looper until the
		// banner's result reaches the listener.
		ads.awaitEvent();
		WebView onScreen = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
		System.out.println("Banner: " + ads.events + ", on screen: " + shadowOf(onScreen).getLastLoadDataWithBaseURL().data.trim());

		BelvovikInterstitial interstitial = new BelvovikInterstitial("456", activity);
		interstitial.setAdListener(ads);
		interstitial.resume();
		interstitial.loadAd();
		// Two events means the interstitial's result has joined the banner's.
		AdServer.await(() -> ads.events.size() == 2);
		interstitial.showAd();
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("Interstitial: " + ads.events + ", started " + started.getComponent().getClassName()
				+ " with " + started.getStringExtra(BelvovikInterstitial.INTERSTTITIAL_HTML).trim());

		new BelvovikConversionTracker(activity).reportConversion("42", null);
		// A conversion tells the listener nothing, so the wait is on the server's request count
		// instead.
		AdServer.await(() -> ads.server.getRequestCount() == 3);
		for (int i = 0; i < 3; i++) {
			RecordedRequest request = ads.server.takeRequest();
			System.out.println("Server received: " + request.getMethod() + " " + request.getUrl());
		}
		// Stops the banner's refresh timer before the server it would call is closed.
		banner.destroy();
		ads.server.close();
	}
}
