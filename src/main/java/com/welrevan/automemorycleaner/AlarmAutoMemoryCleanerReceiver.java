package com.welrevan.automemorycleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating daily alarm set for "daytime" cleaning and cleans.
 */
public class AlarmAutoMemoryCleanerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AutoMemoryCleanerService.cleanMemory(context);
	}
}
