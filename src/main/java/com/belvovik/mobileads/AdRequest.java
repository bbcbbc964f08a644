/*
 * Assembles the query string for an ad impression or conversion request from caller-set values and
 * device, network and advertising-identifier data. Callers set values through the chained setters,
 * register a RequestUrlListener, then call prepareImpressionURL or prepareConversionURL. Each
 * starts an AsyncTask that copies mURLParams, fills in the pack of keys it needs through
 * getURLParameter, and adds the default platform pair if none was set. onPostExecute then encodes
 * the map as "?k=v&..." and hands it to the listener. Nothing is returned directly; the listener
 * is the only way to receive the URL.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class AdRequest {
  public static final String ZONE_ID = "r";
  public static final String PLATFORM = "mpl";
  public static final String PLATFORM_VERSION = "mplv";
  public static final String SDK = "sdk";
  public static final String CONVERSION_ID = "id";
  public static final String DEVICE_IDENTIFIER = "did";
  public static final String DEVICE_NAME = "dn";
  public static final String DEVICE_ORIENTATION = "o";
  public static final String SCALE_FACTOR = "sc";
  public static final String BN = "bn";
  public static final String TIME_ZONE = "tz";
  public static final String MOBILE_NETWORK_CODE = "mnc";
  public static final String MOBILE_COUNTRY_CODE = "mcc";
  public static final String CARRIER_NAME = "cn";
  public static final String ISO = "iso";
  public static final String CONNECTIVITY = "ct";
  public static final String UD_ID = "udid";
  public static final String DO_NOT_TRACK = "dnt";
  public static final String PLATFORM_COCOS2DX = "cocos2dx";
  public static final String PLATFORM_UNITY = "unity";
  public static final String PLATFORM_XAMARIN = "xamarin";
  public static final String PLATFORM_CORDOVA = "cordova";
  public static final String PLATFORM_ADOBE_AIR = "air";
  public static final String PLATFORM_NATIVE = "native";
  private static final String ADV_PREFIX = "ifa:";
  private static final String SHA_PREFIX = "sha:";
  private final Context mContext;
  private final TelephonyManager mTelephony;
  private final BelvovikBannerViewSizeProvider mBelvovikBannerViewSizeProvider;
  /**
   * Keys filled on every impression request; a value already in mURLParams wins over the
   * device-derived one, because getURLParameter checks the map first.
   */
  final String[] mGeneralPackOfParams = new String[]{UD_ID, SDK, DEVICE_IDENTIFIER,
      DEVICE_NAME, DEVICE_ORIENTATION, SCALE_FACTOR, BN, CONNECTIVITY};
  /**
   * Time zone and carrier keys, added to an impression only when the do-not-track value is 0.
   */
  final String[] mSensitivePackOfParams = new String[]{TIME_ZONE, MOBILE_NETWORK_CODE, MOBILE_COUNTRY_CODE, CARRIER_NAME, ISO};
  /**
   * A conversion request carries just these two derived keys plus whatever the caller put into
   * mURLParams.
   */
  final String[] mConversionTrackingParams = new String[]{UD_ID, SDK};
  /**
   * Caller-supplied values keyed by the short parameter names above; the background tasks copy
   * this map before adding their own keys.
   */
  final Map<String, String> mURLParams = new HashMap<>();
  private RequestUrlListener mUrlReadyListener;

  AdRequest(Context context) {
    mContext = context;
    mTelephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    mBelvovikBannerViewSizeProvider = new BelvovikBannerViewSizeProvider();
  }

  AdRequest setUrlListener(RequestUrlListener listener) {
    mUrlReadyListener = listener;
    return this;
  }

  /**
   * True while no listener is registered, so callers can avoid replacing one that is already set.
   */
  boolean shouldSetListener() {
    return mUrlReadyListener == null;
  }

  /**
   * Returns at once; the URL arrives later through the listener, and nothing arrives if the built
   * map is empty.
   */
  void prepareImpressionURL() {
    new GenerateImpressionUrl()
        .execute();
  }

  void prepareConversionURL() {
    new GenerateConversionUrl()
        .execute();
  }

  public AdRequest setZoneId(String zoneId) {
    mURLParams.put(ZONE_ID, zoneId);
    return this;
  }

  public String getZoneId() {
    return mURLParams.get(ZONE_ID);
  }

  public AdRequest setPlatform(String platform) {
    mURLParams.put(PLATFORM, platform);
    return this;
  }

  public String getPlatform() {
    return mURLParams.get(PLATFORM);
  }

  public AdRequest setPlatformVersion(String version) {
    mURLParams.put(PLATFORM_VERSION, version);
    return this;
  }

  public String getPlatformVersion() {
    return mURLParams.get(PLATFORM_VERSION);
  }

  public AdRequest setConversionId(String conversionId) {
    mURLParams.put(CONVERSION_ID, conversionId);
    return this;
  }

  public String getConversionId() {
    return mURLParams.get(CONVERSION_ID);
  }

  /**
   * Entries are merged as-is, so a key such as "r" or "mpl" in the map replaces any value set
   * earlier through the setters.
   */
  public AdRequest setConversionParameters(HashMap<String, String> map) {
    if (map == null || map.isEmpty()) {
      BelvovikLog.logD(null, "No additional parameters to add from : " + map);
    } else {
      BelvovikLog.logD(null, "Adding parameters : " + map);
      mURLParams.putAll(map);
    }
    return this;
  }

  String getDoNotTrack() {
    return mURLParams.get(DO_NOT_TRACK);
  }

  /**
   * Adds the native platform and its version only when the platform key is missing; if a caller
   * set a platform without a version, no version is added here.
   */
  private HashMap<String, String> checkPlatform(HashMap<String, String> urlParams) {
    if (!urlParams.containsKey(PLATFORM)) {
      urlParams.put(PLATFORM, PLATFORM_NATIVE);
      urlParams.put(PLATFORM_VERSION, "2.1.0");
    }
    return urlParams;
  }

  /**
   * Builds "?k1=v1&k2=v2", URL-encoding only the values; e.g. {r=5, o=p} gives "?r=5&o=p" or
   * "?o=p&r=5". An empty or null map produces no URL and the listener is not called.
   */
  private void generateURLAndNotifyListener(Map<String, String> urlParams) {
    if (urlParams != null && urlParams.size() > 0) {
      StringBuilder url = new StringBuilder();
      int i = 0;
      // Parameter order follows HashMap iteration, not the order keys were added.
      for (String key : urlParams.keySet()) {
        if (i == 0) {
          url.append("?");
        } else {
          url.append("&");
        }
        url.append(key)
            .append("=")
            .append(URLEncoder.encode(urlParams.get(key)));
        ++i;
      }
      if (mUrlReadyListener != null) {
        mUrlReadyListener.onUrlGeneratedListener(url.toString());
      } else {
        BelvovikLog.logE(null, "No listener to notify that the URL is ready.");
      }
    }
  }

  /**
   * Returns the caller's value when present, otherwise derives one from the device; keys with no
   * derivation, such as "r", "id" or "dnt", give null.
   */
  String getURLParameter(String tag) {
    if (mURLParams.containsKey(tag)) return mURLParams.get(tag);
    switch (tag) {
      case SDK:
        return "2.1.0";
      case DEVICE_IDENTIFIER:
          return mBelvovikBannerViewSizeProvider.getDeviceIdentifier(mContext);
      case DEVICE_NAME:
        return Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.RELEASE;
      case DEVICE_ORIENTATION:
          return mBelvovikBannerViewSizeProvider.getDeviceOrientation(mContext);
      case BN:
        return mContext.getPackageName();
      case SCALE_FACTOR:
          return String.valueOf(mBelvovikBannerViewSizeProvider.getDensity(mContext));
      case PLATFORM_VERSION:
        return Build.VERSION.RELEASE;
      // The "Z" pattern formats the current offset as sign plus hours and minutes, e.g. a zone
      // five and a half hours ahead of UTC gives "+0530".
      case TIME_ZONE:
        TimeZone timezone = TimeZone.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        sdf.setTimeZone(timezone);
        return sdf.format(new Date());
      case MOBILE_COUNTRY_CODE:
        String operatorForMcc = getNetworkOperator();
        // The first three digits of the operator code are the country code, the rest the network
        // code; e.g. "12345" gives mcc "123" and mnc "45", and an empty code gives "na".
        return operatorForMcc.equals("") ? "na" : operatorForMcc.substring(0, 3);
      case MOBILE_NETWORK_CODE:
        String operatorForMnc = getNetworkOperator();
        return operatorForMnc.equals("") ? "na" : operatorForMnc.substring(3);
      case CARRIER_NAME:
        return mTelephony.getNetworkOperatorName();
      case ISO:
        return mTelephony.getNetworkCountryIso();
      // Returns "2" only when the network-state permission is granted and the active network is
      // Wi-Fi; a missing permission, a non-Wi-Fi network, or a null active network (caught as
      // NullPointerException) all give "3".
      case CONNECTIVITY:
        try {
          if (PackageManager.PERMISSION_GRANTED ==
              mContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
              ) {

            NetworkInfo activeNetwork = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return "2";
          }
        } catch (NullPointerException ignored) {
        }
        return "3";
      // Prefers the advertising ID, sent as "ifa:<id>"; otherwise the SHA-1 of ANDROID_ID is sent
      // as "sha:<hex>", or plain "sha:" when ANDROID_ID is null.
      case UD_ID:
        String advertisingId = GpsHelper.getAdvertisingId(mContext);
        if (advertisingId != null) {
          return ADV_PREFIX + advertisingId;
        } else {
          String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
          return SHA_PREFIX + (android_id == null ? "" : sha1(android_id));
        }
    }
    return null;
  }

  /**
   * Returns the lowercase hex SHA-1 of the input's bytes in the platform default charset, or an
   * empty string if the digest is unavailable or the input is null.
   */
  public static String sha1(String input) {
    try {
      MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
      mDigest.update(input.getBytes());
      byte[] result = mDigest.digest();
      StringBuilder sb = new StringBuilder();
      for (byte aResult : result) {
        // OR-ing with 0x100 forces three hex digits so dropping the first keeps a leading zero:
        // byte 0x0A becomes 0x10A, "10a", then "0a".
        sb.append(Integer.toHexString((aResult & 0xFF) | 0x100).substring(1));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException ignored) {
    } catch (NullPointerException ignored) {
    }
    return "";
  }

  /**
   * Returns an empty string rather than null when telephony data is unavailable, so the mcc and
   * mnc cases can compare against "".
   */
  private String getNetworkOperator() {
    String networkOperator = "";
    try {
      networkOperator = mTelephony.getNetworkOperator();
      // On CDMA phones with a ready SIM, the SIM operator code replaces the network one.
      if (mTelephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA &&
          mTelephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
        networkOperator = mTelephony.getSimOperator();
      }
    } catch (NullPointerException ex) {
      networkOperator = "";
    }

    return networkOperator;
  }


  interface RequestUrlListener {
    void onUrlGeneratedListener(String url);
  }

  /**
   * Runs getURLParameter off the main thread, then builds the URL and notifies the listener on the
   * main thread in onPostExecute.
   */
  private class GenerateConversionUrl extends AsyncTask<Object, Void, Map<String, String>> {
    protected Map<String, String> doInBackground(Object... params) {
      HashMap<String, String> urlParams = new HashMap<>();
      urlParams.putAll(AdRequest.this.mURLParams);
      for (String param : mConversionTrackingParams)
        urlParams.put(param, getURLParameter(param));
      checkPlatform(urlParams);
      return urlParams;
    }

    @Override
    protected void onPostExecute(Map<String, String> stringStringMap) {
      AdRequest.this.generateURLAndNotifyListener(stringStringMap);
    }
  }

  /**
   * Same flow as the conversion task, but with the general pack, the do-not-track value and,
   * conditionally, the sensitive pack.
   */
  private class GenerateImpressionUrl extends AsyncTask<Object, Void, Map<String, String>> {
    protected Map<String, String> doInBackground(Object... params) {
      HashMap<String, String> urlParams = new HashMap<>();
      urlParams.putAll(AdRequest.this.mURLParams);
      for (String general : mGeneralPackOfParams)
        urlParams.put(general, getURLParameter(general));

      // The do-not-track value is always sent; any value other than 0 leaves out the time zone and
      // carrier keys.
      int doNotTrack = GpsHelper.getDnt(mContext);
      urlParams.put(DO_NOT_TRACK, Integer.toString(doNotTrack));
      if (doNotTrack == 0) {
        for (String sensitive : mSensitivePackOfParams)
          urlParams.put(sensitive, getURLParameter(sensitive));
      }
      checkPlatform(urlParams);
      return urlParams;
    }

    @Override
    protected void onPostExecute(Map<String, String> stringStringMap) {
      AdRequest.this.generateURLAndNotifyListener(stringStringMap);
    }
  }
}
