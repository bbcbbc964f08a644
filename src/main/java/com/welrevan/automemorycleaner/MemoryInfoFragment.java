/*
 * Reads total RAM from /proc/meminfo and available RAM from ActivityManager, plus StatFs sizes for
 * external storage, an SD card path, the download cache, data and system directories, all in MB.
 * It shows them as text, percentage progress bars and a two-slice pie bitmap. getInfo fills the
 * numeric fields and setInfo renders them; both are synchronized on the fragment. onCreateView
 * runs them once, then each onResume starts a background task that repeats getInfo every three
 * seconds and pushes setInfo to the UI thread until onPause clears runTask. The SD card path is
 * cached in the "ext_sd_location" preference and is found from that preference, vold.fstab or a
 * list of candidate paths.
 */
package com.welrevan.automemorycleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 Fragment with info about memory usage
 */
public class MemoryInfoFragment extends Fragment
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
		
		// Kept in a field because updatePieView later looks up the mem_pie container inside it.
		layout = (RelativeLayout) inflater.inflate(R.layout.memory_info, 
				container, false);
		
		//get prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		//for update text show
		text1 = (TextView) layout.findViewById(R.id.text_free_mem);
		text2 = (TextView) layout.findViewById(R.id.text_used_mem);
		text3 = (TextView) layout.findViewById(R.id.text_int_sd);
		text4 = (TextView) layout.findViewById(R.id.text_ext_sd);
		text5 = (TextView) layout.findViewById(R.id.text_cache);
		text6 = (TextView) layout.findViewById(R.id.text_data);
		text7 = (TextView) layout.findViewById(R.id.text_system);
		
		//for update progress bar
		progress1 = (ProgressBar) layout.findViewById(R.id.progress_int_sd);
		progress2 = (ProgressBar) layout.findViewById(R.id.progress_ext_sd);
		progress3 = (ProgressBar) layout.findViewById(R.id.progress_cache);
		progress4 = (ProgressBar) layout.findViewById(R.id.progress_data);
		progress5 = (ProgressBar) layout.findViewById(R.id.progress_system);
		
		//for get memory state
		activityManager = 
				(ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		
		//get and set memory info
		getInfo();
		// setInfo reads the views found above and the values just filled by getInfo, so it must
		// come after both.
		setInfo();
		return layout;
	}
	
	//for update
	@Override
	public void onResume()
	{
		super.onResume();
		// Set before execute so the new task's loop runs; onPause clears it, and the loop then
		// ends after its current sleep of up to three seconds.
		runTask = true;
		new memoryInfoTask().execute();
	}
	
	//for stop update
	@Override
	public void onPause()
	{
	  super.onPause();
	  runTask = false;
	}

	
	// read memory info from various sources
	private synchronized void getInfo()
	{
		//ram memory
		try
		{
			// The first line of /proc/meminfo is "MemTotal: <n> kB", so 2,048,000 kB / 1024 gives
			// 2000 MB, the unit of freeMem below (bytes / 1024^2). On IOException, totalMem keeps
			// its last value, which is 0 on the first call.
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String text = reader.readLine();
			reader.close();
			String[] texts = text.split("\\s+");
			totalMem = Long.parseLong(texts[1]) / 1024;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		//free memory
		final ActivityManager.MemoryInfo mi = 
				new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// availMem is in bytes; 1,073,741,824 / 1,048,576 gives 1024 MB.
		freeMem = mi.availMem / (1024 * 1024);
		
		//internal memory (SD card)
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// The block count is cast to long before multiplying so the byte total cannot overflow
		// int: 1,000,000 blocks × 4096 bytes is 4,096,000,000 bytes, which gives 3906 MB.
		intTotalMem = (long)(stat.getBlockCount()) * blockSize / (1024 * 1024);
		// Available blocks leave out blocks reserved for the system, unlike getFreeBlocks used for
		// the data and system figures below.
		intAvailableMem = (long)(stat.getAvailableBlocks()) * blockSize / (1024 * 1024);
		
		//external memory(SD card)
		//use saved location of ext sd card if it is still a directory
		if (!prefs.getString("ext_sd_location", "").equals("") && 
				new File(prefs.getString("ext_sd_location", "")).isDirectory())
			extSdMissing = false;
		
		//search in vold.fstab fot ext sd card path
		if (extSdMissing)
			try {
				// Reached only when no earlier call and no saved preference found the card;
				// because extSdMissing is a field, a successful search is not repeated on later
				// calls.
				reader = new RandomAccessFile("/system/etc/vold.fstab", "r");
				String text = "";
				for (String line; (line = reader.readLine()) != null; )
					text += line + "\n";
				reader.close();
				// readLine strips line endings and the loop above appends "\n", so this split gets
				// back the file's lines.
				String lines[] = text.split("\\r?\\n");
				for (int i=0; i < lines.length; i++)
				{
					if (lines[i] != null && lines[i].startsWith("dev_mount sdcard")) {
		        // Splits on single whitespace characters; in a dev_mount line the third field is
		        // the mount point. The loop does not stop at a match, so the last matching line is
		        // the one saved.
		        String[] fields = lines[i].split("\\s");
		        String pathExtSD = fields[2];
		        prefs.edit().putString("ext_sd_location", pathExtSD).commit();
		        extSdMissing = false;
          }
				
				}
			} 
			catch (IOException e) { e.printStackTrace(); }
		
		//search for common ext sd card paths
		if (extSdMissing) {
			String [] extSdStorages = new String[]{
					"/mnt/extSdCard",
	        "/storage/extSdCard",
	        "/storage/external_SD",
	        "/mnt/external_sd",
	        "/emmc",
	        "/mnt/emmc",
	        "/mnt/extern_sd0",
	        "/mnt/extsd",
	        "/mnt/sdcard-ext",
	        Environment.getExternalStorageDirectory()+"/_ExternalSD",
	        Environment.getExternalStorageDirectory()+"/external_sd",
	        Environment.getExternalStorageDirectory()+"/sd"
	    };
			// No break, so when several candidates exist the last one in the list is saved; with
			// both /mnt/extSdCard and /mnt/emmc present, /mnt/emmc wins.
			for(int y=0; y<extSdStorages.length; y++) {
				if (new File(extSdStorages[y]).exists() && 
						new File(extSdStorages[y]).isDirectory()) {
					prefs.edit().putString("ext_sd_location", extSdStorages[y]).commit();
					extSdMissing = false;
				}
			}
		}
		
		//get info from ext sd card
		if (!extSdMissing)
		{
			// The saved path is checked again on each call; if it has vanished, the flag goes back
			// to true, the ext figures keep their old numbers and the view shows not found.
			File pathExt = new File(prefs.getString("ext_sd_location", ""));
			if (!pathExt.exists() || !pathExt.isDirectory()) {
				extSdMissing = true;
			}
			else {
				StatFs statExt = new StatFs(pathExt.getPath());
				long blockSizeExt = statExt.getBlockSize();
				extTotalMem = (long)(statExt.getBlockCount()) * blockSizeExt / (1024 * 1024);
				extAvailableMem = (long)(statExt.getAvailableBlocks()) * blockSizeExt / (1024 * 1024);
			}
		}
		
		//cache memory
		path = Environment.getDownloadCacheDirectory();
		stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		cacheTotalMem = (long)(stat.getBlockCount()) * blockSize / (1024 * 1024);
		cacheAvailableMem = (long)(stat.getAvailableBlocks()) * blockSize / (1024 * 1024);
		
		//data memory
		path = Environment.getDataDirectory();
		stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		dataTotalMem = (long)(stat.getBlockCount()) * blockSize / (1024 * 1024);
		dataAvailableMem = (long)(stat.getFreeBlocks()) * blockSize / (1024 * 1024);
		
		//system memory
		path = Environment.getRootDirectory();
		stat = new StatFs(path.getPath());
		blockSize = stat.getBlockSize();
		systemTotalMem = (long)(stat.getBlockCount()) * blockSize / (1024 * 1024);
		systemAvailableMem = (long)(stat.getFreeBlocks()) * blockSize / (1024 * 1024);
	}
	
	//AsyncTask for update info
	private class memoryInfoTask extends AsyncTask<String, Void, Object> {
    /**
     * Runs on a worker thread; publishProgress with no values makes onProgressUpdate call setInfo
     * on the UI thread.
     */
    protected Void doInBackground(String... args) 
    {
    	while(runTask)
    	{
    		getInfo();
    		publishProgress();
    		try {
					// Poll interval of 3000 ms; runTask is volatile, so the change made by onPause
					// on the UI thread is seen here.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    	}
    	return null;
    }
    
    protected void onProgressUpdate(Void... progress) {
    	// getString and getResources in setInfo need the fragment attached, so updates that arrive
    	// after detach are dropped.
    	if (isAdded())
    		setInfo();
    }
	}
	
	//set all info to views
	private synchronized void setInfo()
	{
		//set pie chart
		updatePieView((int) freeMem, (int) totalMem);
		
		// Used RAM is total minus free in whole MB, e.g. 2000 − 1024 = 976.
		int usedMem = (int) totalMem -  (int) freeMem;
		text1.setText(getString(R.string.free_memory) + ": " + (int) freeMem + " MB");
		text2.setText(getString(R.string.used_memory) + ": " + usedMem + " MB");
		
		// Each bar takes a 0–100 percentage from the set* methods.
		progress1.setMax(100);
		progress2.setMax(100);
		progress3.setMax(100);
		progress4.setMax(100);
		progress5.setMax(100);
		setIntSDMemory();
		setExtSDMemory();
		setCacheMemory();
		setDataMemory();
		setSystemMemory();
	}
	
	/**
	 * Like the next four methods, it reuses the shared fields usedMemory, usedMemPer, usedMemPom
	 * and totalMemPom, but recomputes all four before use, so call order does not matter. Total
	 * 16000 MB with 4000 available gives 12000 used, 75 %, shown as "12.00 GB/16.00 GB".
	 */
	protected void setIntSDMemory()
	{
		usedMemory = intTotalMem - intAvailableMem;
		usedMemPer = usedMemory * 100 / intTotalMem;
		// Values of 1000 MB and above switch to GB by dividing by 1000, so 1536 MB becomes "1.54
		// GB"; String.format uses the default locale, so the decimal mark may be a comma.
		if (usedMemory < 1000)
			usedMemPom = String.format("%.2f MB", usedMemory);
		else if (usedMemory >= 1000)
			usedMemPom = String.format("%.2f GB", usedMemory/1000);
		// The float cast keeps the fraction: long division would turn 1536 / 1000 into 1.
		if (intTotalMem < 1000)
			totalMemPom = String.format("%.2f MB", (float) intTotalMem);
		else if (intTotalMem >= 1000)
			totalMemPom = String.format("%.2f GB", (float) intTotalMem/1000);
		// Math.round on a float returns an int, which setProgress needs.
		progress1.setProgress(Math.round(usedMemPer));
		text3.setText(getString(R.string.int_sd) + " " + usedMemPom + "/" + totalMemPom);
	}
	
	/**
	 * Shows real figures only while extSdMissing is false; otherwise the bar shows 0 and the text
	 * shows not found.
	 */
	protected void setExtSDMemory()
	{
		if (!extSdMissing)
		{
			usedMemory = extTotalMem - extAvailableMem;
			usedMemPer = usedMemory * 100 / extTotalMem;
			if (usedMemory < 1000)
				usedMemPom = String.format("%.2f MB", usedMemory);
			else if (usedMemory >= 1000)
				usedMemPom = String.format("%.2f GB", usedMemory/1000);
			if (extTotalMem < 1000)
				totalMemPom = String.format("%.2f MB", (float) extTotalMem);
			else if (extTotalMem >= 1000)
				totalMemPom = String.format("%.2f GB", (float) extTotalMem/1000);
			progress2.setProgress(Math.round(usedMemPer));
			text4.setText(getString(R.string.ext_sd) + " " + usedMemPom + "/" + totalMemPom);
		}
		else {
			progress2.setProgress(0);
			text4.setText(getString(R.string.ext_sd) + " " + getString(R.string.not_found));
		}
	}
	
	/**
	 * Same calculation for the download cache volume.
	 */
	protected void setCacheMemory()
	{
		usedMemory = cacheTotalMem - cacheAvailableMem;
		usedMemPer = usedMemory * 100 / cacheTotalMem;
		if (usedMemory < 1000)
			usedMemPom = String.format("%.2f MB", usedMemory);
		else if (usedMemory >= 1000)
			usedMemPom = String.format("%.2f GB", usedMemory/1000);
		if (cacheTotalMem < 1000)
			totalMemPom = String.format("%.2f MB", (float) cacheTotalMem);
		else if (cacheTotalMem >= 1000)
			totalMemPom = String.format("%.2f GB", (float) cacheTotalMem/1000);
		progress3.setProgress(Math.round(usedMemPer));
		text5.setText(getString(R.string.cache) + " " + usedMemPom + "/" + totalMemPom);
	}
	
	/**
	 * Its available figure comes from free blocks, which include reserved ones.
	 */
	protected void setDataMemory()
	{
		usedMemory = dataTotalMem - dataAvailableMem;
		usedMemPer = usedMemory * 100 / dataTotalMem;
		if (usedMemory < 1000)
			usedMemPom = String.format("%.2f MB", usedMemory);
		else if (usedMemory >= 1000)
			usedMemPom = String.format("%.2f GB", usedMemory/1000);
		if (dataTotalMem < 1000)
			totalMemPom = String.format("%.2f MB", (float) dataTotalMem);
		else if (dataTotalMem >= 1000)
			totalMemPom = String.format("%.2f GB", (float) dataTotalMem/1000);
		progress4.setProgress(Math.round(usedMemPer));		
		text6.setText(getString(R.string.data) + " " + usedMemPom + "/" + totalMemPom);
	}
	
	/**
	 * Same as the data volume, for the system root directory.
	 */
	protected void setSystemMemory()
	{
		usedMemory = systemTotalMem - systemAvailableMem;
		usedMemPer = usedMemory * 100 / systemTotalMem;
		if (usedMemory < 1000)
			usedMemPom = String.format("%.2f MB", usedMemory);
		else if (usedMemory >= 1000)
			usedMemPom = String.format("%.2f GB", usedMemory/1000);
		if (systemTotalMem < 1000)
			totalMemPom = String.format("%.2f MB", (float) systemTotalMem);
		else if (systemTotalMem >= 1000)
			totalMemPom = String.format("%.2f GB", (float) systemTotalMem/1000);
		progress5.setProgress(Math.round(usedMemPer));		
		text7.setText(getString(R.string.system) + " " + usedMemPom + "/" + totalMemPom);
	}
	
	//Pie chart part
	MemoryPieView PieChartView;
  Bitmap mBackgroundImage;
  ImageView mImageView;
  DisplayMetrics dMetrics;

  // pie chart overlay and size
  int overlayId;
  int pieWidth;
  /**
   * The 300 px default stays only if the orientation is neither portrait nor landscape; otherwise
   * every update overwrites it.
   */
  double pieSize = 300;
  int pieBgColor;

  // mem values
  private int usedMem;

  // pie data
  List<PieChartItem> PieData = new ArrayList<PieChartItem>(0);
  
  // update pie chart with new values
  private void updatePieView(int setFreeMem, int maxMem)
  {
  	// maxMem: full maximum memory for pie 100%
  	// Used is whatever part of the total is not free. Both values are MB ints passed in from
  	// setInfo.
  	usedMem = maxMem - setFreeMem; // the rest is ocupied
  	
  	// keep only the current free/used slices
  	PieData.clear();
  	// Two slices: index 0 is free memory in light blue and index 1 is used memory in white.
  	for (int i=0; i<2; i++) 
  	{
  		PieChartItem data = new PieChartItem();
  		if(i==0) {
  			data.count = setFreeMem;
  			data.color = getResources().getColor(R.color.light_blue);
  		}
  		else {
  			data.count = usedMem;
  			// white
  			data.color = Color.WHITE;
  		}
  		PieData.add(data);
  	}
  	
  	// pie chart overlay image
  	overlayId = R.drawable.overlay_edge;
  	
  	// get pie chart size for orientation
  	dMetrics = getResources().getDisplayMetrics();
  	pieWidth = dMetrics.widthPixels;
  	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
  		// Derived from screen width: 1080 px / 1.7 ≈ 635 px in portrait, and 1920 px / 2.5 = 768
  		// px in landscape.
  		pieSize = pieWidth/1.7;
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			pieSize = pieWidth/2.5;
		}
  	
  	// pie chart colors
  	pieBgColor = Color.TRANSPARENT; // bg transparent
  	
  	// A square ARGB bitmap of pieSize pixels, into which the chart is drawn.
  	mBackgroundImage = Bitmap.createBitmap((int) pieSize, (int) pieSize, 
  		Bitmap.Config.ARGB_8888);
  	
  	PieChartView = new MemoryPieView(getActivity());
  	PieChartView.setGeometry((int) pieSize, (int) pieSize, 10, 10, 10, 10, overlayId);
  	PieChartView.setSkinParams(pieBgColor);
  	PieChartView.setData(PieData, maxMem);
  	PieChartView.invalidate();
  	// draw pie chart view into background image
  	PieChartView.draw(new Canvas(mBackgroundImage));
  	
  	PieChartView = null;
  	
  	mImageView = new ImageView(getActivity());
  	mImageView.setBackgroundColor(pieBgColor);
  	mImageView.setImageBitmap(mBackgroundImage);
  	 
  	// add main image view to pie layout
  	LinearLayout TargetPieView = (LinearLayout) layout.findViewById(R.id.mem_pie);
  	// remove old views if exist
  	TargetPieView.removeAllViews();
  	// This runs every three seconds while resumed, so clearing first keeps a single chart image in
  	// the container.
  	TargetPieView.addView(mImageView);
  	
  }
	
	/**
	 * Shared by both file reads in getInfo; each read closes it before the next one opens.
	 */
	private RandomAccessFile reader;
	private ActivityManager activityManager;
	
	/**
	 * Every size field below holds whole MB after integer division.
	 */
	private long totalMem;
	private long freeMem;
	private long intTotalMem;
	private long intAvailableMem;
	private long extTotalMem;
	private long extAvailableMem;
	private long cacheTotalMem;
	private long cacheAvailableMem;
	private long dataTotalMem;
	private long dataAvailableMem;
	private long systemTotalMem;
	private long systemAvailableMem;
	/**
	 * Scratch values shared by the set* methods and overwritten on each call.
	 */
	private float usedMemory;
	private float usedMemPer;
	
	private String totalMemPom;
	private String usedMemPom;
	
	private RelativeLayout layout;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private TextView text5;
	private TextView text6;
	private TextView text7;
	private ProgressBar progress1;
	private ProgressBar progress2;
	private ProgressBar progress3;
	private ProgressBar progress4;
	private ProgressBar progress5;
	
	private volatile boolean runTask = true;
	/**
	 * Starts true so the first getInfo searches for the card.
	 */
	private boolean extSdMissing = true;
	
	private SharedPreferences prefs;
}
