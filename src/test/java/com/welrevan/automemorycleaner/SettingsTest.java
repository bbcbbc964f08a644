/*
 * Works the settings tab, tab 3, through its list rows as a user would. Three triggers (screen
 * off, screen on and daytime) each enable a sub-setting that opens a dialog. The tests check that
 * enabling, the values the dialogs store and the notice shown when the last trigger goes off. They
 * also check that the daytime alarm is replaced or cancelled as the settings change while the
 * cleaner runs.
 */
package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The preferences in the order of their rows. tap turns a key into a row index through this
	 * array, so it must follow the order on screen.
	 */
	private static final String[] KEYS = {"screen_off", "delay_screen_off", "screen_on", "delay_screen_on", "daytime", "daytime_cleaning"};
	private final ShadowAlarmManager alarms = shadowOf(Phone.app().getSystemService(AlarmManager.class));
	private PreferenceFragment settings;

	private void showSettings() {
		MainActivity main = Phone.start().get();
		Phone.showTab(main, 3);
		// The settings are a platform PreferenceFragment placed in the content frame, not a
		// support fragment.
		settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference's row as the user does; returns the dialog it opened, if any. */
	private AlertDialog tap(String key) {
		int row = java.util.Arrays.asList(KEYS).indexOf(key);
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		// Idling after the click lets dialogs and preference changes settle before the latest
		// dialog is read. That dialog may be an earlier one when this tap opens none.
		list.performItemClick(list.getChildAt(row), row, row);
		Phone.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private boolean enabled(String key) {
		return settings.findPreference(key).isEnabled();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	@Test
	public void triggersEnableTheirSubSettingsAndTheLastOffShowsTheNotice() {
		showSettings();
		assertFalse(enabled("delay_screen_off") || enabled("delay_screen_on") || enabled("daytime_cleaning"));

		// No dialog has been shown in this test yet, so null shows that enabling a trigger opens
		// none.
		assertNull(tap("screen_off"));
		tap("screen_on");
		tap("daytime");
		assertTrue(enabled("delay_screen_off") && enabled("delay_screen_on") && enabled("daytime_cleaning"));

		tap("screen_off");
		tap("daytime");
		// With two of the three triggers off, there is still no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(enabled("delay_screen_off") || enabled("daytime_cleaning"));

		// Only when the last trigger goes off does the notice dialog appear.
		AlertDialog notice = tap("screen_on");
		assertFalse(enabled("delay_screen_on"));
		assertEquals(settings.getString(R.string.notice), shadowOf(notice).getTitle());
	}

	@Test
	public void delayDialogsStoreMinutesAndPosition() {
		showSettings();
		String[] triggers = {"screen_off", "screen_on"};
		for (String trigger : triggers) {
			// The delay row is enabled only once its trigger is on.
			tap(trigger);
			AlertDialog dialog = tap("delay_" + trigger);
			((Spinner) dialog.findViewById(R.id.spinner_delay_screen)).setSelection(4);
			ok(dialog);
			// Spinner item 4 is stored as 15 minutes under delay_<trigger>, and the position
			// itself under s1_delay_<trigger>_position.
			assertEquals(15, Phone.prefs().getInt("delay_" + trigger, -1));
			assertEquals(4, Phone.prefs().getInt("s1_delay_" + trigger + "_position", -1));
		}
	}

	@Test
	public void daytimeDialogStoresTimeAndResetsTheRunningAlarm() {
		int hour = Phone.hourFromNow(1);
		// With the cleaner marked as running, switching daytime on schedules the alarm at once.
		Phone.prefs().edit().putBoolean("run_memory_cleaner", true).putInt("daytime_hour", hour).putInt("daytime_minute", 30).commit();
		showSettings();
		tap("daytime");
		assertEquals(Phone.next(hour, 30), alarms.peekNextScheduledAlarm().getTriggerAtMs());

		AlertDialog dialog = tap("daytime_cleaning");
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker_scheduler);
		int later = Phone.hourFromNow(2);
		picker.setCurrentHour(later);
		picker.setCurrentMinute(45);
		ok(dialog);
		assertEquals(later, Phone.prefs().getInt("daytime_hour", -1));
		assertEquals(45, Phone.prefs().getInt("daytime_minute", -1));
		// There is exactly one alarm after OK: the new time replaces the old alarm rather than
		// adding a second.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(Phone.next(later, 45), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

		tap("daytime");
		// Switching daytime off while the cleaner runs cancels the alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
