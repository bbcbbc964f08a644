/*
 * Writes error messages to the Android log under one fixed SDK tag, with a non-empty caller tag
 * and " : " put in front; logD produces no output.
 */
package com.belvovik.mobileads;

import android.util.Log;

class BelvovikLog {
	private final static String SDK_TAG = "[Belvovik SDK]";

	static void logE(String tag, String message) {
		Log.e(SDK_TAG, tab(tag) + message);
	}

	static void logD(String tag, String message) {}
	
	private static String tab(String tag) {
		StringBuilder sb = new StringBuilder("");
		if (tag != null && !tag.isEmpty()) {
			sb.append(tag);
			sb.append(" : ");
		}
		return sb.toString();
	}
}
