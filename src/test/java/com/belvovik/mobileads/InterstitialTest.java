/*
 * Tests BelvovikInterstitial and the BelvovikInterstitialActivity it starts. It checks the intent
 * extras carrying the loaded ad and that a click and a close are each reported once, however often
 * they happen. It also checks that restored state shows only on showAd, a hidden interstitial
 * sends nothing, and a VAST answer is written to the activity's files. setUp makes a fresh server,
 * a host activity and an interstitial for zone 77 with AdServer as its listener. loadAndShow is
 * the shared path from load to a running ad activity.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.torroza.sourcekit.mraid.HTMLTemplate;
import org.torroza.sourcekit.mraid.MRAIDInterstitial;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
	private AdServer ads;
	private Activity app;
	private BelvovikInterstitial interstitial;

	@Before
	public void setUp() throws Exception {
		ads = new AdServer();
		app = Robolectric.buildActivity(Activity.class).setup().get();
		interstitial = new BelvovikInterstitial("77", app);
		interstitial.setAdListener(ads);
	}

	@After
	public void tearDown() throws Exception {
		ads.server.close();
	}

	/** Loads, shows, and starts the activity the interstitial asked for, with the page loaded. */
	private ActivityController<BelvovikInterstitialActivity> loadAndShow() throws Exception {
		// Unlike BannerTest's load, resume comes before loadAd here.
		interstitial.resume();
		interstitial.loadAd();
		ads.awaitEvent();
		assertEquals("[loaded]", ads.events.toString());
		// Loading starts no activity; only showAd does.
		assertNull(shadowOf(app).getNextStartedActivity());

		interstitial.showAd();
		Intent started = shadowOf(app).getNextStartedActivity();
		// Robolectric only records the started intent, so the test builds the activity from it and
		// takes it through setup.
		ActivityController<BelvovikInterstitialActivity> controller = Robolectric.buildActivity(BelvovikInterstitialActivity.class, started).setup();
		// The renderer loads the page before it is on screen; the test's WebView then finishes it.
		Field renderer = BelvovikInterstitialActivity.class.getDeclaredField("mraidInterstitial");
		// mraidInterstitial is private, so it is read by reflection; its first child is the
		// WebView holding the page.
		renderer.setAccessible(true);
		WebView page = (WebView) ((ViewGroup) renderer.get(controller.get())).getChildAt(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		return controller;
	}

	@Test
	public void showStartsTheActivityWhichReportsClickAndCloseOnce() throws Exception {
		ads.answer(200, "text/html", "<html>full screen ad</html>", null);
		List<String> clicks = new ArrayList<>();
		// The click happens in the started activity but is reported to the listener set on this
		// interstitial.
		interstitial.setOnClickListener(v -> clicks.add("click"));

		ActivityController<BelvovikInterstitialActivity> controller = loadAndShow();
		Intent intent = controller.getIntent();
		assertEquals("<html>full screen ad</html>\n", intent.getStringExtra(BelvovikInterstitial.INTERSTTITIAL_HTML));
		// The URL extra is the full URL of the request that loaded the ad.
		assertEquals(ads.server.takeRequest().getUrl().toString(), intent.getStringExtra(BelvovikInterstitial.INTERSTTITIAL_URL));
		// The instance id extra carries the interstitial's mCurrentHashCode.
		assertEquals(interstitial.mCurrentHashCode, intent.getIntExtra(BelvovikInterstitial.INTERSTTITIAL_INSTANCE_ID, 0));
		assertFalse(intent.getBooleanExtra(BelvovikInterstitial.INTERSTTITIAL_VIDEO, true));
		assertEquals(BelvovikInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof MRAIDInterstitial);

		// Two clicks and two finishes, yet one click and one "closed" are expected: repeats are
		// reported once.
		content.getChildAt(0).performClick();
		content.getChildAt(0).performClick();
		AdServer.await(() -> !clicks.isEmpty());
		controller.get().finish();
		controller.get().finish();
		// Three events: loaded, then opened when shown, then closed when finished.
		AdServer.await(() -> ads.events.size() == 3);
		assertEquals("[click]", clicks.toString());
		assertEquals("[loaded, opened, closed]", ads.events.toString());
	}

	@Test
	public void restoredStateShowsTheAdOnlyWhenAsked() throws Exception {
		ads.answer(200, "text/html", "<html>full screen ad</html>", null);
		interstitial.loadAd();
		ads.awaitEvent();
		BelvovikInterstitial restored = new BelvovikInterstitial("77", app);
		restored.setAdListener(ads);
		// A new interstitial takes the state saved by the loaded one; restoring starts nothing and
		// does not report "loaded" again.
		restored.onRestoreInstanceState(interstitial.onSaveInstanceState());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("[loaded]", ads.events.toString());

		restored.showAd();
		assertEquals("<html>full screen ad</html>\n", shadowOf(app).getNextStartedActivity().getStringExtra(BelvovikInterstitial.INTERSTTITIAL_HTML));
	}

	@Test
	public void loadOnAHiddenInterstitialIsNotReady() {
		// Hidden with GONE before loadAd, the interstitial sends no request and is not ready.
		interstitial.setVisibility(View.GONE);
		interstitial.loadAd();
		assertFalse(interstitial.isReady());
		assertEquals(0, ads.server.getRequestCount());
	}

	@Test
	public void videoAnswerWritesThePlayerFiles() throws Exception {
		String vast = "<VAST version=\"2.0\"><MediaFile>http://cdn.example/v.mp4</MediaFile></VAST>";
		ads.answer(200, "application/xml", vast, null);
		BelvovikInterstitialActivity activity = loadAndShow().get();

		File files = activity.getFilesDir();
		// The activity writes the answer with a newline appended to vast.xml, the joined player
		// script parts to script.js, and a video to test.mp4.
		assertEquals(vast + "\n", new String(Files.readAllBytes(new File(files, "vast.xml").toPath())));
		assertEquals(String.join("", HTMLTemplate.javascript_parts), new String(Files.readAllBytes(new File(files, "script.js").toPath())));
		byte[] video = Files.readAllBytes(new File(files, "test.mp4").toPath());
		// An MP4 file begins with a four-byte box size followed by the box type ftyp, so bytes 4
		// to 7 show the file is a video.
		assertEquals("ftyp", new String(video, 4, 4));
	}
}
