/*
 * Shows the running-app list held in StartActivity.runningApps as rows with a name, a package and
 * a checkbox. Tapping a row asks whether to restart that package through ActivityManager. Ticking
 * a checkbox adds the package to a newline-separated list stored under "running_apps_exceptions"
 * in the default SharedPreferences, and unticking removes it. Each time the fragment resumes, an
 * empty list launches StartActivity and calls MainActivity.finishActivity(true); otherwise it
 * calls finishActivity(false).
 */
package com.welrevan.automemorycleaner;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RunningAppsFragment extends Fragment {
	/**
	 * Assigned in onCreateView and read by the checkbox listeners, so those listeners only work
	 * after a view has been created.
	 */
	private SharedPreferences prefs;
	MyCustomAdapter dataAdapter = null;

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
    {  
    	LinearLayout layout = null;
    	// With no parent container there is nothing to attach to, so no view is built and no
    	// adapter or preferences are set up.
    	if (container == null) {
            return null;
        }
    	else{
        	layout = (LinearLayout)inflater.inflate(R.layout.apps, container, false);        	
        	prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        	
            //Create an ArrayAdapter from List
    		dataAdapter = new MyCustomAdapter(getActivity(), R.layout.apps_listview, StartActivity.runningApps);
    		

    		//DataBind ListView with items from ArrayAdapter
    		ListView listView = (ListView)layout.findViewById(R.id.listView_app);
    		// Clicks resolve their App through the list passed to the adapter's superclass, while
    		// rows are drawn from the adapter's own copy made at construction.
    		listView.setAdapter(dataAdapter);
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
                   @Override
                   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // Declared final so the dialog's button listener can use the tapped App after
                   // this method returns.
                   final App app = (App) parent.getItemAtPosition(position);
                   final AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity()); 
                   alertbox.setTitle(app.getName());
                   alertbox.setMessage(R.string.do_you_want_to_restart_this_process);
                   alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {    
                	   public void onClick (DialogInterface arg0, int arg1) {
                		   ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                           // Acts on the package name, not the display name, so two rows that
                           // share a package restart the same process.
                           activityManager.restartPackage(app.getPckg());
                           Toast.makeText(getActivity(), getString(R.string.process_has_been_restarted), Toast.LENGTH_SHORT).show();				
                	   }        
                   });
                   alertbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {    
                	   public void onClick(DialogInterface arg0, int arg1) {
                		   //do nothing
                	   }        
                   });  
                   alertbox.show();   
                   }
           });
    		listView.setClickable(false);
      }
      return layout;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		
		//if running apps is empty, start activity to get update
		if(StartActivity.runningApps.isEmpty()){
			// An empty list is treated as stale, so StartActivity is opened to fill it again.
			startActivity(new Intent(getActivity(), StartActivity.class));
			MainActivity.finishActivity(true);
		}
		else{
			MainActivity.finishActivity(false);
		}
    } 
    
    private class MyCustomAdapter extends ArrayAdapter<App> {
        
        /**
         * Filled once in the constructor by addAll, so later changes to StartActivity.runningApps
         * do not reach getView until a new adapter is built.
         */
        private ArrayList<App> appList = new ArrayList<App>();
        
        public MyCustomAdapter(Context context, int textViewResourceId, 
        		ArrayList<App> appList) {
        	super(context, textViewResourceId, appList);
            this.appList.addAll(appList);
        }
        
        /**
         * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        private class ViewHolder {
    		TextView textName;
    		TextView textPckg;
    		CheckBox check;
    	}
         
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            ViewHolder vHolder = null;
        	
        	// Only a newly inflated row gets a holder and a click listener. Recycled rows keep
        	// both, so each row view has exactly one listener.
        	if (convertView == null) {
        		LayoutInflater vl= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		convertView=vl.inflate(R.layout.apps_listview,null);		
        		vHolder = new ViewHolder();
        		vHolder.textName = (TextView) convertView.findViewById(R.id.text_app_listview_name);
        		vHolder.textPckg = (TextView) convertView.findViewById(R.id.text_app_listview_pckg);
        		vHolder.check = (CheckBox) convertView.findViewById(R.id.check_app_listview);
              	convertView.setTag(vHolder);
              	
              vHolder.check.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                      CheckBox check = (CheckBox) v;
                      // The tag is reset on every bind, so a recycled row's listener always acts
                      // on the App that row currently shows.
                      App app = (App) check.getTag();

                      if (check.isChecked()) {
                    	  String appsExceptions = prefs.getString("running_apps_exceptions", "\n");
                    	  // Splitting and rejoining makes every entry end in a newline. For
                    	  // example, "a\nb" becomes "a\nb\n", and the default "\n" splits to
                    	  // nothing and becomes "". Duplicates are not checked, so ticking the
                    	  // same package twice stores it twice.
                    	  String[] apps = appsExceptions.split("\n");
                    	  appsExceptions = "";
                    	  for(String app2 : apps){
                    		  appsExceptions = appsExceptions + app2 + "\n";
                    	  }
                    	  String exceptions = appsExceptions + app.getPckg() + "\n";
                    	  prefs.edit().putString("running_apps_exceptions", exceptions).commit();
                      } else {
                    	  String appsExceptions = prefs.getString("running_apps_exceptions", "\n");
                    	  // Every line that is the package is removed; other entries stay whole.
                    	  String exceptions = appsExceptions.replaceAll("(?m)^" + Pattern.quote(app.getPckg()) + "\n", "");
                    	  prefs.edit().putString("running_apps_exceptions", exceptions).commit();
                      }
                      // Keeps the model in step with the checkbox, because rebinding in getView
                      // restores the checkbox from app.isChecked().
                      app.setChecked(check.isChecked());
                  }
              });
            }
            else {
                 vHolder = (ViewHolder) convertView.getTag();
            }
            
            // Every bound field is overwritten below, so a recycled row shows no leftover data
            // from an earlier position.
            App app = appList.get(position);
    		vHolder.textName.setText(app.getName());
    		vHolder.textPckg.setText(app.getPckg());
    		vHolder.check.setChecked(app.isChecked());
    		vHolder.check.setTag(app);
            return convertView;
         }
    }
}
