package com.welrevan.automemorycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as a phone's launcher does, with Robolectric as its host, shows each of the
 * four tabs and writes each screen to target/screens/. Left out of the plain test run:
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		// What a phone reports: a few running apps, its memory and its storage.
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
		String[][] apps = {{"com.welrevan.automemorycleaner", null}, {"com.example.mail", "Mail"},
				{"com.example.music", "Music"}, {"com.example.notes", "Notes"}};
		for (int i = 0; i < apps.length; i++) {
			processes.add(new ActivityManager.RunningAppProcessInfo(apps[i][0], 100 + i, new String[] {apps[i][0]}));
			if (apps[i][1] != null) {
				PackageInfo info = new PackageInfo();
				info.packageName = apps[i][0];
				info.applicationInfo = new android.content.pm.ApplicationInfo();
				info.applicationInfo.packageName = apps[i][0];
				info.applicationInfo.nonLocalizedLabel = apps[i][1];
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
			}
		}
		ActivityManager activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		shadowOf(activityManager).setProcesses(processes);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.availMem = 1536L * 1024 * 1024;
		shadowOf(activityManager).setMemoryInfo(memoryInfo);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3000000, 1000000, 900000);
		ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 200000, 150000, 150000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 6000000, 2500000, 2400000);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 800000, 20000, 20000);

		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		File dir = new File("target/screens");
		dir.mkdirs();
		String[] names = {"power", "memory", "apps", "settings"};
		for (int tab = 0; tab < names.length; tab++) {
			main.getActionBar().setSelectedNavigationItem(tab);
			shadowOf(Looper.getMainLooper()).idle();
			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File(dir, (tab + 1) + "-" + names[tab] + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote " + file.getAbsolutePath());
		}
		main.getActionBar().setSelectedNavigationItem(0);
	}
}
