/*
 * Builds the list of running applications that the main window shows, then opens MainActivity and
 * closes itself. Packages are walked process by process, and each package is added once. It takes
 * its label from the package manager and is marked checked when it appears in the cleaner's
 * exceptions.
 */
package com.welrevan.automemorycleaner;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: collects the running applications into runningApps, one entry a package, then opens
 * MainActivity.
 */
public class StartActivity extends Activity {
	public static ArrayList<App> runningApps = new ArrayList<App>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// runningApps is static and outlives this activity, so it is emptied first; otherwise each
		// launch would append to the previous run's entries.
		runningApps.clear();
		List<String> exceptions = AutoMemoryCleanerService.getExceptions(this);
		List<String> listed = new ArrayList<String>();
		PackageManager pm = getPackageManager();
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
			for (String pckg : process.pkgList) {
				// A package that runs in several processes is listed only the first time it is
				// met.
				if (listed.contains(pckg))
					continue;
				listed.add(pckg);
				String name;
				try {
					name = pm.getApplicationLabel(pm.getApplicationInfo(pckg, 0)).toString();
				} catch (PackageManager.NameNotFoundException e) {
					// With no application info for the package, its package name serves as the
					// label.
					name = pckg;
				}
				runningApps.add(new App(name, pckg, exceptions.contains(pckg)));
			}
		}

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
