/*
 * Shows a server-supplied HTML banner inside an MRAIDView and reloads it on a timer. The first
 * loadAd call only records that the app wants a load; the next resume clears the initial-call flag
 * and runs the real load. After that, isLoadAllowed gates every reload on visibility, the enable
 * flag, the timer and the loading flag. A successful request renders the ad and starts the
 * AutoRefreshTimer with the server rate. A failed one runs the timer at the default rate, and the
 * timer's callback calls loadAd again. Pause, resume, visibility changes and toggling refresh
 * pause or resume that timer, and SavedState carries the ad data and timer values across
 * recreation.
 */
package com.belvovik.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.torroza.sourcekit.mraid.MRAIDNativeFeatureController;
import org.torroza.sourcekit.mraid.MRAIDNativeFeatureHelper;
import org.torroza.sourcekit.mraid.MRAIDNativeFeatureListener;
import org.torroza.sourcekit.mraid.MRAIDView;
import org.torroza.sourcekit.mraid.MRAIDViewListener;

public class BelvovikBannerView extends BelvovikView {

    /**
     * Floor in seconds for a server rate: onRequestReadyActions replaces any lower parsed value
     * with the default.
     */
    public static final int MINIMUM_REFRESH_RATE = 30;
    public static final int DEFAULT_REFRESH_RATE = 60;
    /**
     * Sentinel compared with the publisher's rate: when the publisher sets it, refresh starts only
     * if the server returns a positive rate.
     */
    public static final int AUTO_REFRESH_RATE_FROM_SERVER = -1;

    //If the server do not return proper values.
    static int MINIMUM_REFRESH_RATE_TO_USE = MINIMUM_REFRESH_RATE;
    /**
     * These are static, so they are shared by every banner instance and reset to the constants by
     * each init call. The default one is the rate used when the server rate is missing,
     * unparseable or too low, and after a failed request.
     */
    static int DEFAULT_REFRESH_RATE_TO_USE = DEFAULT_REFRESH_RATE;

    /**
     * Supplies the layout height for each MRAIDView that openAd adds.
     */
    BelvovikBannerViewSizeProvider mBelvovikBannerViewSizeProvider = new BelvovikBannerViewSizeProvider();

    /**
     * Feature names handed to the MRAIDNativeFeatureHelper when a browser open is handled; filled
     * once in the static block.
     */
    private static final ArrayList<String> mSupportedNativeFeaturesList;

    static {
        mSupportedNativeFeaturesList = new ArrayList<String>();
        mSupportedNativeFeaturesList.add("inlineVideo");
    }

    /**
     * Current creative, replaced by each openAd call that has HTML to render.
     */
    MRAIDView mraidView;
    AutoRefreshTimer mAutoRefreshTimer;
    AutoRefreshTimer.TimerListener mTimeOutListener;
    /**
     * Stored by the overridden setOnClickListener and attached to each new MRAIDView rather than
     * to the banner itself.
     */
    View.OnClickListener mClickListener;

    // =============================================================================================
    // Initialization Code
    // =============================================================================================

    public BelvovikBannerView(Context context) {
        super(context);
		BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        // Takes the zone from the first XML attribute named zone_id, matched by name only; without
        // such an attribute the zone stays as the superclass set it.
        if(attrs != null){
            for(int attrPos = 0; attrPos < attrs.getAttributeCount(); attrPos++)
            {
                if(attrs.getAttributeName(attrPos).equals("zone_id")){
                    this.mZoneId = attrs.getAttributeValue(attrPos);
                    break;
                }
            }
        }

        init();
    }

    public BelvovikBannerView(String zone, Context context){
        super(zone, context);

        BelvovikLog.logD("[BANNER]", "[CONSTRUCTOR] ----------------------------------------------");

        this.mZoneId = zone;

        init();
    }

