/*
 * Stand-in (stubs/) for the MRAID renderer's browser opener: it opens the URL outside the app
 * and tells the ad's owner, through the local broadcast manager, that the user left the
 * application.
 */
package org.torroza.sourcekit.mraid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

public class MRAIDNativeFeatureController {
	private final Context context;

	public MRAIDNativeFeatureController(Context context, MRAIDNativeFeatureHelper nativeFeatures) {
		this.context = context;
	}

	public void openBrowser(String url, int instanceId) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("org.torroza.sourcekit.mraid.MRAIDBrowser.leftapp" + instanceId));
	}
}
