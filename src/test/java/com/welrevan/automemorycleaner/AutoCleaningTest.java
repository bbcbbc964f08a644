/*
 * Tests AutoMemoryCleanerService's screen triggers by moving the main looper's clock forward. A
 * checked trigger cleans after its delay, an unchecked trigger does nothing, and a destroyed
 * service cleans nothing. Before each test three packages are running, this app's own in the
 * middle and the exception last. The service is then created so that its screen receiver is
 * registered.
 */
package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoCleaningTest {
	private ServiceController<AutoMemoryCleanerService> service;

	@Before
	public void runService() {
		// The exception is listed last, so cleaning it too would show as the last one killed.
		Phone.runningPackages("com.example.mail", Phone.OWN, "com.example.music");
		// Exceptions are stored one package per line, as getExceptions splits them.
		Phone.prefs().edit().putString("running_apps_exceptions", "com.example.music\n").commit();
		service = Robolectric.buildService(AutoMemoryCleanerService.class).create().startCommand(0, 1);
	}

	private static void screen(String action, int minutes) {
		// The broadcast reaches the service's receiver; idleFor then advances the looper clock,
		// running delayed posts that fall due in that span.
		Phone.app().sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	@Test
	public void screenOffCleansAfterItsDelaySparingOwnAndExceptions() {
		Phone.prefs().edit().putBoolean("screen_off", true).putInt("delay_screen_off", 5).commit();

		// screen_on is unchecked, so ten minutes pass without a clean.
		screen(Intent.ACTION_SCREEN_ON, 10);
		screen(Intent.ACTION_SCREEN_OFF, 4);
		// Four of the five minutes have passed, so the clean has not run; one more minute runs it,
		// killing mail and sparing this app and music.
		assertNull(Phone.killed());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("com.example.mail", Phone.killed());
	}

	@Test
	public void screenOnCleansAtOnceWithoutDelay() {
		Phone.prefs().edit().putBoolean("screen_on", true).commit();
		// delay_screen_on is unset, so the receiver reads 0 and posts the clean with no delay; a
		// zero-minute idle runs it.
		screen(Intent.ACTION_SCREEN_OFF, 60);
		assertNull(Phone.killed());
		screen(Intent.ACTION_SCREEN_ON, 0);
		assertEquals("com.example.mail", Phone.killed());
	}

	@Test
	public void stoppedServiceCleansNothing() {
		Phone.prefs().edit().putBoolean("screen_off", true).putInt("delay_screen_off", 1).commit();
		screen(Intent.ACTION_SCREEN_OFF, 0);
		// Destroying the service removes the clean still pending from the first screen off and
		// unregisters the receiver, so neither the pending clean nor the second screen off kills
		// anything.
		service.destroy();
		screen(Intent.ACTION_SCREEN_OFF, 2);
		assertNull(Phone.killed());
	}
}
