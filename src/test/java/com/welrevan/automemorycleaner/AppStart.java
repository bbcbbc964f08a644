package com.welrevan.automemorycleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
		Phone.runningPackages(Phone.OWN, "com.example.mail=Mail", "com.example.music=Music", "com.example.notes=Notes");
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.availMem = 1536L * 1024 * 1024;
		shadowOf(Phone.activityManager()).setMemoryInfo(memoryInfo);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3000000, 1000000, 900000);
		ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 200000, 150000, 150000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 6000000, 2500000, 2400000);
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 800000, 20000, 20000);

		MainActivity main = Phone.start().get();
		File dir = new File("target/screens");
		dir.mkdirs();
		String[] names = {"power", "memory", "apps", "settings"};
		for (int tab = 0; tab < names.length; tab++) {
			Phone.showTab(main, tab);
			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File file = new File(dir, (tab + 1) + "-" + names[tab] + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Wrote " + file.getAbsolutePath());
		}
		Phone.showTab(main, 0);
	}
}
