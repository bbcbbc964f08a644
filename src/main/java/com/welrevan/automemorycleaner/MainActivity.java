package com.welrevan.automemorycleaner;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * The main window: the power toggle, memory info, running apps and settings as four tabs. The
 * first three are support fragments; settings is a framework PreferenceFragment, so each tab
 * goes through the fragment manager of its kind.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	private static MainActivity shown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shown = this;

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(actionBar, R.string.tab_main, new MainFragment());
		addTab(actionBar, R.string.tab_memory_info, new MemoryInfoFragment());
		addTab(actionBar, R.string.tab_running_apps, new RunningAppsFragment());
		addTab(actionBar, R.string.tab_settings, new SettingsPreferenceFragment());
	}

	@Override
	protected void onDestroy() {
		if (shown == this)
			shown = null;
		super.onDestroy();
	}

	private void addTab(ActionBar actionBar, int title, Object fragment) {
		actionBar.addTab(actionBar.newTab().setText(title).setTag(fragment).setTabListener(this));
	}

	/**
	 * With true, the main window closes (the running apps list is being collected again by
	 * StartActivity); with false it stays.
	 */
	static void finishActivity(boolean finish) {
		if (finish && shown != null)
			shown.finish();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		if (tab.getTag() instanceof Fragment)
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, (Fragment) tab.getTag()).commit();
		else
			ft.replace(android.R.id.content, (android.app.Fragment) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		if (tab.getTag() instanceof Fragment)
			getSupportFragmentManager().beginTransaction().remove((Fragment) tab.getTag()).commit();
		else
			ft.remove((android.app.Fragment) tab.getTag());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}
}
