package com.belvovik.mobileads;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class GpsHelper {
	/**
	 * Attempts to retrieve the Google Advertising ID.
	 * 
	 * @return String - the advertising id if available
	 */
	static String getAdvertisingId(Context context) {
		String gaid = null;
		try {
			gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
			BelvovikLog.logE(null, "The UDID param was not taken from Google Play Services. For reason see : " + e.getLocalizedMessage());
		}

		return gaid;
	}

	/**
	 * Attempts to retrieve the limit ad tracking Google Advertising ID.
	 * 
	 * @return int - 1 for limit ad tracking enabled, 0 for disabled
	 */
	static int getDnt(Context context) {
		boolean limitAdTrackingEnabled = false;
		Exception error = null;
		try {
			limitAdTrackingEnabled = AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
		} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
			error = e;
		}
		if (error != null)
			BelvovikLog.logE(null, "The DNT param was not taken from Google Play Services. For reason see : " + error.getLocalizedMessage());

		return limitAdTrackingEnabled ? 1 : 0;
	}
}
