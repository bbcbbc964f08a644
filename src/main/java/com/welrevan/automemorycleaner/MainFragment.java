/*
 * Shows one power button that turns the memory cleaner on or off, and keeps its icon in step with
 * the boolean preference "run_memory_cleaner". Turning it on stores true and starts
 * AutoMemoryCleanerService. If the "daytime" preference is set, it also schedules a daily wake-up
 * alarm that broadcasts to AlarmAutoMemoryCleanerReceiver at the saved hour and minute. Turning it
 * off stores false, stops the service and cancels that alarm, which it finds through the same
 * intent and request code 1.
 */
package com.welrevan.automemorycleaner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;

/**
 Fragment with main button for start/stop service
 */
public class MainFragment extends Fragment
{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		if (container == null) {  
        // In this case the tab fragment cannot be created
        // therefore we have to return null
        return null;
		}
		
		// The button is looked up in this inflated layout, so the listener below is bound to the
		// view this call returns.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.main_tab, 
				container, false);
		
		//get prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//set on/off button
		b1 = (ImageButton) layout.findViewById(R.id.btn_power);
		b1.setBackgroundColor(Color.TRANSPARENT);
		
		// The stored flag alone decides the starting icon; the click handler flips the same key,
		// so that preference is the only record of the on/off state.
		if (prefs.getBoolean("run_memory_cleaner", false) == true)
			b1.setImageResource(R.drawable.power_on);
		else
			b1.setImageResource(R.drawable.power_off);
		
		//onClick listener for button
		b1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				//start auto memory cleaner
				if (prefs.getBoolean("run_memory_cleaner", false) == false)
				{
					// commit() writes synchronously, so the flag is already stored when the
					// service is started on the next line.
					prefs.edit().putBoolean("run_memory_cleaner", true).commit();
					getActivity().startService(new Intent(getActivity(), 
							AutoMemoryCleanerService.class));
					
					//daytime memory cleaning
					if (prefs.getBoolean("daytime", false)) 
					{
						int daytimeHour = prefs.getInt("daytime_hour", 0);
						int daytimeMin = prefs.getInt("daytime_minute", 0);
						//Set the alarm here.
						Calendar cal = Calendar.getInstance();
						// Moves the target to tomorrow once today's time has passed: at 14:30 with
						// a 14:10 target (same hour, 30 > 10) or a 09:00 target (14 > 9), the
						// alarm goes to tomorrow; with an 18:00 target it stays today.
						if (cal.get(Calendar.HOUR_OF_DAY) == daytimeHour && 
								cal.get(Calendar.MINUTE) > daytimeMin)
							cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
						else if	(cal.get(Calendar.HOUR_OF_DAY) > daytimeHour)
							cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
						
						// Calendar is lenient by default, so adding 1 to the last day of a month
						// rolls over into the next month; these sets then fix the exact hour and
						// minute with zero seconds.
						cal.set(Calendar.HOUR_OF_DAY, daytimeHour);
						cal.set(Calendar.MINUTE, daytimeMin);
						cal.set(Calendar.SECOND,  0);
						cal.set(Calendar.MILLISECOND, 0);
						
						//set next alarm
						AlarmManager alarmManager = 
								(AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
						Intent i = new Intent(getActivity(), AlarmAutoMemoryCleanerReceiver.class);
						// Request code 1 and an intent for the same receiver class must match the
						// ones built in the stop branch, or cancel there would not find this
						// alarm.
						PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 
								1, i, 0);
						// Fires first at the computed time and then again every INTERVAL_DAY.
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
								cal.getTimeInMillis(), 
								AlarmManager.INTERVAL_DAY, pIntent);
					}
					b1.setImageResource(R.drawable.power_on);
					Toast.makeText(getActivity(), getString(R.string.app_is_running), 
							Toast.LENGTH_SHORT).show();
				}
				//stop auto memory cleaner
				else
				{
					prefs.edit().putBoolean("run_memory_cleaner", false).commit();
					getActivity().stopService(new Intent(getActivity(), 
							AutoMemoryCleanerService.class));
					
					//cancel alarm for daytime memory cleaning
					AlarmManager alarmManager = 
							(AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
					Intent i = new Intent(getActivity(), AlarmAutoMemoryCleanerReceiver.class);

					PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 
							1, i, 0);
					// FLAG_NO_CREATE returns the existing matching PendingIntent, or null if there
					// is none, without creating one.
					boolean isWorking = (PendingIntent.getBroadcast(getActivity(), 
						    1, i, PendingIntent.FLAG_NO_CREATE) != null);
					if (isWorking) {
					    alarmManager.cancel(pIntent);
					}
					
					b1.setImageResource(R.drawable.power_off);
					Toast.makeText(getActivity(), getString(R.string.app_is_stopped), 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		return layout;
	}
	
	private ImageButton b1;
	private SharedPreferences prefs;
}
