/*
 * Drives the power button on MainActivity and checks what each press switches together: the
 * run_memory_cleaner preference, the cleaner service, the button icon, a toast and, when daytime
 * is on, a daily RTC_WAKEUP alarm at the stored hour and minute. Daytime settings are written to
 * preferences before a press, and the expected trigger time comes from Phone.next. The last test
 * fires the alarm and checks which package was killed.
 */
package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.ImageButton;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {
	private final ShadowAlarmManager alarms = shadowOf(Phone.app().getSystemService(AlarmManager.class));

	private ImageButton power(MainActivity main) {
		return (ImageButton) main.findViewById(R.id.btn_power);
	}

	@Test
	public void onStartsServiceAndDailyAlarmOffStopsBoth() {
		// An hour ahead normally keeps the alarm later today. At 23:10 it gives hour 0, and
		// Phone.next moves 00:45 to tomorrow.
		int hour = Phone.hourFromNow(1);
		Phone.prefs().edit().putBoolean("daytime", true).putInt("daytime_hour", hour).putInt("daytime_minute", 45).commit();
		MainActivity main = Phone.start().get();
		assertEquals(R.drawable.power_off, shadowOf(power(main).getDrawable()).getCreatedFromResId());

		power(main).performClick();
		assertTrue(Phone.prefs().getBoolean("run_memory_cleaner", false));
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(AutoMemoryCleanerService.class.getName(), service.getComponent().getClassName());
		assertEquals(R.drawable.power_on, shadowOf(power(main).getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.app_is_running), ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(Phone.next(hour, 45), alarm.getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

		// The second press must undo all of the first: the same service stopped, no alarm left and
		// the off icon back.
		power(main).performClick();
		assertFalse(Phone.prefs().getBoolean("run_memory_cleaner", true));
		assertEquals(service.getComponent(), shadowOf(main).getNextStoppedService().getComponent());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(R.drawable.power_off, shadowOf(power(main).getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.app_is_stopped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyAlarmMovesToTomorrowOncePassed() {
		MainActivity main = Phone.start().get();
		Calendar now = Calendar.getInstance();
		// Earlier in this hour (later in it in its first two minutes), and an hour ago.
		int[][] times = {{now.get(Calendar.HOUR_OF_DAY), (now.get(Calendar.MINUTE) + 58) % 60}, {Phone.hourFromNow(23), 0}};
		// Each pass turns the cleaner on and then off again, so the next pass starts with no alarm
		// and the button off. The preferences are written after the activity started, so they are
		// read at the press.
		for (int[] time : times) {
			Phone.prefs().edit().putBoolean("daytime", true).putInt("daytime_hour", time[0]).putInt("daytime_minute", time[1]).commit();
			power(main).performClick();
			// Compared with Phone.next, so the check holds whether the time falls today or
			// tomorrow.
			assertEquals(Phone.next(time[0], time[1]), alarms.peekNextScheduledAlarm().getTriggerAtMs());
			power(main).performClick();
		}
	}

	@Test
	public void withoutDaytimeNoAlarm() {
		MainActivity main = Phone.start().get();
		power(main).performClick();
		// With daytime unset, a press starts the cleaner but schedules no alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void dailyAlarmCleans() {
		Phone.runningPackages(Phone.OWN, "com.example.mail");
		// Daytime is on with no hour or minute stored, so the alarm takes whatever the app falls
		// back to.
		Phone.prefs().edit().putBoolean("daytime", true).commit();
		MainActivity main = Phone.start().get();
		power(main).performClick();

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Idling runs the work the alarm posted to the main looper before killed() is read.
		// killed() keeps only the last kill, so mail is the package cleaned last.
		Phone.idle();
		assertEquals("com.example.mail", Phone.killed());
	}
}
