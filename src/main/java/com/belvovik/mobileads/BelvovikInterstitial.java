/*
 * Shows a full-screen ad in BelvovikInterstitialActivity, with loading handled by BelvovikView. A
 * successful request only stores the ad, because onRequestReadyActions is overridden to do
 * nothing. The app must call showAd, which starts the activity with the HTML, URL, video flag and
 * this view's hash code. The activity reports close, click and left-app events as local broadcasts
 * whose actions end in that hash code, so each instance hears only its own events. resume
 * registers the receiver, and destroy or a close or left-app event removes it.
 */
package com.belvovik.mobileads;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;

public class BelvovikInterstitial extends BelvovikView {
	/**
	 * Each action is matched with this instance's mCurrentHashCode appended. The filter holds only
	 * the three actions, so every broadcast received takes one of the three branches.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// After a close or left-app event the receiver is unregistered, so further events are
			// heard only after resume registers it again.
			String action = intent.getAction();
			BelvovikLog.logD("[INTERSTITIAL]", "The received intent has hashcode: " + action);
			if (action.equals(INTERSTTITIAL_CLOSED + mCurrentHashCode)) {
				if (mAdListener != null) {
					BelvovikLog.logD("[INTERSTITIAL]", "The received intent called for CLOSE");
					mAdListener.onAdClosed();
				}
			} else if (action.equals("org.torroza.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode)) {
				if (mAdListener != null) {
					BelvovikLog.logD("[INTERSTITIAL]", "The received intent called for LEFT APP");
					mAdListener.onAdLeftApplication();
				}
			} else if (action.equals(INTERSTTITIAL_CLICKED + mCurrentHashCode)) {
				if (mClickListener != null) {
					BelvovikLog.logD("[INTERSTITIAL]", "The received intent called for CLICK");
					mClickListener.onClick(BelvovikInterstitial.this);
				}
			}
			
			// A click comes before the close, so the receiver stays for the close.
			if (!action.equals(INTERSTTITIAL_CLICKED + mCurrentHashCode))
				unregisterLocalReceiver();
		}
    };
    
    /**
     * The first three names are intent extra keys for the activity; CLOSED and CLICKED are action
     * prefixes that are completed with the hash code.
     */
    static final String INTERSTTITIAL_URL = "com.belvovik.mobileads.InterstitialActivity.url";
    static final String INTERSTTITIAL_HTML = "com.belvovik.mobileads.InterstitialActivity.html";
    static final String INTERSTTITIAL_INSTANCE_ID = "com.belvovik.mobileads.InterstitialActivity.instanceid";
    static final String INTERSTTITIAL_CLOSED = "com.belvovik.mobileads.InterstitialActivity.closed";
    static final String INTERSTTITIAL_CLICKED = "com.belvovik.mobileads.InterstitialActivity.click";
    static final String INTERSTTITIAL_VIDEO = "com.belvovik.mobileads.InterstitialActivity.video";

    /**
     * A click broadcast calls this listener with this view, because setOnClickListener stores the
     * listener here instead of passing it to View.
     */
    OnClickListener mClickListener;

	public BelvovikInterstitial(Context context) {
		super(context);
		BelvovikLog.logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
		init();
	}
	
	/**
	 * Constructor that makes use of the zone id parameters. Useful when you do
	 * not have an {@link AdRequest} object.
	 * 
	 * @param zoneId
	 *            The Belvovik zone id of the interstitial
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 */
	public BelvovikInterstitial(String zoneId, Context context) {
		super(zoneId, context);
		BelvovikLog.logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
		mZoneId = zoneId;
		init();
	}
	
