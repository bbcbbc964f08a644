/*
 * Stand-in (stubs/) for the MRAID renderer's holder of the native features an ad may use; the
 * controller that opens the browser takes it.
 */
package org.torroza.sourcekit.mraid;

import android.content.Context;

import java.util.ArrayList;

public class MRAIDNativeFeatureHelper {
	final Context context;
	final ArrayList<String> supportedNativeFeatures;

	public MRAIDNativeFeatureHelper(Context context, ArrayList<String> supportedNativeFeatures) {
		this.context = context;
		this.supportedNativeFeatures = supportedNativeFeatures;
	}
}
