package com.welrevan.automemorycleaner;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * Runs while the cleaner is switched on. On screen off (with "screen_off" checked) it cleans
 * after "delay_screen_off" minutes, and on screen on (with "screen_on" checked) after
 * "delay_screen_on" minutes.
 */
public class AutoMemoryCleanerService extends Service {
	private final Handler handler = new Handler();

	private final Runnable clean = new Runnable() {
		@Override
		public void run() {
			cleanMemory(AutoMemoryCleanerService.this);
		}
	};

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String trigger = Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ? "screen_off" : "screen_on";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean(trigger, false))
				handler.postDelayed(clean, prefs.getInt("delay_" + trigger, 0) * 60 * 1000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		handler.removeCallbacks(clean);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The packages listed one a line in "running_apps_exceptions".
	 */
	static List<String> getExceptions(Context context) {
		return Arrays.asList(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("running_apps_exceptions", "\n").split("\n"));
	}

	/**
	 * Kills the background processes of every running package but this app's own and the
	 * exceptions.
	 */
	static void cleanMemory(Context context) {
		List<String> exceptions = getExceptions(context);
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
			for (String pckg : process.pkgList) {
				if (!pckg.equals(context.getPackageName()) && !exceptions.contains(pckg))
					activityManager.killBackgroundProcesses(pckg);
			}
		}
	}
}
