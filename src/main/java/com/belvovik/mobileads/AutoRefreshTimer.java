package com.belvovik.mobileads;

import java.util.Timer;
import java.util.TimerTask;

class AutoRefreshTimer {
	
	private boolean mViewToOperateVisible = true;
	
	private boolean mAutoRefreshEnabled = true;
	private int mAutoRefreshRate;
	private int mAutoRefreshRateSetFromPub;
	private boolean mLoadHasBeenStarted = false;

	private boolean isTimerRunning = false;
	private int mTimerStartedTime;
	private int mTimerTimeLeft;
	private Timer mTimer = new Timer();
	private TimerTask mTimerTask;
	
	private TimerListener mTimerListener;
	

	/**
	 * Constructor
	 */
	AutoRefreshTimer() {
		mAutoRefreshEnabled = true;
		mAutoRefreshRate = -1; // Will be set once timer is started
		mAutoRefreshRateSetFromPub = BelvovikBannerView.AUTO_REFRESH_RATE_FROM_SERVER; // Will be set with the setter
	}
	
	void setListener(TimerListener l) {
		mTimerListener = l;
	}
	
	void recordIntentionToLoad(boolean load) {
		mLoadHasBeenStarted = load;
	}
	
	
	/**
	 * Used internally for starting a timed load. Does the following checks. 1)
	 * Is timing allowed (auto refresh enabled and view visible) ? 2) Is publisher setting refresh rate ?
	 * 
	 * @param fromRefreshRate
	 *            The refresh rate in seconds.
	 */
	void start(int fromRefreshRate) {
		BelvovikLog.logD(null, "RATE: " + fromRefreshRate);
		if (!isTimingAllowed()) {
			BelvovikLog.logD("[preconditions]", "View is visible? == " + this.mViewToOperateVisible);
			BelvovikLog.logD("[preconditions]", "Auto refresh enabled? == " + this.mAutoRefreshEnabled);
			BelvovikLog.logE(null, "The banner will not be reloaded as the auto refresh is disabled.");
		} else {
			mAutoRefreshRate = mAutoRefreshRateSetFromPub;
			// Without a rate from the publisher, use the one passed in.
			if (mAutoRefreshRateSetFromPub == BelvovikBannerView.AUTO_REFRESH_RATE_FROM_SERVER) {
				mAutoRefreshRate = fromRefreshRate;
			}
			forceStartFor(mAutoRefreshRate);
		}
	}
	
	/**
	 * Starts the timer without checking any preconditions.
	 * 
	 * @param refreshRate
	 *            The refresh rate in seconds.
	 */
	void forceStartFor(int refreshRate) {
		mAutoRefreshRate = refreshRate;
		BelvovikLog.logD(null, "Will start timer for " + this.mAutoRefreshRate + " second(s)");
		startTimer(refreshRate * 1000);
	}
	
	/**
	 * Resets any pending task and schedules a new one.
	 * 
	 * @param timeoutMilis
	 *            The milliseconds to fire the timer task in.
	 */
	synchronized void startTimer(int timeoutMilis) {
		reset();
		mTimer.cancel();
		mTimer = new Timer();
		BelvovikLog.logD(null, "Start timer Task to fire after " + timeoutMilis);
    	mTimerTask = new TimerTask() {
    		@Override
    		public void run() {
    			BelvovikLog.logD(null, "Timer Task fires...");
    			
    			// A task that a newer start or a reset has replaced leaves the current one alone.
    			synchronized (AutoRefreshTimer.this) {
    				if (mTimerTask != this)
    					return;
    				reset();
    			}
    			
    			if (mTimerListener != null) {
    				mTimerTimeLeft = 0;
    				mTimerListener.onTimerFinished();
				}
    		}
    	};
    	mTimer.schedule(mTimerTask, timeoutMilis);
    	isTimerRunning = true;
    	mTimerStartedTime = (int) System.currentTimeMillis();
	}
	
	/**
	 * Sets the time to a custom value.
	 */
	void overwriteTimeLeft(int value) {
		mTimerTimeLeft = value;
	}
	
	/**
	 * Sets the auto refresh rate to a custom value.
	 */
	void overwriteRate(int value) {
		mAutoRefreshRate = value;
	}
	
	/**
	 * Sets the auto refresh rate set from publisher to a custom value.
	 */
	void overwriteRateFromPub(int value) {
		mAutoRefreshRateSetFromPub = value;
	}
	
	/**
	 * 
	 * @return time left until the next load will occur.
	 */
	int getTimeLeft() {
		return mTimerTimeLeft;
	}
	
