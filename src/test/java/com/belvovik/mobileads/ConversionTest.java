/*
 * Tests BelvovikConversionTracker. A report becomes one GET to the tracker path carrying the
 * conversion id, the caller's extra parameters and the device fields, and a null or empty id is
 * refused.
 */
package com.belvovik.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import java.util.HashMap;

import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
	@Test
	public void reportsTheConversionToTheTracker() throws Exception {
		AdServer tracker = new AdServer();
		// The tracker's one answer, an empty 200.
		tracker.answer(200, null, "", null);
		HashMap<String, String> params = new HashMap<>();
		params.put("value", "9.99");
		new BelvovikConversionTracker(RuntimeEnvironment.getApplication()).reportConversion("42", params);
		// The report is sent in the background, so the main looper runs until the server has
		// received it.
		AdServer.await(() -> tracker.server.getRequestCount() == 1);

		RecordedRequest request = tracker.server.takeRequest();
		HttpUrl url = request.getUrl();
		assertEquals("GET", request.getMethod());
		assertEquals("/ad/register.php", url.encodedPath());
		assertEquals("42", url.queryParameter("id"));
		// Each entry of the extra parameters map is sent as a query parameter under its own key.
		assertEquals("9.99", url.queryParameter("value"));
		assertEquals(AdServer.UDID, url.queryParameter("udid"));
		assertEquals("2.1.0", url.queryParameter("sdk"));
		assertEquals("native", url.queryParameter("mpl"));
		tracker.server.close();
	}

	@Test
	public void conversionIdIsRequired() {
		// No AdServer is made here; each id must throw IllegalArgumentException, and fail runs
		// only if none is thrown.
		String[] ids = {null, ""};
		for (String id : ids) {
			try {
				new BelvovikConversionTracker(RuntimeEnvironment.getApplication()).reportConversion(id, null);
				fail(String.valueOf(id));
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
