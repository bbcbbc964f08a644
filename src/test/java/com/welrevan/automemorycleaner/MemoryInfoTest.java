/*
 * Checks the memory and storage tab against figures planted in Robolectric: free memory from a
 * faked ActivityManager, the total read from the host's /proc/meminfo, and four StatFs volumes
 * registered by path. Each test plants its figures before Phone.start launches the app, then
 * selects tab 1 so the tab shows them, and @After winds the shared controller down. The expected
 * strings and bars are arithmetic on the planted block counts. The pie bitmap is probed pixel by
 * pixel, which the native graphics mode makes possible.
 */
package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryInfoTest {
	private ActivityController<MainActivity> controller;

	@After
	public void stopRefreshing() {
		controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private int progress(int id) {
		return ((ProgressBar) controller.get().findViewById(id)).getProgress();
	}

	/** Whether, within a second, no descriptor of this process is open on the file. */
	private static boolean closed(String path) throws Exception {
		// Polls every 10 ms for up to a second. Each entry in /proc/self/fd is a link whose
		// canonical path is the opened file, so a match means the file is still open.
		for (long end = System.nanoTime() + 1_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			boolean open = false;
			for (File fd : new File("/proc/self/fd").listFiles())
				open |= path.equals(fd.getCanonicalPath());
			if (!open)
				return true;
		}
		return false;
	}

	@Test
	public void showsTheDevicesFigures() throws Exception {
		// The first line holds MemTotal. After splitting on whitespace, index 1 is its kilobyte
		// count, so dividing by 1024 gives whole MB.
		String[] memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+");
		long totalMb = Long.parseLong(memTotal[1]) / 1024;
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Available memory is planted as exactly half the total, in bytes, so the pie splits into
		// two halves. With an odd total the used line gets the extra MB: a 7 MB total gives 3 free
		// and 4 used.
		memoryInfo.availMem = totalMb / 2 * 1024 * 1024;
		shadowOf(Phone.activityManager()).setMemoryInfo(memoryInfo);
		// 4096-byte blocks: total, free, available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 3000000, 1000000, 900000);
		ShadowStatFs.registerStats(Environment.getDownloadCacheDirectory(), 200000, 150000, 150000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 6000000, 2500000, 2400000);
		// System reports 0 available blocks but 100000 free ones, so its expected figures show
		// which of the two counts the app uses for it.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 200000, 100000, 0);

		controller = Phone.start();
		Phone.showTab(controller.get(), 1);

		assertEquals("Free memory: " + totalMb / 2 + " MB", text(R.id.text_free_mem));
		assertEquals("Used memory: " + (totalMb - totalMb / 2) + " MB", text(R.id.text_used_mem));
		// At 4096-byte blocks, 3,000,000 blocks is 11,718 whole MB and 900,000 available is 3,515
		// MB. That leaves 8,203 MB used, shown as 8.20 GB/11.72 GB, and 2,100,000/3,000,000 gives
		// the bar 70.
		assertEquals("Internal storage: 8.20 GB/11.72 GB", text(R.id.text_int_sd));
		assertEquals(70, progress(R.id.progress_int_sd));
		// No sd folder exists under external storage in this test, so the card line shows not
		// found and the bar stays at 0.
		assertEquals("External SD card: not found", text(R.id.text_ext_sd));
		assertEquals(0, progress(R.id.progress_ext_sd));
		// 781 MB total minus 585 MB available gives 196 MB, not the 195 MB that the 50,000 used
		// blocks would make, so whole MB are subtracted.
		assertEquals("Cache: 196.00 MB/781.00 MB", text(R.id.text_cache));
		assertEquals(25, progress(R.id.progress_cache));
		// Here the free count, not the available one, is used: 23,437 MB minus 9,765 MB free is
		// 13,672 MB, shown as 13.67 GB.
		assertEquals("Data: 13.67 GB/23.44 GB", text(R.id.text_data));
		// With 0 available, all 781 MB would count as used; 391 = 781 − 390 free MB, so System
		// also uses free blocks.
		assertEquals("System: 391.00 MB/781.00 MB", text(R.id.text_system));
		assertEquals(50, progress(R.id.progress_system));

		// Free memory is the light blue half clockwise from the top, used memory the white half.
		LinearLayout pie = (LinearLayout) controller.get().findViewById(R.id.mem_pie);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) pie.getChildAt(0)).getDrawable()).getBitmap();
		int centre = bitmap.getWidth() / 2;
		// Probes quarter-width points on the middle row: right of centre lies in the free half,
		// left of centre in the used half.
		assertEquals(controller.get().getResources().getColor(R.color.light_blue), bitmap.getPixel(centre + centre / 2, centre));
		assertEquals(Color.WHITE, bitmap.getPixel(centre - centre / 2, centre));
		// The app's read of /proc/meminfo must release its descriptor within a second.
		assertTrue(closed("/proc/meminfo"));
	}

	@Test
	public void showsAnExternalCardFound() {
		// A folder named sd under external storage is taken as the card. Its stats give 976 MB
		// total and 195 MB available, so 781 MB used and a bar of 80.
		File card = new File(Environment.getExternalStorageDirectory(), "sd");
		card.mkdirs();
		ShadowStatFs.registerStats(card, 250000, 50000, 50000);

		controller = Phone.start();
		Phone.showTab(controller.get(), 1);

		assertEquals("External SD card: 781.00 MB/976.00 MB", text(R.id.text_ext_sd));
		assertEquals(80, progress(R.id.progress_ext_sd));
	}
}
