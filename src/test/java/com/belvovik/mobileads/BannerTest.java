/*
 * Tests BelvovikBannerView against AdServer: a request waits for resume, the query parameters it
 * sends, and how the refresh rate comes from the server header and the publisher's setting. It
 * also covers failure codes with the sixty-second retry, zone id checks, a link tap and saved
 * state. setUp gives each test a fresh server and activity. Every banner made through banner() is
 * destroyed in tearDown, so no refresh timer outlives its test.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.torroza.sourcekit.mraid.MRAIDView;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * The link is what linkInTheAdOpensTheBrowserAndLeavesTheApp taps; the WebView receives this
	 * HTML with a newline appended, as the data assertions expect.
	 */
	private static final String HTML = "<html><body><a href=\"http://advertiser.example/\">ad</a></body></html>";
	private AdServer ads;
	private Activity activity;
	private final List<BelvovikBannerView> banners = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		ads = new AdServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		for (BelvovikBannerView banner : banners)
			banner.destroy();
		ads.server.close();
	}

	/** A banner in the activity, its refresh timer stopped after the test. */
	private BelvovikBannerView banner(String zoneId) {
		BelvovikBannerView banner = new BelvovikBannerView(zoneId, activity);
		banners.add(banner);
		// Each call replaces the activity's content, so only the latest banner is attached.
		activity.setContentView(banner);
		banner.setAdListener(ads);
		return banner;
	}

	private BelvovikBannerView load(String zoneId) {
		BelvovikBannerView banner = banner(zoneId);
		// loadAd comes before resume here; loadsOnResumeAndShowsTheAd shows that the request only
		// goes out once the banner is resumed.
		banner.loadAd();
		banner.resume();
		return banner;
	}

	private static WebView webView(BelvovikBannerView banner) {
		// The banner's first child is the MRAID renderer, and the renderer's first child is the
		// WebView holding the ad.
		return (WebView) ((MRAIDView) banner.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void loadsOnResumeAndShowsTheAd() throws Exception {
		ads.answer(200, "text/html", HTML, "45");
		BelvovikBannerView banner = banner("123");
		banner.loadAd();
		AdServer.await(() -> true);
		// Nothing has been sent while the banner is not resumed.
		assertEquals(0, ads.server.getRequestCount());

		banner.resume();
		ads.awaitEvent();
		assertEquals("[loaded]", ads.events.toString());
		HttpUrl url = ads.server.takeRequest().getUrl();
		assertEquals("123", url.queryParameter("r"));
		assertEquals("2.1.0", url.queryParameter("sdk"));
		// udid is the value the library sends for the ANDROID_ID that AdServer installs; r carries
		// the zone id.
		assertEquals(AdServer.UDID, url.queryParameter("udid"));
		assertEquals("0", url.queryParameter("dnt"));
		assertNotNull(url.queryParameter("tz"));
		assertEquals("na", url.queryParameter("mcc"));
		assertEquals("native", url.queryParameter("mpl"));
		assertEquals("psd", url.queryParameter("did"));
		assertEquals("p", url.queryParameter("o"));
		assertEquals("1.0", url.queryParameter("sc"));
		assertEquals(HTML + "\n", shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data);
		// The server's "45" header becomes the banner's refresh rate.
		assertEquals(45, banner.getAutoRefreshRate());
	}

	@Test
	public void refreshFollowsServerAndPublisher() throws Exception {
		// server header, publisher rate, expected rate (-1: no refresh)
		String[][] cases = {{"20", "-1", "60"}, {"abc", "-1", "-1"}, {"0", "-1", "-1"}, {"0", "40", "40"}};
		// Traced through the cases: header "20" with no publisher rate gives 60, while "abc" and
		// "0" give no refresh. With header "0" and a publisher rate of 40, the rate is 40. A
		// positive expected rate means the timer must be running.
		for (String[] c : cases) {
			// Clearing events makes awaitEvent wait for this banner's own result, not an earlier
			// one.
			ads.events.clear();
			ads.answer(200, "text/html", HTML, c[0]);
			BelvovikBannerView banner = banner("123");
			banner.setAutoRefreshRate(Integer.parseInt(c[1]));
			banner.loadAd();
			banner.resume();
			ads.awaitEvent();
			// c[0] is the assertion message, so a failure names its case.
			assertEquals(c[0], Integer.parseInt(c[2]) > 0, banner.mAutoRefreshTimer.isTimerRunning());
			assertEquals(c[0], Integer.parseInt(c[2]), banner.getAutoRefreshRate());
		}
	}

	@Test
	public void failuresReportTheirCodeAndRetryAtSixty() throws Exception {
		// The three answers are taken in order, one per banner. A 204 and an empty 200 each report
		// code 2, and a 500 reports code 3.
		ads.answer(204, null, "", null);
		ads.answer(200, "text/html", "", null);
		ads.answer(500, "text/html", HTML, null);
		String[] expected = {"failed 2", "failed 2", "failed 3"};
		for (String failure : expected) {
			ads.events.clear();
			BelvovikBannerView banner = load("123");
			ads.awaitEvent();
			assertEquals(failure, ads.events.get(0));
			// A failed load leaves the banner with no child view.
			assertEquals(0, banner.getChildCount());
			assertEquals(60, banner.getAutoRefreshRate());
			// After each failure the rate is 60 and the timer runs, so the banner will try again.
			assertTrue(banner.mAutoRefreshTimer.isTimerRunning());
		}

		ads.events.clear();
		ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(android.net.ConnectivityManager.class));
		// With no active network the load fails with code 1 and sends nothing, so the count stays
		// at the three earlier requests.
		connectivity.setActiveNetworkInfo(null);
		load("123");
		ads.awaitEvent();
		assertEquals("[failed 1]", ads.events.toString());
		assertEquals(3, ads.server.getRequestCount());
	}

	@Test
	public void zoneIdMustBeANumber() {
		// Null, empty and non-digit zone ids each make load throw IllegalArgumentException; fail
		// runs only if nothing was thrown.
		String[] zones = {null, "", "12a"};
		for (String zone : zones) {
			try {
				load(zone);
				fail(zone);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void linkInTheAdOpensTheBrowserAndLeavesTheApp() {
		ads.answer(200, "text/html", HTML, null);
		BelvovikBannerView banner = load("123");
		ads.awaitEvent();
		// Dropping "loaded" leaves only what the tap produces.
		ads.events.clear();

		WebView webView = webView(banner);
		// Calling the client's shouldOverrideUrlLoading as a tap on the link would; true means the
		// banner handles the URL instead of the WebView loading it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://advertiser.example/"));
		AdServer.await(() -> ads.events.size() == 2);
		assertEquals("[opened, left]", ads.events.toString());
		// The browser intent is recorded on the application's shadow, not the activity's.
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://advertiser.example/", browser.getDataString());
	}

	@Test
	public void savedStateShowsTheSameAdAgain() throws Exception {
		ads.answer(200, "text/html", HTML, "45");
		BelvovikBannerView banner = load("123");
		ads.awaitEvent();

		Parcelable saved = banner.onSaveInstanceState();
		Parcel parcel = Parcel.obtain();
		// A round trip through a Parcel, with the state's CREATOR fetched by reflection, rebuilds
		// the state as the system would.
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Parcelable.Creator<?> creator = (Parcelable.Creator<?>) saved.getClass().getField("CREATOR").get(null);
		BelvovikBannerView restored = banner("123");
		restored.onRestoreInstanceState((Parcelable) creator.createFromParcel(parcel));

		assertEquals(HTML + "\n", shadowOf(webView(restored)).getLastLoadDataWithBaseURL().data);
		assertEquals(45, restored.getAutoRefreshRate());
		// Restoring brings back the ad and the rate but does not start the refresh timer.
		assertFalse(restored.mAutoRefreshTimer.isTimerRunning());
	}
}