	/**
	 * The first attribute whose name is "zone_id" is taken, whatever its namespace; if none
	 * matches, mZoneId keeps the value it had after the superclass constructor ran.
	 */
	public BelvovikInterstitial(Context context, AttributeSet attrs) {
		super(context, attrs);
		BelvovikLog.logD("[INTERSTITIAL]", "[CONSTRUCTOR] ----------------------------------------");
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if (attrs.getAttributeName(i).equals("zone_id")) {
					mZoneId = attrs.getAttributeValue(i);
					break;
				}
			}
		}
		init();
	}
	
	private void init() {
		BelvovikLog.logD("[INTERSTITIAL]", "[INIT] -----------------------------------------------");
	}
	
	/**
	 * Video needs API level 19 (KitKat) or higher.
	 */
	public boolean isVideoSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	@Override
	public void pause() {
		BelvovikLog.logD("[INTERSTITIAL]", "[PAUSE] ----------------------------------------------");
		BelvovikLog.logD("[INTERSTITIAL]", "The interstitial is pausing...");
		
		// The receiver stays registered, so a close that arrives while paused still reaches the
		// listener. Clearing isLoading lets the next loadAd or openAd go ahead.
		isLoading = false;
	}
	
	@Override
	public void resume() {
		BelvovikLog.logD("[INTERSTITIAL]", "[RESUME] --------------------------------------------");
		BelvovikLog.logD("[INTERSTITIAL]", "The interstitial is resuming...");
		
		isLoading = false;
		// The receiver is registered only here, so events are not heard until the first resume.
		registerLocalReceiver();
    }
	
	@Override
	public void destroy() {
		BelvovikLog.logD("[INTERSTITIAL]", "[DESTROY] --------------------------------------------");
		BelvovikLog.logD("[INTERSTITIAL]", "The interstitial is being destroyed...");
		unregisterLocalReceiver();
		
		isLoading = false;
	}
	
	private void registerLocalReceiver() {
 		// The earlier registration is removed first, so repeated resumes leave one registration
 		// that is built from the current hash code.
 		unregisterLocalReceiver();
 		IntentFilter intentFilter = new IntentFilter();
 		intentFilter.addAction(INTERSTTITIAL_CLOSED + mCurrentHashCode);
 		intentFilter.addAction("org.torroza.sourcekit.mraid.MRAIDBrowser.leftapp" + mCurrentHashCode);
 		intentFilter.addAction(INTERSTTITIAL_CLICKED + mCurrentHashCode);
         LocalBroadcastManager.getInstance(mContext).registerReceiver(messageReceiver, intentFilter);
 	}
 	
 	/**
 	 * This runs from destroy, from the receiver and before each registration, so it may run when
 	 * nothing is registered.
 	 */
 	private void unregisterLocalReceiver() {
 		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(messageReceiver);
 	}

	@Override
	boolean isLoadAllowed() {
		return !isLoading;
	}

	/**
	 * While mInitialCall is set, this only records the intent to load and leaves the request to
	 * resume. Otherwise it loads only when no request is in flight, and the base loadAd reuses or
	 * creates the AdRequest.
	 */
	@Override
	public void loadAd() {
		BelvovikLog.logD("[INTERSTITIAL]", "[LOAD AD] --------------------------------------------");
		
		if (mInitialCall) {
			mLoadHasBeenStarted = true;
			BelvovikLog.logD("[INTERSTITIAL]", "It is first load, resume will handle it to make sure the state is kept.");
		} else {
			if (isLoadAllowed()) {
				BelvovikLog.logD("[INTERSTITIAL]", "Will really load...");
				super.loadAd();
			}
		}
	}

	/**
	 * With this empty override a finished load does not open the ad; showAd does.
	 */
	@Override
	protected void onRequestReadyActions() {
		BelvovikLog.logD("[INTERSTITIAL]", "[ON REQ READY ACTION] --------------------------------");
	}

	@Override
	protected void openAd() {
		BelvovikLog.logD("[INTERSTITIAL]", "[OPEN AD] --------------------------------------------");
		
		// While a request is in flight the call does nothing. Empty or null HTML is logged and
		// nothing is opened.
		if (isLoading) {
			
		} else {
			if (mHtmlData == null || mHtmlData.isEmpty()) {
				BelvovikLog.logE("[INTERSTITIAL]", "Error - cannot render Interstitial with missing HTML data returned from server. Data: " + mHtmlData);
			} else {
				Intent i = new Intent(mContext, BelvovikInterstitialActivity.class);
				i.putExtra(INTERSTTITIAL_HTML, mHtmlData);
				// The activity needs the instance id to build broadcast actions that match this
				// receiver's filter.
				i.putExtra(INTERSTTITIAL_INSTANCE_ID, mCurrentHashCode);
				i.putExtra(INTERSTTITIAL_URL, mUrlData);
				i.putExtra(INTERSTTITIAL_VIDEO, mIsVideo);
				// NEW_TASK is required when mContext is not an Activity. SINGLE_TOP reuses the
				// activity when it is already on top.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// onAdOpened fires before startActivity, so it is reported even when the activity
				// is missing from the manifest.
				if (mAdListener != null)
					mAdListener.onAdOpened();
				try {
					mContext.startActivity(i);
				} catch (ActivityNotFoundException e) {
					BelvovikLog.logE("[INTERSTITIAL]", "BelvovikInterstitialActivity.class not found. Did you declare BelvovikInterstitialActivity in your manifest?");
				}
			}
		}
	}
	
	public void showAd() {
		openAd();
	}
	
	/**
	 * The URL and HTML are written after the superclass state, and the Parcel constructor must
	 * read them back in the same order.
	 */
	private static class SavedState extends BaseSavedState {
		String urlData;
        String htmlData;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            urlData = in.readString();
            htmlData = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(urlData);
            out.writeString(htmlData);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
	}
	
	@Override
    public Parcelable onSaveInstanceState() {
		BelvovikLog.logD("[INTERSTITIAL]", "[SAVE STATE] -----------------------------------------");
		Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.urlData = mUrlData;
        ss.htmlData = mHtmlData;
        return ss;
    }
	
    @Override
    public void onRestoreInstanceState(Parcelable state) {
    	BelvovikLog.logD("[INTERSTITIAL]", "[RESTORE STATE] --------------------------------------");
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mUrlData = ss.urlData;
        mHtmlData = ss.htmlData;
    }
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		this.mClickListener = listener;
	}
}
