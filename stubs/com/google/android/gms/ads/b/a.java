/*
 * Stand-in (stubs/): Google Play services' advertising id client, under its shrunk name. This
 * machine has no Play services, so b(Context) answers as such a device does: it throws c.
 */
package com.google.android.gms.ads.b;

import android.content.Context;

import com.google.android.gms.common.c;
import com.google.android.gms.common.d;

import java.io.IOException;

public final class a {

	/** The advertising id, a(), and the limit-ad-tracking flag, b(). */
	public static final class Id {
		private final String id;
		private final boolean limitAdTracking;

		Id(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String a() {
			return id;
		}

		public boolean b() {
			return limitAdTracking;
		}
	}

	public static Id b(Context context) throws IOException, c, d {
		throw new c("Google Play services is not available on this device.");
	}
}
