/*
 * Exercises the running apps tab, tab 2, which lists three planted processes: the app's own at row
 * 0, then Mail and Music. Tapping a row opens a restart dialog, a row's checkbox edits the
 * newline-separated exceptions preference, and an empty static list sends the user back through
 * StartActivity.
 */
package com.welrevan.automemorycleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunningAppsTest {
	private MainActivity showApps() {
		Phone.runningPackages(Phone.OWN, "com.example.mail=Mail", "com.example.music=Music");
		MainActivity main = Phone.start().get();
		Phone.showTab(main, 2);
		return main;
	}

	private AlertDialog tapRow(MainActivity main, int row) {
		ListView list = (ListView) main.findViewById(R.id.listView_app);
		// Rows are clicked by position, with the row index also passed as the id. The latest
		// dialog is returned, which may be an older one if the tap opened none.
		list.performItemClick(list.getChildAt(row), row, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void restartAsksAndRestartsTheTappedPackage() {
		MainActivity main = showApps();

		AlertDialog dialog = tapRow(main, 2);
		// The dialog title is the installed label, not the package name.
		assertEquals("Music", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		// Cancelling kills nothing, so killed() stays null.
		assertNull(Phone.killed());

		tapRow(main, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals("com.example.mail", Phone.killed());
		assertEquals(main.getString(R.string.process_has_been_restarted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkboxAddsAndRemovesTheException() {
		MainActivity main = showApps();
		ListView list = (ListView) main.findViewById(R.id.listView_app);
		CheckBox mail = (CheckBox) list.getChildAt(1).findViewById(R.id.check_app_listview);
		CheckBox music = (CheckBox) list.getChildAt(2).findViewById(R.id.check_app_listview);

		mail.performClick();
		music.performClick();
		// Each checked package is appended as its own newline-terminated line, in click order. The
		// same state shows in StartActivity's static list.
		assertEquals("com.example.mail\ncom.example.music\n", Phone.prefs().getString("running_apps_exceptions", null));
		assertTrue(StartActivity.runningApps.get(1).isChecked());

		mail.performClick();
		// Unchecking removes only that package's line.
		assertEquals("com.example.music\n", Phone.prefs().getString("running_apps_exceptions", null));
	}

	@Test
	public void emptyListStartsOverThroughStartActivity() {
		MainActivity main = showApps();
		// Moving off tab 2 before clearing the list makes the return a new selection of tab 2,
		// made while StartActivity.runningApps is empty.
		Phone.showTab(main, 0);
		StartActivity.runningApps.clear();

		Phone.showTab(main, 2);
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// MainActivity hands over to StartActivity and finishes itself.
		assertTrue(main.isFinishing());
	}
}
