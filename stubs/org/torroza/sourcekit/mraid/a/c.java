/*
 * Stand-in (stubs/) for the MRAID renderer's holder of the native features an ad may use,
 * under its shrunk name; the browser opener b.a takes it.
 */
package org.torroza.sourcekit.mraid.a;

import android.content.Context;

import java.util.ArrayList;

public class c {
	final Context context;
	final ArrayList<String> supportedNativeFeatures;

	public c(Context context, ArrayList<String> supportedNativeFeatures) {
		this.context = context;
		this.supportedNativeFeatures = supportedNativeFeatures;
	}
}
