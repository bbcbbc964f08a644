/*
 * Builds the settings screen from R.xml.settings and keeps each dependent preference enabled only
 * while its checkbox is ticked: screen off, screen on and daytime. Unticking one while the other
 * two are also unticked shows a notice. The daytime checkbox and the daytime-cleaning time dialog
 * schedule, replace or cancel one daily RTC_WAKEUP alarm that broadcasts to
 * AlarmAutoMemoryCleanerReceiver under request code 1. The daytime checkbox only schedules it
 * while "run_memory_cleaner" is true, and the time dialog only reschedules it then. The two delay
 * dialogs turn a spinner position into a stored delay value and also store the position itself, so
 * the dialog reopens on the same entry. The dialog view fields are shared by all three dialogs and
 * are reassigned each time one opens.
 */
package com.welrevan.automemorycleaner;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class SettingsPreferenceFragment extends PreferenceFragment {
	/**
	 * Assigned in onCreate before any listener is attached, so every click handler below can read
	 * and write it.
	 */
	private SharedPreferences prefs;
	/**
	 * Overwritten whenever a delay dialog opens, so an OK handler reads the spinner of the dialog
	 * just shown.
	 */
	private Spinner delaySpinner;
	private TextView delayText;
	private TimePicker timePicker;
	private TextView daytimeText;
	private View dialogView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The keys must match those in R.xml.settings. The three checkbox entries are cast
		// directly, so a key that is missing or of another type fails here when the fragment is
		// created.
		final CheckBoxPreference screenOffPref = (CheckBoxPreference)findPreference("screen_off"); 
		final Preference delayScreenOffPref = findPreference("delay_screen_off");
		final CheckBoxPreference screenOnPref = (CheckBoxPreference)findPreference("screen_on");
		final Preference delayScreenOnPref = findPreference("delay_screen_on");
		final CheckBoxPreference daytimePref = (CheckBoxPreference)findPreference("daytime");
		final Preference daytimeCleaningPref = findPreference("daytime_cleaning");
		
		//set default states at startUp
		if(screenOffPref.isChecked()){
			delayScreenOffPref.setEnabled(true);
			delayScreenOffPref.setSelectable(true);
		}
		else{
			delayScreenOffPref.setEnabled(false);
			delayScreenOffPref.setSelectable(false);
		}
		if(screenOnPref.isChecked()){
			delayScreenOnPref.setEnabled(true);
			delayScreenOnPref.setSelectable(true);
		}
		else{
			delayScreenOnPref.setEnabled(false);
			delayScreenOnPref.setSelectable(false);
		}
		if(daytimePref.isChecked()){
			daytimeCleaningPref.setEnabled(true);
			daytimeCleaningPref.setSelectable(true);
		}
		else{
			daytimeCleaningPref.setEnabled(false);
			daytimeCleaningPref.setSelectable(false);
		}
		
		screenOffPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        // The checkbox has already toggled when this listener runs, so isChecked() gives the
	        // new state.
	        public boolean onPreferenceClick(Preference preference) {
	        	if(screenOffPref.isChecked()){	   
	        		delayScreenOffPref.setEnabled(true);
	        		delayScreenOffPref.setSelectable(true);
	        	}else{
	        		delayScreenOffPref.setEnabled(false);
	        		delayScreenOffPref.setSelectable(false);
        			// Shown only when this was the last of the three cleaning triggers to be
        			// switched off.
        			if(!screenOnPref.isChecked() && !daytimePref.isChecked()){
        				showNotice();
        			}
	        	}
	        	// Returning false leaves the click unconsumed, so the preference's default
	        	// handling still runs.
	        	return false;
	        }
		});
		
		daytimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	if(daytimePref.isChecked()){
	        		daytimeCleaningPref.setEnabled(true);
        			daytimeCleaningPref.setSelectable(true);
        			// Ticking the box only schedules a cleaning while "run_memory_cleaner" is set.
        			// Otherwise just the dependent preference is enabled.
        			if(prefs.getBoolean("run_memory_cleaner", false)){
        				//start repeating daily alarm
        				int hours = prefs.getInt("daytime_hour", 0);
            			int minutes = prefs.getInt("daytime_minute", 0);
            			Calendar cal = Calendar.getInstance();
            			//setup day of setting the alarm
            			if((cal.get(Calendar.HOUR_OF_DAY) == hours && cal.get(Calendar.MINUTE) > minutes) || (cal.get(Calendar.HOUR_OF_DAY) > hours)){
            				cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) + 1));
            			}
            			cal.set(Calendar.HOUR_OF_DAY, hours);
            			cal.set(Calendar.MINUTE, minutes);
            			cal.set(Calendar.SECOND, 0);
            			cal.set(Calendar.MILLISECOND, 0);
            			AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            			Intent i1 = new Intent(getActivity(), AlarmAutoMemoryCleanerReceiver.class);
            			// Request code 1 and an intent aimed at the same receiver make this
            			// PendingIntent match the ones built in the other handlers, so they all
            			// refer to one alarm.
            			PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 1, i1, 0);
            			// Repeats every AlarmManager.INTERVAL_DAY from the computed first trigger
            			// and wakes the device when it fires.
            			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
        			}
	        	}else{
	        		daytimeCleaningPref.setEnabled(false);
	        		daytimeCleaningPref.setSelectable(false);
	        		// Shown when the daytime trigger was the last of the three still on.
	        		if(!screenOnPref.isChecked() && !screenOffPref.isChecked()){
	        			showNotice();
	        		}	
	        		//stop the daily cleaning alarm
        			AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        			Intent i1 = new Intent(getActivity(), AlarmAutoMemoryCleanerReceiver.class);
        			PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 1, i1, 0);
        			// FLAG_NO_CREATE returns null instead of creating anything when no matching
        			// PendingIntent exists.
        			boolean running = (PendingIntent.getBroadcast(getActivity(), 1, i1, PendingIntent.FLAG_NO_CREATE) != null);
        			if(running){
        				alarm.cancel(pIntent);
        			}
	        	}
	        	return false;
	        }
		});
		
		delayScreenOffPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	LayoutInflater lInflater = getActivity().getLayoutInflater();
		        // The dialog is rebuilt on every click and stored in the shared fields, which the
		        // OK handler reads later.
		        dialogView = lInflater.inflate(R.layout.delay_screen_dialog, null);
		        delayText = (TextView)dialogView.findViewById(R.id.text_delay_screen);
			    delaySpinner = (Spinner)dialogView.findViewById(R.id.spinner_delay_screen);
			    
			    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.delay_screen_array));
			    delaySpinner.setAdapter(arrayAdapter);
			    // Restores the last confirmed spinner position, defaulting to the first entry.
			    delaySpinner.setSelection(prefs.getInt("s1_delay_screen_off_position", 0)); 
			    delayText.setText(getString(R.string.delay_screen_off_msg) + ":");
			    final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
				alertbox.setTitle(getString(R.string.delay_screen_off));
				alertbox.setView(dialogView);
				alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {   
					   public void onClick (DialogInterface arg0, int arg1) {
						   // Maps positions 0 to 6 onto the stored values 0, 1, 5, 10, 15, 30 and
						   // 60. For example, position 3 stores 10. A position above 6 writes no
						   // value but is still saved as the position.
						   if(delaySpinner.getSelectedItemPosition() == 0){
							   prefs.edit().putInt("delay_screen_off", 0).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 1){
							   prefs.edit().putInt("delay_screen_off", 1).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 2){
							   prefs.edit().putInt("delay_screen_off", 5).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 3){
							   prefs.edit().putInt("delay_screen_off", 10).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 4){
							   prefs.edit().putInt("delay_screen_off", 15).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 5){
							   prefs.edit().putInt("delay_screen_off", 30).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 6){
							   prefs.edit().putInt("delay_screen_off", 60).commit();
						   }
	        				// Written separately from the value so the spinner can be restored
	        				// from it when the dialog reopens.
	        				prefs.edit().putInt("s1_delay_screen_off_position", delaySpinner.getSelectedItemPosition()).commit();
				   		   }        
				});
				// Cancel stores nothing, so both the value and the position keep their last
				// confirmed settings.
				alertbox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {    
					   public void onClick (DialogInterface arg0, int arg1) {
						 //do nothing
				   		   }        
				});
				alertbox.show();
	        	return false;
	        }
		});
		
		screenOnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	// Same toggle handling as for screen off, applied to the screen-on delay
	        	// preference.
	        	if(screenOnPref.isChecked()){
	        		delayScreenOnPref.setEnabled(true);
	        		delayScreenOnPref.setSelectable(true);
	        	}else{
	        		delayScreenOnPref.setEnabled(false);
	        		delayScreenOnPref.setSelectable(false);
        			if(!screenOffPref.isChecked() && !daytimePref.isChecked()){
        				showNotice();
        			}
	        	}
	        	return false;
	        }
		});
		
		delayScreenOnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        // Same flow as the screen-off delay dialog, with the "delay_screen_on" key and its own
	        // position key.
	        public boolean onPreferenceClick(Preference preference) {
	        	LayoutInflater lInflater = getActivity().getLayoutInflater();
		        dialogView = lInflater.inflate(R.layout.delay_screen_dialog, null);
		        delayText = (TextView)dialogView.findViewById(R.id.text_delay_screen);
			    delaySpinner = (Spinner)dialogView.findViewById(R.id.spinner_delay_screen);
			    
			    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.delay_screen_array));
			    delaySpinner.setAdapter(arrayAdapter);
			    delaySpinner.setSelection(prefs.getInt("s1_delay_screen_on_position", 0)); 
			    delayText.setText(getString(R.string.delay_screen_on_msg) + ":");
			    final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
				alertbox.setTitle(getString(R.string.delay_screen_on));
				alertbox.setView(dialogView);
				alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {   
					   public void onClick (DialogInterface arg0, int arg1) {
						   if(delaySpinner.getSelectedItemPosition() == 0){
							   // Same position-to-value mapping as the screen-off dialog: 0, 1, 5,
							   // 10, 15, 30 and 60 for positions 0 to 6.
							   prefs.edit().putInt("delay_screen_on", 0).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 1){
							   prefs.edit().putInt("delay_screen_on", 1).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 2){
							   prefs.edit().putInt("delay_screen_on", 5).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 3){
							   prefs.edit().putInt("delay_screen_on", 10).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 4){
							   prefs.edit().putInt("delay_screen_on", 15).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 5){
							   prefs.edit().putInt("delay_screen_on", 30).commit();
						   }
						   if(delaySpinner.getSelectedItemPosition() == 6){
							   prefs.edit().putInt("delay_screen_on", 60).commit();
						   }
	        				prefs.edit().putInt("s1_delay_screen_on_position", delaySpinner.getSelectedItemPosition()).commit();
				   		   }        
				});
				alertbox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {    
					   public void onClick (DialogInterface arg0, int arg1) {
						 //do nothing
				   		   }        
				});
				alertbox.show();
	        	return false;
	        }
		});
		
		daytimeCleaningPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        // Reachable only while the daytime checkbox is ticked, since that checkbox is what
	        // enables this preference.
	        public boolean onPreferenceClick(Preference preference) {
	        	LayoutInflater lInflater = getActivity().getLayoutInflater();
		        dialogView = lInflater.inflate(R.layout.daytime_dialog, null);
		        timePicker = (TimePicker)dialogView.findViewById(R.id.timePicker_scheduler);
		        daytimeText = (TextView)dialogView.findViewById(R.id.text_daytime);
		        timePicker.setIs24HourView(true);
		        // The picker starts from the saved time, or 0:00 when no time is saved yet.
		        timePicker.setCurrentHour(prefs.getInt("daytime_hour", 0));
		        timePicker.setCurrentMinute(prefs.getInt("daytime_minute", 0));
		        daytimeText.append(":");
			    final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
				alertbox.setTitle(getString(R.string.daytime_cleaning));
				alertbox.setView(dialogView);
				alertbox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {   
					   // Time changes take effect only when OK is pressed. Cancel leaves both the
					   // saved time and any scheduled alarm unchanged.
					   public void onClick (DialogInterface arg0, int arg1) {
	        				//start repeating alarms
	        				Calendar cal = Calendar.getInstance();
	        				
	        				//setup day of setting the alarm
	        				if((cal.get(Calendar.HOUR_OF_DAY) == timePicker.getCurrentHour() && cal.get(Calendar.MINUTE) > timePicker.getCurrentMinute()) || (cal.get(Calendar.HOUR_OF_DAY) > timePicker.getCurrentHour())){
	        					// Same past-time check as in the daytime checkbox handler, but it
	        					// reads the picker directly so the new time is used.
	        					cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) + 1));
	        				}
	        				cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
	        				cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
	        				cal.set(Calendar.SECOND, 0);
	        				cal.set(Calendar.MILLISECOND, 0);   
	        				
	        				// The time is saved even when cleaning is off, so ticking the daytime
	        				// checkbox later schedules from these values.
	        				prefs.edit().putInt("daytime_hour",timePicker.getCurrentHour()).commit();
	        				prefs.edit().putInt("daytime_minute",timePicker.getCurrentMinute()).commit();
	        				
	        				if(prefs.getBoolean("run_memory_cleaner", false)){
			        			AlarmManager alarm = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			        			Intent i1 = new Intent(getActivity(), AlarmAutoMemoryCleanerReceiver.class);
			        			PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 1, i1, 0);
			        			boolean running = (PendingIntent.getBroadcast(getActivity(), 1, i1, PendingIntent.FLAG_NO_CREATE) != null);
			        			if(running){
			        				// Clears the old schedule before setting a new one, so only
			        				// the new time stays scheduled.
			        				alarm.cancel(pIntent);
			        			}
			        			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pIntent);
	        				}
				   		   }        
				});
				alertbox.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {    
					   public void onClick (DialogInterface arg0, int arg1) {
						 //do nothing
				   		   }        
				});
				alertbox.show();
	        	return false;
	        }
		});
	}
	
	/**
	 * Not cancelable, so the user must press OK to dismiss it. The button does nothing beyond
	 * closing the dialog.
	 */
	private void showNotice(){
		final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
		alertbox.setCancelable(false);
		alertbox.setTitle(R.string.notice);
		alertbox.setMessage(R.string.auto_memory_cleaner_will_not_clean);
			
		alertbox.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {    
			public void onClick (DialogInterface arg0, int arg1) {
					
			}        
		});
		alertbox.show();
	}
}