    private void init() {
		BelvovikLog.logD("[BANNER]", "[INIT] -----------------------------------------------------");

        // While this is true, loadAd only records the intent to load; the first resume clears it.
        mInitialCall = true;
        MINIMUM_REFRESH_RATE_TO_USE = MINIMUM_REFRESH_RATE;
        DEFAULT_REFRESH_RATE_TO_USE = DEFAULT_REFRESH_RATE;

        mAutoRefreshTimer = new AutoRefreshTimer();

        // Each timer expiry goes through loadAd, so a reload still has to pass isLoadAllowed.
        mTimeOutListener = new AutoRefreshTimer.TimerListener() {
            @Override
            public void onTimerFinished() {
                BelvovikLog.logD("[BANNER]", "Timer finished. Will reload...");
                BelvovikBannerView.this.loadAd();
            }
        };
        mAutoRefreshTimer.setListener(mTimeOutListener);
        // Gives the timer the starting visibility, since setVisibility only reports later changes.
        mAutoRefreshTimer.setViewVisibilityState(getVisibility() == View.VISIBLE);
    }

    // =============================================================================================
    // Lifecycle listener interface Code
    // =============================================================================================

    @Override
    public void pause() {
        BelvovikLog.logD("[BANNER]", "[PAUSE] ----------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is pausing...");
		/*
		 * Auto-Refresh: when the app pauses and the banner auto-refresh was on 
		 * we will stop when the container's onPause lifecycle is called 
		 * and save the time info in mAutoRefreshTimer
		 */
        mAutoRefreshTimer.pause();
        // Clearing the flag lets isLoadAllowed and openAd proceed afterwards even if a request was
        // in flight when the pause came.
        isLoading = false;
    }

