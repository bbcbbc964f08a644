/*
 * Base view for ads, driving one load at a time. loadAd validates the zone id and marks the view
 * as loading, and AdRequest hands the generated URL to mUrlListener, which starts a
 * BelvovikAdRequest. mRequestStatusListener stores the result or the failure, clears isLoading and
 * notifies the AdListener. After a success it calls onRequestReadyActions, which opens the ad
 * unless a subclass overrides it. Subclasses supply opening, the load gate and lifecycle handling.
 */
package com.belvovik.mobileads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public abstract class BelvovikView extends FrameLayout {
	static String BELVOVIK_BASEURL = "http://mob.adserver.example/";
	/**
	 * The hash code is set again in init; subclasses append it to broadcast action names.
	 */
	int mCurrentHashCode = hashCode();
	String mZoneId;
	String mUrlData;
	String mHtmlData;
	String mRefreshRateData;
	boolean mLoadHasBeenStarted = false;
	boolean isLoading = false;
	boolean mLastLoadFailed = false;
	boolean mInitialCall = false;
	boolean mIsVideo;

	Context mContext;
	
	AdRequest mLastAdRequest;
	AdListener mAdListener;

	public interface AdListener {
	    public void onAdLoaded();
	    public void onAdFailedToLoad(int errorCode);
	    public void onAdOpened();
	    public void onAdClosed();
	    public void onAdLeftApplication();
	}
	
	/**
	 * This listener is attached to a request only when the request's shouldSetListener returns
	 * true.
	 */
	AdRequest.RequestUrlListener mUrlListener = new AdRequest.RequestUrlListener() {
		@Override
		public void onUrlGeneratedListener(String generatedUrl) {
			BelvovikLog.logD(null, "URL generated, will make request");
			new BelvovikAdRequest(mContext, BELVOVIK_BASEURL, generatedUrl, mRequestStatusListener);
		}
	};
	
	private BelvovikRequestStatusListener mRequestStatusListener = new BelvovikRequestStatusListener() {
		@Override
		public void onRequestReadyListener(String urlData, String htmlData, String refreshRateData, boolean isVideo) {
			// Both flags are cleared before onAdLoaded, so isReady already returns true inside
			// that callback.
			mLastLoadFailed = false;
			isLoading = false;
			BelvovikLog.logD(null, "The request returned success");
			
			mUrlData = urlData;
			mHtmlData = htmlData;
			mRefreshRateData = refreshRateData;
			mIsVideo = isVideo;
			
			BelvovikLog.logD(null, "Returned url:  " + mUrlData);
			BelvovikLog.logD(null, "Returned html: " + mHtmlData);
			BelvovikLog.logD(null, "Returned refresh rate: " + mRefreshRateData);
			BelvovikLog.logD(null, "Returned is video? : " + mIsVideo);
			
			if (mAdListener != null)
				mAdListener.onAdLoaded();
			
			onRequestReadyActions();
		}
		
		@Override
		public void onRequestFailedListener(int errorCode) {
			// A failure keeps isReady false until the next successful load.
			mLastLoadFailed = true;
			isLoading = false;
			BelvovikLog.logD(null, "The request failed");
			if (mAdListener != null)
				mAdListener.onAdFailedToLoad(errorCode);
			
			onRequestFailedActions();
		}
	};

	/**
	 * Important events configured here.
	 * 0) Maintain hash code used to tag this instance's broadcast actions.
	 */
	private void init() {
		mLoadHasBeenStarted = false;
		mCurrentHashCode = this.hashCode();

		// WebView debugging is turned on only on API 21+ and only for debuggable builds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mContext != null
				&& (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Chrome dev tools support for debugging
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}
	
	/**
	 * Can be useful for checking if the ad is loaded
	 * 
	 * @return whether the ad is loaded
	 */
	public boolean isReady() {
		// For example, right after loadAd isLoading is true and this returns false; after a
		// success it returns true, and after a failure it returns false.
		return mLoadHasBeenStarted && !isLoading && !mLastLoadFailed;
	}
	
	/**
	 * @param zoneId
	 *            Zone ID used for the load requests.
	 */
	public void setZoneId(String zoneId) {
		this.mZoneId = zoneId;
	}
	
	/**
	 * @return Currently used zone id.
	 */
	public String getZoneId() {
		return mZoneId;
	}
	
	void onRequestFailedActions() {}

	void onRequestReadyActions() {
		openAd();
	}
	
	abstract void openAd();

	abstract boolean isLoadAllowed();
	
	abstract public void pause();
	
	abstract public void resume();
	
	abstract public void destroy();
	
	void onLoadActions() {
		BelvovikLog.logD(null, "...on load actions");
	}
	
	/**
	 * A load already in flight is ignored without a message. An invisible view or a null request
	 * is logged. The zone id must be non-null, non-empty and parse as a long, or
	 * IllegalArgumentException is thrown: "12345" and "-5" pass, "abc" throws.
	 */
	void loadAd(AdRequest request) {
		if (isLoading) {
			
		} else if (getVisibility() != View.VISIBLE) {
			BelvovikLog.logE(null, "Trying to load an ad on an invisible view.");
		} else if (request == null) {
			BelvovikLog.logE(null, "Trying to load with null AdRequest.");
        } else {
			if (request.getZoneId() == null) {
				throw new IllegalArgumentException("Invalid Zone ID : null.");
			} else if (request.getZoneId().isEmpty()) {
				throw new IllegalArgumentException("Invalid Zone ID : empty.");
			} else {
				try {
					Long.parseLong(request.getZoneId());
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("Invalid Zone ID : not a number.");
				}
			}
			if (request.shouldSetListener())
				request.setUrlListener(mUrlListener);
			BelvovikLog.logD(null, "Start loading ad...");
			// The flags are set before prepareImpressionURL runs.
			mLoadHasBeenStarted = true;
			isLoading = true;
			
			mLastAdRequest = request;
			mLastAdRequest.prepareImpressionURL();
			
	        onLoadActions();
        }
	}
	
	AdRequest getLastAdRequest() {
		return mLastAdRequest;
	}
	
	public void loadAd() {
		// One request is reused across loads, and its zone id is overwritten from mZoneId on every
		// call.
		if (null == mLastAdRequest)
			mLastAdRequest = new AdRequest(mContext);
		mLastAdRequest.setZoneId(this.mZoneId);
		loadAd(mLastAdRequest);
	}
	
	public void setAdListener(AdListener adListener) {
		this.mAdListener = adListener;
	}
	
	public BelvovikView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public BelvovikView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	
	public BelvovikView(String zoneId, Context context) {
		super(context);
		this.mZoneId = zoneId;
		this.mContext = context;
		init();
	}
}
