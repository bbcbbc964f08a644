/*
 * Stand-in (stubs/): Google Play services' checked exception for a device without Play
 * services, under its shrunk name.
 */
package com.google.android.gms.common;

public class c extends Exception {
	public c(String message) {
		super(message);
	}
}