    @Override
    public void resume() {
        BelvovikLog.logD("[BANNER]", "[RESUME] ---------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is resuming...");
		
		/*
		 * Auto-Refresh: when in onPause banner auto-refresh was on, 
		 * when onResume is called the timer should continue from where it left off.
		 *
		 * If auto-refresh was on in onPause and the remaining time to the timeout we left off at is 0 
		 * (in the case the pause happened just in time when auto-refresh was about to happen )  
		 * we will issue a refresh immediately as the next one would still be trigger.
		 */
        mAutoRefreshTimer.resume();

        // Cleared here too, matching pause, so no stale loading flag survives the pause and resume
        // cycle.
        isLoading = false;

        // Both actions end with this banner's mCurrentHashCode, so each banner only reacts to
        // browser events it opened itself. The receiver is dropped first, so resumes do not add
        // it again.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        IntentFilter filters = new IntentFilter();
        filters.addAction("org.torroza.sourcekit.mraid.MRAIDBrowser.closed" + mCurrentHashCode);
        filters.addAction("org.torroza.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMessageReceiver, filters);

        // This branch runs only on the first resume after construction. A loadAd that arrived
        // earlier set mLoadHasBeenStarted, and now that mInitialCall is false the same call
        // reaches isLoadAllowed and the real load.
        if (mInitialCall) {
            mInitialCall = false;
            if(mLoadHasBeenStarted){
                loadAd();
            }
        }
    }

    @Override
    public void destroy() {
        BelvovikLog.logD("[BANNER]", "[DESTROY] --------------------------------------------------");
        BelvovikLog.logD("[BANNER]", "The banner is being destroyed...");

		/*
		 * In case the application was just killed we will clear all the timer related info
		 */
        mAutoRefreshTimer.stop();

        isLoading = false;

        // Stops browser close and left-app events from reaching this banner after destroy.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
    }

    // =============================================================================================
    // Auto-Refresh
    // =============================================================================================
    public void setAutoRefreshEnabled(boolean autoRefresh) {

        BelvovikLog.logD("[BANNER]", "[SET RATE ENABLED] -----------------------------------------");

        // Computed before the timer is updated, so it shows whether this call actually changes the
        // setting.
        boolean stateChanged = mAutoRefreshTimer.getAutoRefreshEnabled() != autoRefresh;

        mAutoRefreshTimer.setAutoRefreshEnabled(autoRefresh);
        BelvovikLog.logD("[BANNER]", "Set auto refresh enabled: " + autoRefresh);

        // Timer actions happen only after the app has asked to load and while the banner is
        // visible; otherwise the flag is just stored.
        if (!mLoadHasBeenStarted) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume or start actions because there is no intention to load the banner from the application yet.");
        } else if (getVisibility() != View.VISIBLE) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume actions because the banner is not visible.");
        } else {

            // Read after the new flag is stored; it decides between continuing a countdown and
            // loading at once.
            boolean hasTimeLeft = mAutoRefreshTimer.hasTimeLeftToResume();

            BelvovikLog.logD("[BANNER]", "Will take 'on enable/disable' actions...");
            BelvovikLog.logD("[BANNER]", "- for PAUSE: " + (!autoRefresh && hasTimeLeft && stateChanged) + " : (disabled) " + !autoRefresh + " - (has time left) " + hasTimeLeft + " - (changed state) " + stateChanged);
            BelvovikLog.logD("[BANNER]", "- for RESUME: " + (autoRefresh && stateChanged) + " : (enabled) " + autoRefresh + " - (changed state) " + stateChanged);

            // Enabling with time left resumes the countdown, and enabling with none left loads
            // immediately through loadAd. Any disabling change pauses, and repeating the current
            // setting does nothing. For example, turning refresh back on while 20 seconds remain
            // resumes from those 20 seconds.
            if (autoRefresh && stateChanged && hasTimeLeft) {
                BelvovikLog.logD("[BANNER]", "...will resume.");
                mAutoRefreshTimer.resume();
            } else if (autoRefresh && stateChanged) {
                BelvovikLog.logD("[BANNER]", "...will start.");
                loadAd();
            } else if (stateChanged) {
                BelvovikLog.logD("[BANNER]", "...will pause.");
                mAutoRefreshTimer.pause();
            } else {
                BelvovikLog.logD("[BANNER]", "...no actions.");
            }
        }
    }

    public boolean isAutoRefreshEnabled(){
        return mAutoRefreshTimer.getAutoRefreshEnabled();
    }

    /**
     * The value may be AUTO_REFRESH_RATE_FROM_SERVER, which onRequestReadyActions checks through
     * getAutoRefreshRateSetFromPub.
     */
    public void setAutoRefreshRate(int refreshRateInSeconds) {

        BelvovikLog.logD("[BANNER]", "[SET RATE] -------------------------------------------------");

        mAutoRefreshTimer.setAutoRefreshRate(refreshRateInSeconds);
    }

    public int getAutoRefreshRate() {
        // The timer keeps its rate in seconds, so it is returned as it is.
        return mAutoRefreshTimer.getAutoRefreshRate();
    }

    @Override
    void onLoadActions(){
        super.onLoadActions();
        BelvovikLog.logD("[BANNER]", "[ON LOAD ACTIONS] ------------------------------------------");

        // Resets the timer as each load begins, after the superclass actions have run.
        mAutoRefreshTimer.reset();
    }

    @Override
    void onRequestReadyActions(){
        BelvovikLog.logD("[BANNER]", "[ON REQ READY ACTIONS] -------------------------------------");

        // The server text decides both rate and enablement. "45" gives 45 with refresh enabled,
        // and "20" is enabled but falls below the 30-second floor, so it becomes 60. "0" or "-5"
        // disable server refresh and become 60, and a non-number keeps 60 with refresh disabled.
        int serverRefreshRate = DEFAULT_REFRESH_RATE_TO_USE;
        boolean autoRefreshEnabledOnServer = false;

        try {
            serverRefreshRate = Integer.parseInt(mRefreshRateData);
            autoRefreshEnabledOnServer = serverRefreshRate > 0;
        } catch (NumberFormatException e) {
            BelvovikLog.logE("[BANNER]", "Cannot parse refresh rate from server : " + mRefreshRateData + ". Reason : " + e.getLocalizedMessage());
        }
        serverRefreshRate = serverRefreshRate < MINIMUM_REFRESH_RATE ? DEFAULT_REFRESH_RATE_TO_USE : serverRefreshRate;

        // The ad is rendered before the refresh decision, so it shows even when auto-refresh does
        // not start.
        openAd();
        // The timer stays stopped only when the publisher deferred to the server and the server
        // sent no positive rate; otherwise start receives the clamped server rate.
        if (mAutoRefreshTimer.getAutoRefreshRateSetFromPub() == AUTO_REFRESH_RATE_FROM_SERVER && !autoRefreshEnabledOnServer) {
            BelvovikLog.logE("[BANNER]", "Auto refreshing will not start. AUTO REFRESH RATE FROM SERVER has been selected and the server has returned that the auto refreshing is disabled.");
            return;
        }

        mAutoRefreshTimer.start(serverRefreshRate);
    }

    @Override
    void onRequestFailedActions(){
        BelvovikLog.logD("[BANNER]", "[ON REQ FAILED ACTIONS] ------------------------------------");

		/*
		 * Auto-Refresh : if last request fails we will continue to request at the default rate.
		 * The new rate is selected only after a successful ad request.
		 */
        mAutoRefreshTimer.forceStartFor(DEFAULT_REFRESH_RATE_TO_USE);
    }

    // =============================================================================================
    // Visibility
    // =============================================================================================

    @Override
    public void setVisibility(int visibility) {

        // Read before super.setVisibility, after which the old and new values would already be
        // equal.
        boolean stateChanged = getVisibility() != visibility;

        super.setVisibility(visibility);

        BelvovikLog.logD("[BANNER]", "[SET VISIBILITY] -------------------------------------------");
        String visibilityName;

        switch (visibility) {
            case View.VISIBLE:
                visibilityName = "VISIBLE";
                break;
            case View.GONE:
                visibilityName = "GONE";
                break;
            case View.INVISIBLE:
                visibilityName = "INVISIBLE";
                break;
            default:
                visibilityName = "UNKNOWN";
        }
        BelvovikLog.logD("[BANNER]", "Setting visibility to: " + visibilityName);

        // The timer is told of every visibility value, even before any load or while refresh is
        // disabled.
        mAutoRefreshTimer.setViewVisibilityState(visibility == View.VISIBLE);

        if(!mLoadHasBeenStarted){
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume or start actions because there is no intention to load the banner from the application yet.");
        } else if (!mAutoRefreshTimer.getAutoRefreshEnabled()) {
            BelvovikLog.logD("[BANNER]", "Will not go to pause/resume actions because the auto refresh option is disabled.");
        } else {

            // Decides, for a change to visible, between continuing the countdown and loading at
            // once.
            boolean hasTimeLeft = mAutoRefreshTimer.hasTimeLeftToResume();

            BelvovikLog.logD("[BANNER]", "Will take 'on visibility changed' actions...");
            BelvovikLog.logD("[BANNER]", "- for PAUSE: " + (visibility != View.VISIBLE && hasTimeLeft && stateChanged) + " : (not visible) " + (visibility != View.VISIBLE) + " - (has time left) " + hasTimeLeft + " - (changed visibility) " + stateChanged);
            BelvovikLog.logD("[BANNER]", "- for RESUME: " + (visibility == View.VISIBLE && stateChanged) + " : (visible) " + (visibility == View.VISIBLE) + " - (changed visibility) " + stateChanged);

            // Becoming visible with time left resumes, becoming visible with none left loads, and
            // any change away from visible pauses. Setting the same value again does nothing.
            if (visibility == View.VISIBLE && stateChanged && hasTimeLeft) {
                BelvovikLog.logD("[BANNER]", "...will resume.");
                mAutoRefreshTimer.resume();
            } else if (visibility == View.VISIBLE && stateChanged) {
                BelvovikLog.logD("[BANNER]", "...will start.");
                loadAd();
            } else if (stateChanged) {
                BelvovikLog.logD("[BANNER]", "...will pause.");
                mAutoRefreshTimer.pause();
            } else {
                BelvovikLog.logD("[BANNER]", "...no actions.");
            }
        }
    }


    @Override
    boolean isLoadAllowed() {
        // A failed last load bypasses the timer; otherwise a load is refused while time is left or
        // the timer is still running.
        boolean canLoadFromTimer = mLastLoadFailed || (mAutoRefreshTimer.getTimeLeft() <= 0 && !mAutoRefreshTimer.isTimerRunning());
        // Auto-refresh must also be enabled, so with refresh disabled no call gets past this check
        // once the first resume has passed.
        return !isLoading && getVisibility() == View.VISIBLE && isAutoRefreshEnabled() && canLoadFromTimer;
    }

    @Override
    public void loadAd() {

        BelvovikLog.logD("[BANNER]", "[LOAD AD] --------------------------------------------------");

        // setAutoRefreshEnabled and setVisibility also check mLoadHasBeenStarted, so they take no
        // timer actions until this sets it.
        if(mInitialCall){

            mLoadHasBeenStarted = true;
            BelvovikLog.logD("[BANNER]", "It is first load, resume will handle it to make sure the state is kept.");

        } else if (isLoadAllowed()) {

            BelvovikLog.logD("[BANNER]", "Will really load...");
            super.loadAd();
        }
    }

    @Override
    void loadAd(AdRequest adRequest) {

        super.loadAd(adRequest);

        BelvovikLog.logD("[BANNER]", "[LOAD WITH REQ] --------------------------------------------");

        // Runs after the superclass has started the request, telling the timer whether the app has
        // asked to load.
        mAutoRefreshTimer.recordIntentionToLoad(mLoadHasBeenStarted);
    }

    @Override
    void openAd(){

        BelvovikLog.logD("[BANNER]", "[OPEN AD] --------------------------------------------------");


        // Nothing is replaced while a request is in flight, so the shown creative stays until the
        // loading flag clears.
        if(!isLoading){

            // The previous creative is dropped even when the new HTML turns out empty, which
            // leaves the banner blank in that case.
            removeAllViews();

            if (mHtmlData != null && !mHtmlData.isEmpty()) {
                // Matches the single entry in mSupportedNativeFeaturesList.
                String[] supportedFeatures = {"inlineVideo"};

                mraidView = new MRAIDView(mContext,
                        mUrlData,
                        mHtmlData,
                        supportedFeatures,
                        mraidViewListener,
                        mraidNativeFeatureListener,
                        false,
                        false);

                FrameLayout.LayoutParams size = mBelvovikBannerViewSizeProvider.getBannerSize(mContext);
                addView(mraidView, size);
                // Applies the listener saved by setOnClickListener; a listener set later reaches
                // only the next creative.
                mraidView.setOnClickListener(this.mClickListener);
            } else {
                BelvovikLog.logE("[BANNER]", "Error - cannot render Banner with missing HTML data returned from server. Data: " + mHtmlData);
            }

        }

    }

    // =============================================================================================
    // Save and restore the state of the banner (e.g. for device rotation)
    // =============================================================================================

    @Override
    public Parcelable onSaveInstanceState() {
        BelvovikLog.logD("[BANNER]", "[SAVE STATE] -----------------------------------------------");
        // The superclass state is wrapped so that restore can hand it back unchanged.
        Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.urlData = mUrlData;
        myState.htmlData = mHtmlData;
        myState.refreshRateData = mRefreshRateData;
        // The countdown and both rates are saved so that restore can write them back into the
        // timer.
        myState.timeLeft = mAutoRefreshTimer.getTimeLeft();
        myState.rate = mAutoRefreshTimer.getAutoRefreshRate();
        myState.rateFromPub = mAutoRefreshTimer.getAutoRefreshRateSetFromPub();

        BelvovikLog.logD("[BANNER]", "time left: " + myState.timeLeft);
        BelvovikLog.logD("[BANNER]", "rate: " + myState.rate);
        BelvovikLog.logD("[BANNER]", "rate pub: " + myState.rateFromPub);

        return myState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        BelvovikLog.logD("[BANNER]", "[RESTORE STATE] --------------------------------------------");

        // Expects the SavedState built by onSaveInstanceState; any other Parcelable fails this
        // cast.
        final SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        mUrlData = myState.urlData;
        mHtmlData = myState.htmlData;
        mRefreshRateData = myState.refreshRateData;
        mAutoRefreshTimer.overwriteTimeLeft(myState.timeLeft);
        mAutoRefreshTimer.overwriteRate(myState.rate);
        mAutoRefreshTimer.overwriteRateFromPub(myState.rateFromPub);

        BelvovikLog.logD("[BANNER]", "time left: " + myState.timeLeft);
        BelvovikLog.logD("[BANNER]", "rate: " + myState.rate);
        BelvovikLog.logD("[BANNER]", "rate pub: " + myState.rateFromPub);

        // Re-renders the restored HTML directly, without a new request.
        openAd();
    }

    /**
     * The write order in writeToParcel must match the read order in the Parcel constructor, or
     * values shift into the wrong fields.
     */
    private static class SavedState extends BaseSavedState {

        String urlData;
        String htmlData;
        String refreshRateData;
        int timeLeft;
        int rate;
        int rateFromPub;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            urlData = in.readString();
            htmlData = in.readString();
            refreshRateData = in.readString();
            timeLeft = in.readInt();
            rate = in.readInt();
            rateFromPub = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(urlData);
            out.writeString(htmlData);
            out.writeString(refreshRateData);
            out.writeInt(timeLeft);
            out.writeInt(rate);
            out.writeInt(rateFromPub);
        }

        /**
         * Used by the framework to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Only resize returns a result, false; the load, expand and close callbacks do nothing.
     */
    private MRAIDViewListener mraidViewListener = new MRAIDViewListener() {

        @Override
        public void mraidViewLoaded(MRAIDView mraidView) {

        }

        @Override
        public void mraidViewExpand(MRAIDView mraidView) {

        }

        @Override
        public void mraidViewClose(MRAIDView mraidView) {

        }

        @Override
        public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX,
                                       int offsetY) {
            return false;
        }


    };

    /**
     * Only opening a browser is handled; telephone, calendar, video, picture and SMS requests do
     * nothing.
     */
    MRAIDNativeFeatureListener mraidNativeFeatureListener = new MRAIDNativeFeatureListener() {

        @Override
        public void mraidNativeFeatureCallTel(String url) {

        }

        @Override
        public void mraidNativeFeatureCreateCalendarEvent(String eventJSON) {

        }

        @Override
        public void mraidNativeFeaturePlayVideo(String url) {

        }

        @Override
        public void mraidNativeFeatureOpenBrowser(String url) {

            // The listener hears onAdOpened before the browser is opened.
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }

            MRAIDNativeFeatureHelper mrNfHelper = new MRAIDNativeFeatureHelper(mContext, mSupportedNativeFeaturesList);

            MRAIDNativeFeatureController mrNfController = new MRAIDNativeFeatureController(mContext, mrNfHelper);
            // mCurrentHashCode is passed so that the close and left-app broadcasts come back under
            // the action names registered in resume.
            mrNfController.openBrowser(url, mCurrentHashCode);
        }

        @Override
        public void mraidNativeFeatureStorePicture(String url) {

        }

        @Override
        public void mraidNativeFeatureSendSms(String url) {

        }
    };

    /**
     * Maps this banner's two browser actions to onAdClosed and onAdLeftApplication.
     */
    BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            BelvovikLog.logD("[BANNER]", "--- ON RECEIVE ---");

            String action = intent.getAction();
            BelvovikLog.logD("[BANNER]", "The received intent has hashcode: " + action);

            if (action.equals("org.torroza.sourcekit.mraid.MRAIDBrowser.closed" + mCurrentHashCode)) {
                if (mAdListener != null) {
                    BelvovikLog.logD("[BANNER]", "The received intent called for CLOSE");
                    mAdListener.onAdClosed();
                }
            } else if (action.equals("org.torroza.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode)) {
                if (mAdListener != null) {
                    BelvovikLog.logD("[BANNER]", "The received intent called for LEFT APP");
                    mAdListener.onAdLeftApplication();
                }
            }

            // Unregisters after any single broadcast, so later browser events reach the banner
            // only after the next resume registers it again.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        }
    };

    @Override
    public void setOnClickListener(OnClickListener listener){
        // The superclass is not called, so the banner view itself gets no click listener; openAd
        // applies this one to each MRAIDView.
        mClickListener = listener;
    }
}
