/*
 * Scans nearby Wi-Fi networks and lists them, pairing each with a password picked at random from a
 * fixed list. Tapping a row shows that password after a timed progress dialog. onCreate starts a
 * scan and registers WifiReceiver for the scan-results broadcast. Each broadcast rebuilds the
 * WifiItem rows and a fresh WifiAdapterLol, so a network's password changes on every scan.
 * selectedItem carries the tapped row from the click listener into onCreateDialog. Startup also
 * builds the promotion helper and an ad banner.
 */
package com.norvatia.wifihacker2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {
	private WifiManager mainWifi;
	private WifiReceiver receiverWifi;
	/**
	 * Replaced by the latest scan results on each broadcast.
	 */
	private List<ScanResult> wifiList;
	private AdView adView; 
	/**
	 * Set by the item click listener just before onCreateDialog runs, which reads its SSID at
	 * once, so the dialog needs a click to have happened first.
	 */
	private WifiItem selectedItem;
	private ListView lvMain;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * the worker thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Built only for the side effects of its constructor, and the reference is dropped;
		// because the ID passed is not "0", the stats upload runs.
		new NorvaTiaPromotion(this, "201", "1.0", getString(R.string.app_name), "com.norvatia.wifihacker2013");
		lvMain = (ListView) findViewById(R.id.listView1);
		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		receiverWifi = new WifiReceiver();
		// The receiver is registered before the scan starts, so the results broadcast that
		// startScan triggers is not missed.
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		mainWifi.startScan();
		
		Context context = getApplicationContext();
		CharSequence text =  "Scanning...";
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		
        //setup admob
        adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        
        // Lookup the ad container LinearLayout
        LinearLayout layout = (LinearLayout)findViewById(R.id.adContainer);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
	
	}
	
	@Override
	protected void onPause() {
		// Paired with the registration in onResume; while paused no scan broadcast reaches the
		// receiver, so the list is not rebuilt in the background.
		unregisterReceiver(receiverWifi);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		super.onResume();
	}
	
	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	
	class WifiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {
			final ArrayList<WifiItem> itemsList = new ArrayList<WifiItem>();
			wifiList = mainWifi.getScanResults();
			for(int i = 0; i < wifiList.size(); i++){
				WifiItem wi = new WifiItem();
				ScanResult result = wifiList.get(i);
				wi.wifiSSID = result.SSID;
				wi.wifiMac = result.BSSID;
				wi.wifiSecurity = result.capabilities;
				wi.wifiStrength = String.valueOf(result.level);
				// A new random password is drawn for each network on every broadcast, so the same
				// network can show a different password after the next scan.
				wi.wifiPassword = randomPassword();
				itemsList.add(wi);
			}
			// A new adapter replaces the old one each time, so the list shows only the networks
			// from the latest scan.
			lvMain.setAdapter(new WifiAdapterLol(itemsList, MainActivity.this));
			lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	// getItemAtPosition returns the adapter's getItem, which is the WifiItem at
			    	// that position.
			    	selectedItem = (WifiItem)parent.getItemAtPosition(position);
			    	onCreateDialog().show();
			    }
			});			
		}
	}
	
	
	
	public Dialog onCreateDialog(){
		/*
		 * Shows a dialog with a progress bar that fills up, then displays
		 * the simulated password of the selected network.
		 */
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 LayoutInflater inflater = getLayoutInflater();
		 View layout = inflater.inflate(R.layout.hacking_dialog,null);
		 final TextView titleText = (TextView) layout.findViewById(R.id.textView1);
		 final ProgressBar pbProgress = (ProgressBar) layout.findViewById(R.id.progressBar1);
		 final TextView tvResult = (TextView) layout.findViewById(R.id.textView2);
		 builder.setNegativeButton("Close", null);
		 titleText.setText(selectedItem.wifiSSID);
		 tvResult.setText(R.string.hacking);
		 
		 // Start lengthy operation in a background thread
	        final WifiItem item = selectedItem;
	        pbProgress.setProgress(0);
	        // The worker sleeps 50 ms before each of 100 steps, so the bar fills in about five
	        // seconds, and only then is the password shown.
	        new Thread(new Runnable() {
	            private int mProgressStatus = 0;
	            public void run() {
	                while (mProgressStatus < 100) {
	                    // Update the progress bar

	                    try {
	                        Thread.sleep(50);
	                        // The count rises only after a successful sleep, so an interrupted
	                        // sleep is swallowed and the same step is retried.
	                        mProgressStatus++;
	                        mHandler.post(new Runnable() {
	                            public void run() {
	                                // View changes go through mHandler because widgets may only be
	                                // touched on the UI thread.
	                                pbProgress.setProgress(mProgressStatus); 
	                            }
	                        });
	                    } catch (Exception e) {
	                    }
	                }
	                mHandler.post(new Runnable() {
	                    public void run() {
	                    	tvResult.setText("Password: " + item.wifiPassword);
	                    }
	                });
	            }
	        }).start();
		 builder.setView(layout);
		 return builder.create();

	}


	
	private String randomPassword(){
		String[] passwordArray = {"teamEdward", "teamJacob", "bieber4life", "mommazboi", "imaBARBIEgirl", "careb@rez", "fluffy", "gurlpower", "boysboysboys", "sillyf#llaz", "bunn!es", "kitten$", "princess", "prettyNpink", "dasies", "fl0werp0wer", "iLUVhank", "hellokitty", "mylittlepony", "cabbagepatch", "boyz2men", "sunsh!ne", "groovyboi", "mr.snuggles", "gumdrop", "shortcake", "luvmuff1n", "puppyFace", "richardn1x0n", "iHE@RTgwb", "sizzilin", "2sxy4myshrt", "mde4spd", "c0exi$t", "worldpeace", "cutepiggiez", "jrzysh0re", "sn00kie", "wh1pcream", "leodicaprio", "r@1nb0wz", "ros!e0donnel", "gingersnap", "landoPOWER", "prisonprincess", "mr.mcfeely", "lrgrthnlife", "shapeofmyheart", "gudgrlgonbad", "elv1sl1ves", "bkstretsbak", "imnsync", "98degreez", "flowergirl", "yeswecan", "hillary2016", "obamahope", "joebiden", "hungryeyes", "timeofmylife", "pattycake", "bakersman", "cakelover", "rudolph", "misfit", "depression", "boimeetsworld", "grandma", "r0khardABS", "popeyearms", "manofsteel", "brocake", "spidermonkey", "almondjoy", "hodyixx2", "e2f5j58", "j3c9tab", "h3f9jslf", "fody9xx4", "hqjremm7", "zekrluj1", "levelup2", "santaclause", "littlelamb", "buddah123", "password", "admin", "stillsingle", "catsforever", "1a2b3c4d", "jg94nk9g90", "leeroyjenkins"};
		Random generator = new Random();
		// nextInt(length) gives an index from 0 to length − 1 inclusive, so every entry in the
		// array can be chosen.
		int randomIndex = generator.nextInt(passwordArray.length);
		return passwordArray[randomIndex];
	}
}
