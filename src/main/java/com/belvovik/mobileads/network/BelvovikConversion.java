package com.belvovik.mobileads.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belvovik.mobileads.TrackingApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Reports conversion events for a campaign from an activity.
 */
public final class BelvovikConversion {

    /**
     * Held weakly so this object does not keep the activity alive after it is destroyed.
     */
    private WeakReference<Activity> activityRef;

    public BelvovikConversion(Activity activity){
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Reports a conversion event in the background.
     *
     * @param campaignId        the campaign id
     * @param conversionType    the conversion type
     * @param params            additional parameters
     */
    public final void reportConversion(int campaignId, String conversionType, HashMap<String, String> params){
        if(campaignId <= 0){
            throw new IllegalArgumentException("Invalid campaign ID.");
        }

        if(conversionType== null || conversionType.isEmpty()){
            throw new IllegalArgumentException("Invalid conversion type : empty.");
        }

        // If the activity has been collected, get() returns null and the tracker constructor
        // throws NullPointerException on the caller's thread, so nothing is sent.
        ConversionTracker conversionTracker = new ConversionTracker(activityRef.get());
        // The caller's map is stored as is, so changes made to it before the background run are
        // sent.
        conversionTracker.params = params;
        // An AsyncTask runs only once, so each report needs a new tracker; the arguments arrive as
        // params[0] and params[1].
        conversionTracker.execute(String.valueOf(campaignId), conversionType);
    }

    /**
     * Static, so the task keeps no hidden reference to the outer object.
     */
    static final class ConversionTracker extends AsyncTask<String, Void, Void> {
        HashMap<String, String> params;
        private Activity activity;

        /**
         * Instantiates a new conversion tracker.
         *
         * @param activity the activity
         */
        public ConversionTracker(Activity activity) {
            if (null == activity) {
                throw new NullPointerException("Context can't be null");
            }
            this.activity = activity;
        }

        /**
         * Sends the conversion to the tracking API.
         *
         * @param params the campaign id and the conversion type
         * @return always null
         */
        private Void trackConversion(String... params) {
            if (activity != null) {
                try {
                    TrackingApi.initialize(activity);

                    if (TrackingApi.track(params[0], params[1], this.params).isSuccessful()) {
                        Log.d("[Belvovik_SDK]", "Conversion tracked");
                    } else {
                        Log.e("[Belvovik_SDK]", "Conversion tracking failed: bad response");
                    }
                } catch (Exception e) {
                    Log.e("[Belvovik_SDK]", "Install tracker: Conversion tracking failed, error: " + e);
                }
            }
            return null;
        }

        @Override
        protected final Void doInBackground(String... params) {

            return trackConversion(params);
        }

    }

}
