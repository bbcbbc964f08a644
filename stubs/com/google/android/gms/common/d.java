/*
 * Stand-in (stubs/): Google Play services' checked exception for Play services that need
 * repair, under its shrunk name.
 */
package com.google.android.gms.common;

public class d extends Exception {
	public d(String message) {
		super(message);
	}
}