	synchronized void pause() {
		int current = (int) System.currentTimeMillis();
		BelvovikLog.logD(null, "[Timer] Started: " + mTimerStartedTime);
		BelvovikLog.logD(null, "[Timer] Current: " + current);
        // The difference of the truncated counters is right even when their sign has changed.
        int passedTime = current - mTimerStartedTime;
        BelvovikLog.logD(null, "[Timer] Time passed: " + passedTime);
        int originallyLeft = mAutoRefreshRate * 1000;
        BelvovikLog.logD(null, "[Timer] Refresh rate: " + originallyLeft);
        BelvovikLog.logD(null, "[Timer] Time left so far: " + mTimerTimeLeft);
        if (passedTime <= 0 || passedTime >= originallyLeft) {
        	BelvovikLog.logD(null, "[Timer] Will reset time_left as the time_passed value was not adequate.");
            mTimerTimeLeft = 0; //will really load the next time resume is fired
        } else {
        	if (mTimerTimeLeft == 0) {
        		mTimerTimeLeft = mTimerTimeLeft - (originallyLeft - passedTime);
        	} else {
        		mTimerTimeLeft -= passedTime;
        	}
        	mTimerTimeLeft = Math.abs(mTimerTimeLeft);
        	BelvovikLog.logD(null, "[Timer] Will set time_left to: " + mTimerTimeLeft);
        }
        if (mTimer != null)
		 mTimer.cancel();
	}
	
	void resume() {
		if (mTimerTimeLeft == 0) {
			if (mTimerListener != null && mLoadHasBeenStarted) {
				mTimerListener.onTimerFinished();
			}
		} else if (mTimerTimeLeft > 0){
			BelvovikLog.logD(null, "[Timer] Resuming with " + mTimerTimeLeft);
			startTimer(mTimerTimeLeft);
		} else {
			BelvovikLog.logD(null, "[Timer] Will NOT resume with " + mTimerTimeLeft);
			mTimerTimeLeft = 0;
		}
	}
	
	synchronized void reset() {
		if (mTimerTask != null) {
			isTimerRunning = false;
			mTimerTask.cancel();
			mTimerTask = null;
			mTimer.purge();
			BelvovikLog.logD(null, "Reset timer");
		}
	}
	
	synchronized void stop() {
		mTimerTimeLeft = 0;
		reset();
		mTimer.cancel();
		BelvovikLog.logD(null, "Timer killed");
	}
	
	void setViewVisibilityState(boolean isVisible) {
		this.mViewToOperateVisible = isVisible;
		BelvovikLog.logD(null, "Set view visible in timer to : " + this.mViewToOperateVisible);
	}
	
	boolean getViewVisibilityState() {
		return mViewToOperateVisible;
	}
	
	void setAutoRefreshEnabled(boolean enabled) {
		this.mAutoRefreshEnabled = enabled;
	}
	
	/**
	 * 
	 * @param seconds
	 *            The auto refresh rate in seconds.
	 */
	void setAutoRefreshRate(int seconds) {
		BelvovikLog.logD(null, "Set auto refresh rate to " + seconds);
		if (seconds == BelvovikBannerView.AUTO_REFRESH_RATE_FROM_SERVER) {
			mAutoRefreshRateSetFromPub = BelvovikBannerView.AUTO_REFRESH_RATE_FROM_SERVER;
			BelvovikLog.logD(null, "...done setting to " + this.mAutoRefreshRateSetFromPub);
		} else if (seconds >= BelvovikBannerView.MINIMUM_REFRESH_RATE_TO_USE) {
			mAutoRefreshRateSetFromPub = seconds;
			BelvovikLog.logD(null, "...done setting to " + this.mAutoRefreshRateSetFromPub);
		} else {
			BelvovikLog.logD(null, "Trying to set the refresh rate to " + seconds
					+ ", when the minimum allowed is 30. Will not change the current value - " + this.mAutoRefreshRateSetFromPub + ".");
		}
	}

	/**
	 * The actual auto refresh rate used in seconds.
	 * 
	 * @return The auto refresh rate in seconds.
	 */
	int getAutoRefreshRate() {
		BelvovikLog.logD(null, "Get auto refresh rate value : " + mAutoRefreshRate);
		return mAutoRefreshRate;
	}
	
	/**
	 * 
	 * @return The auto refresh rate preset from the publisher (the one used for overwriting) in seconds.
	 */
	int getAutoRefreshRateSetFromPub() {
		BelvovikLog.logD(null, "Get auto refresh rate preset from publisher value : " + mAutoRefreshRateSetFromPub);
		return mAutoRefreshRateSetFromPub;
	}
	
	boolean getAutoRefreshEnabled() {
		return mAutoRefreshEnabled;
	}
	
	/**
	 * Check if is timer instance is active.
	 * 
	 * @return true if running, false if not.
	 */
	boolean isTimerRunning() {
		return isTimerRunning;
	}
	
	boolean hasTimeLeftToResume() {
		BelvovikLog.logD(null, "Time left: " + mTimerTimeLeft);
		return mTimerTimeLeft > 0;
	}
	
	private boolean isTimingAllowed() {
		return (this.mAutoRefreshEnabled && this.mViewToOperateVisible);
	}
	
	interface TimerListener {
		public void onTimerFinished();
	}
}
