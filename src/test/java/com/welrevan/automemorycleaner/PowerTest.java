package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.ImageButton;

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
		Phone.prefs().edit().putBoolean("daytime", true).putInt("daytime_hour", 9).putInt("daytime_minute", 30).commit();
		Phone.setTime(8, 15);
		MainActivity main = Phone.start().get();
		assertEquals(R.drawable.power_off, shadowOf(power(main).getDrawable()).getCreatedFromResId());

		power(main).performClick();
		assertTrue(Phone.prefs().getBoolean("run_memory_cleaner", false));
		Intent service = shadowOf(main).getNextStartedService();
		assertEquals(AutoMemoryCleanerService.class.getName(), service.getComponent().getClassName());
		assertEquals(R.drawable.power_on, shadowOf(power(main).getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.app_is_running), ShadowToast.getTextOfLatestToast());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(Phone.next(9, 30), alarm.getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

		power(main).performClick();
		assertFalse(Phone.prefs().getBoolean("run_memory_cleaner", true));
		assertEquals(service.getComponent(), shadowOf(main).getNextStoppedService().getComponent());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(R.drawable.power_off, shadowOf(power(main).getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.app_is_stopped), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dailyAlarmMovesToTomorrowOncePassed() {
		Phone.prefs().edit().putBoolean("daytime", true).putInt("daytime_hour", 9).putInt("daytime_minute", 30).commit();
		MainActivity main = Phone.start().get();
		int[][] times = {{9, 45}, {10, 5}};
		for (int[] time : times) {
			Phone.setTime(time[0], time[1]);
			power(main).performClick();
			assertEquals(Phone.next(9, 30), alarms.peekNextScheduledAlarm().getTriggerAtMs());
			power(main).performClick();
		}
	}

	@Test
	public void withoutDaytimeNoAlarm() {
		MainActivity main = Phone.start().get();
		power(main).performClick();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void dailyAlarmCleans() {
		Phone.runningPackages(Phone.OWN, "com.example.mail");
		Phone.prefs().edit().putBoolean("daytime", true).commit();
		MainActivity main = Phone.start().get();
		power(main).performClick();

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Phone.idle();
		assertEquals("com.example.mail", Phone.killed());
	}
}
