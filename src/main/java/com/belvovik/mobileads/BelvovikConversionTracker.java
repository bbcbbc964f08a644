/*
 * Sends a conversion report. reportConversion builds or reuses an AdRequest carrying the
 * conversion ID and parameters, checks the ID and asks the request to prepare its URL. The URL
 * listener set in the constructor appends the generated string to CONVERSION_TRACK_URL and runs
 * ReportConversion, an AsyncTask that opens the connection in the background and only logs the
 * response or error.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class BelvovikConversionTracker {

    static String CONVERSION_TRACK_URL = "http://tracker.example/ad/register.php";

    AdRequest mLastRequest;
    Context mContext;
    AdRequest.RequestUrlListener mUrlListener;

    public BelvovikConversionTracker(Context context){

        // Called with the generated URL part, but only for requests that were given this listener.
        mUrlListener = new AdRequest.RequestUrlListener() {
            @Override
            public void onUrlGeneratedListener(String urlGenerated) {
                BelvovikLog.logD(null, "URL generated, will make request");
			new ReportConversion().execute(CONVERSION_TRACK_URL + urlGenerated);
            }
        };

        mContext = context;
    }

    public void reportConversion(String conversionId, HashMap<String, String> conversionParams){

        // Once a request with a conversion ID is cached, it is sent again and any later ID or
        // parameters are ignored.
        if (mLastRequest == null || mLastRequest.getConversionId() == null) {
            mLastRequest = new AdRequest(mContext).setConversionId(conversionId).setConversionParameters(conversionParams);
        }

        reportConversion(mLastRequest);
    }

    void reportConversion(AdRequest request){

        if(request == null){
            BelvovikLog.logE(null, "Trying to make a conversion with null AdRequest.");
            return;
        }

        // A null or empty ID throws, whereas a null request is only logged.
        if (request.getConversionId() == null) {
            throw new IllegalArgumentException("Invalid Conversion ID : null.");
        }

        if (request.getConversionId().isEmpty()) {
            throw new IllegalArgumentException("Invalid Conversion ID : empty.");
        }

        // The listener is attached only when the request reports that it should be.
        if(request.shouldSetListener()) {
            request.setUrlListener(mUrlListener);
        }

        request.prepareConversionURL();
    }

    private static void disableConnectionReuseIfNecessary() {
        // Build.VERSION.SDK is a string and is parsed here; below Froyo, keep-alive is turned off
        // for the whole process through the http.keepAlive property.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    class ReportConversion extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params){
            HttpURLConnection connection = null;
            try {
                disableConnectionReuseIfNecessary();
                BelvovikLog.logD(null, "Result: "+params[0]);
                URL trackUrl = new URL(params[0]);

                connection = (HttpURLConnection) trackUrl.openConnection();

                // Reading the response message sends the request; only HTTP 200 counts as tracked.
                BelvovikLog.logD(null, "Install tracker: " + connection.getResponseMessage());
                if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                    BelvovikLog.logD(null, "Conversion tracked");
                }else {
                    BelvovikLog.logE(null, "Conversion tracking failed: bad response");
                }
            } catch (IOException e) {
                BelvovikLog.logE(null, "Install tracker: Conversion tracking failed, error: "+ e.toString());
            } finally {
                // Runs on success and on failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }
}
