package com.welrevan.automemorycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests set on Robolectric's shadows as a phone would report it, and the app's start. */
final class Phone {
	static final String OWN = "com.welrevan.automemorycleaner";

	/** One process a package; a package given as "name=Label" is installed with that label. */
	static void runningPackages(String... packages) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		for (String entry : packages) {
			String[] parts = entry.split("=");
			processes.add(new ActivityManager.RunningAppProcessInfo(parts[0], processes.size() + 100, new String[] {parts[0]}));
			if (parts.length > 1) {
				PackageInfo info = new PackageInfo();
				info.packageName = parts[0];
				info.applicationInfo = new ApplicationInfo();
				info.applicationInfo.packageName = parts[0];
				info.applicationInfo.nonLocalizedLabel = parts[1];
				shadowOf(app().getPackageManager()).installPackage(info);
			}
		}
		shadowOf(activityManager()).setProcesses(processes);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ActivityManager activityManager() {
		return app().getSystemService(ActivityManager.class);
	}

	/** The package last killed, by a cleaning or a restart. */
	static String killed() {
		return shadowOf(activityManager()).getBackgroundPackage();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Starts the app from its launcher activity and follows it into MainActivity. */
	static ActivityController<MainActivity> start() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	static void showTab(MainActivity main, int tab) {
		main.getActionBar().setSelectedNavigationItem(tab);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The hour of the day that many hours from now (Robolectric keeps the real clock). */
	static int hourFromNow(int hours) {
		return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + hours) % 24;
	}

	/** The next hour:minute from now: today, or tomorrow once it has passed. */
	static long next(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (cal.getTimeInMillis() < now)
			cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}
}
