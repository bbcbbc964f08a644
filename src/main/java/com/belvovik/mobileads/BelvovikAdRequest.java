/*
 * Loads an ad over HTTP and reports the outcome to a BelvovikRequestStatusListener. The
 * constructor checks connectivity first and then starts a RequestAd task with the base URL plus
 * the query string. The background step follows permanent redirects, reads the body, and packs the
 * final URL, the HTML, an error code, the refresh-rate header and a video flag into an Object
 * array. onPostExecute turns that array into a ready callback or a failure callback with a numeric
 * code.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class BelvovikAdRequest {

  private final BelvovikRequestStatusListener mStatusListener;

  /**
   * The request starts as soon as the object is built; with no connection, failure code 1 is
   * delivered synchronously from inside the constructor and no task runs.
   */
  BelvovikAdRequest(Context context, String url, String query, BelvovikRequestStatusListener listener) {
    mStatusListener = listener;
    if (!networkAvailable(context)) {
      mStatusListener.onRequestFailedListener(1);
      BelvovikLog.logD("BelvovikInfo", "No network access! Not loading atm!");
    } else {
      BelvovikLog.logD(null, "Generated URL : " + url + query);
      new RequestAd().execute(url + query);
    }
  }

  /**
   * A null active network counts as unavailable.
   */
  private static boolean networkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
  }

  /**
   * Each line gets "\n" appended, so a body "a\r\nb" becomes "a\nb\n"; any read error returns "",
   * which the caller treats as no ad.
   */
  private static String readStream(InputStream is) {
    try {
      BufferedReader reader;
      reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      StringBuilder sb = new StringBuilder();
      String line;

      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }

      return sb.toString();
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * The http.keepAlive property is process-wide and is cleared only on releases older than FROYO;
   * newer releases leave it untouched.
   */
  private static void disableConnectionReuseIfNecessary() {
    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
      System.setProperty("http.keepAlive", "false");
    }
  }

  private class RequestAd extends AsyncTask<String, Void, Object[]> {

    /**
     * Retrieve the final url, html, error code, refresh rate and video flag
     * from the ad-network and pass them to onPostExecute.
     */

    @Override
    protected Object[] doInBackground(String... params) {

      BelvovikLog.logD(null, "RequestAd task started successfully: do in background called");

      // URL, html, error code, refresh rate, isVideo
      Object[] result = new Object[]{null, null, null, null, false};
      HttpURLConnection connection = null;
      try {
        disableConnectionReuseIfNecessary();
        BelvovikLog.logD(null, "RequestAd task - connection disabled");
        URL client = new URL(params[0]);
        connection = (HttpURLConnection) client.openConnection();
        BelvovikLog.logD(null, "RequestAd task - connection opened");

        // Follow permanent redirects, passing the cookie along
        while (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
          // Each hop copies the Set-Cookie header into the next request's Cookie header; only
          // status 301 is followed here.
          String location = connection.getHeaderField("Location");
          String cookie = connection.getHeaderField("Set-Cookie");
          connection.disconnect();
          connection = (HttpURLConnection) new URL(location).openConnection();
          connection.setRequestProperty("Cookie", cookie);
        }

        // Only status 200 is read as an ad; any other status goes to the error branch below.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // Read the redirect url and html
          InputStream inputStream = new BufferedInputStream(connection.getInputStream());
          String html = readStream(inputStream);

          // An empty body is reported as error code 2, the same code used for HTTP 204.
          if (html.isEmpty()) {
            BelvovikLog.logE(null, "HTML is empty. Set to NO_AD error.");
            result[2] = 2;
          } else {
            // getURL reflects the last redirect target, so the reported URL can differ from the
            // requested one.
            result[0] = connection.getURL().toString();
            result[1] = html;
            // Populate error code null when there is a response
            result[2] = null;
            // Read the refresh rate
            result[3] = connection.getHeaderField("HTTP-X-ADS-REFRESH-RATE");

            BelvovikLog.logD(null, "RequestAd task - url:  " + result[0].toString());
            BelvovikLog.logD(null, "RequestAd task - html: " + html);
            BelvovikLog.logD(null, "RequestAd task - refresh rate: " + result[3]);
            BelvovikLog.logD(null, "Map of Fields ::: "+connection.getHeaderFields());
          }

          // An XML response is treated as a video ad
          String contentType = connection.getContentType();
          BelvovikLog.logD(null, "Content type of ad : " + contentType);
          // The video flag is set even when the body was empty, but onPostExecute then reports the
          // error code instead.
          if(contentType != null && contentType.contains("application/xml")){
            BelvovikLog.logD(null, "It is a video case, will open with player.");
            result[4] = true;
          }
        } else {
          BelvovikLog.logD(null, "RequestAd task - response code: " + connection.getResponseCode());
          // A 204 maps to code 2; every other non-200 status maps to code 3.
          if (connection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            BelvovikLog.logE(null, "Response is HTTP_NO_CONTENT. Set to NO_AD error.");
            result[2] = 2;
          } else {
            BelvovikLog.logE(null, "Request failed. Set to REQUEST_FAILED error.");
            result[2] = 3;
          }
        }
      } catch (IOException e) {
        BelvovikLog.logE(null, "Request failed. Set to REQUEST_FAILED error. Exception: " + e.getLocalizedMessage());
        // Code 4 is used for I/O failures, keeping them apart from bad HTTP statuses, which use
        // code 3.
        result[2] = 4;
      } finally {
        // Disconnects the last connection opened, including one replaced while following
        // redirects.
        if (connection != null) connection.disconnect();
      }
      return result;
    }

    /**
     * Parse the result from doInBackground. Notify when the ad is ready or
     * there is an error.
     */
    @Override
    protected void onPostExecute(Object[] result) {
      // Success needs both the URL and the HTML; otherwise the stored error code is passed to the
      // failure callback.
      if (result[0] != null && result[1] != null) {
        mStatusListener.onRequestReadyListener(
            (String) result[0],
            (String) result[1],
            (String) result[3],
            (Boolean) result[4]);
      } else if (result[2] != null) {
        mStatusListener.onRequestFailedListener(
            (Integer) result[2]
        );
      }
    }
  }

}
