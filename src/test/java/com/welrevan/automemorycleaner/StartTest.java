/*
 * Starts the app over five planted processes, with Music in the exceptions; the five include a
 * duplicate package and one that is not installed. It then checks StartActivity's static list and
 * the four tabs that MainActivity opens.
 */
package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startCollectsRunningAppsAndOpensFourTabs() {
		Phone.runningPackages(Phone.OWN, "com.example.mail=Mail", "com.example.music=Music", "com.example.mail", "com.example.gone");
		Phone.prefs().edit().putString("running_apps_exceptions", "com.example.music\n").commit();

		MainActivity main = Phone.start().get();
		// A second start still leaves four entries, so repeated starts don't grow the list.
		Phone.start();

		// The entries are own, Mail, Music and gone; the second com.example.mail is dropped.
		assertEquals(4, StartActivity.runningApps.size());
		App mail = StartActivity.runningApps.get(1);
		assertEquals("Mail", mail.getName());
		assertEquals("com.example.mail", mail.getPckg());
		assertFalse(mail.isChecked());
		assertTrue(StartActivity.runningApps.get(2).isChecked());
		// A package with no installed label is named by its package name.
		assertEquals("com.example.gone", StartActivity.runningApps.get(3).getName());

		assertEquals(4, main.getActionBar().getTabCount());
		Fragment shown = main.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(shown instanceof MainFragment);
		Phone.showTab(main, 3);
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsPreferenceFragment);
		// Tab 0 lives in the support fragment manager and Settings in the platform one. Selecting
		// Settings leaves no support fragment in the frame.
		assertEquals(null, main.getSupportFragmentManager().findFragmentById(android.R.id.content));
	}
}
