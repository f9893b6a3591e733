/*
 * Does all its work from the constructor. It records device and app details, posts a usage report
 * in the background, and on certain launch counts shows a rating prompt or asks a server about
 * updates. Launch state lives in the "prefs" shared preferences: "stat_first_run" marks whether a
 * first launch already happened, and "run_count" counts constructions. Both network calls run as
 * AsyncTasks that swallow their failures. The update dialog is shown from onPostExecute on the UI
 * thread, and both dialogs are built on the Context passed in.
 */
package com.norvatia.wifihacker2013;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NorvaTiaPromotion {
	
	private Context context;
	private String androidVersion;
	private String deviceName;
	private String applicationID;
	private String applicationVersion;
	private int run_count = 0;
	private String applicationName;
	/**
	 * 1 when a market app handler is installed, else 0; it is sent with the update check and gates
	 * the rating prompt.
	 */
	private int gPlayCode = 0;
	private String packageName;
	/**
	 * "1" only on the very first construction for this install and "0" afterwards; it is sent as
	 * the "i" form field.
	 */
	private String installCode;
	
	public NorvaTiaPromotion(Context context, String applicationID, String applicationVersion, String applicationName, String packageName){

		this.context = context;
		this.applicationID = applicationID;
		this.applicationVersion = applicationVersion;
		this.applicationName = applicationName;
		this.packageName = packageName;
		this.androidVersion = Build.VERSION.RELEASE;
		this.deviceName = Build.MODEL;
		
		if(this.hasGooglePlayMarket()){
			this.gPlayCode = 1;
		}
		
		SharedPreferences app_preferences = context.getSharedPreferences("prefs", 0);
		// A missing key reads as "0", so the first launch finds "0" and writes "1"; commit writes
		// synchronously, so the next launch sees the flag.
		if(app_preferences.getString("stat_first_run", "0").contentEquals("0")){
			SharedPreferences.Editor editor2 = app_preferences.edit();
			editor2.putString("stat_first_run", "1");
			editor2.commit();
			this.installCode = "1";
		}else{
			this.installCode = "0";
		}
		
		// An application ID of "0" turns off the stats upload.
		if(!applicationID.contentEquals("0")){
			new uploadStats().execute();
		}
		
		// The stored count is read before it is incremented, so a stored 5 means this is the sixth
		// construction; the rating prompt therefore appears at most once per install.
		this.run_count = app_preferences.getInt("run_count", 0);
		if(gPlayCode == 1 && !packageName.contentEquals("0") && this.run_count == 5){
			this.ping_for_rate();
		}
		
		// Once the stored count is above 10 (from the twelfth construction on), the update check
		// runs on every launch.
		if(this.run_count > 10){
			new checkForUpdate().execute();
		}

		// The count has no upper limit and grows by one on each construction.
		this.run_count = this.run_count + 1;

		SharedPreferences.Editor editor2 = app_preferences.edit();
		editor2.putInt("run_count", this.run_count);
		editor2.commit();
		
	}
	
    /**
     * Posts six form-encoded fields to the stats endpoint and ignores the response. Any exception
     * is swallowed, and the connection manager is shut down whether or not the request succeeded.
     */
    private class uploadStats extends AsyncTask<String, Void, String> {
	     protected String doInBackground(final String... args) {
			    String url = "http://stats.publisher.example/app_resources/log_market_stat.php";
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(url);
			    try {
			        // The capacity of 2 is only an initial size; the list grows to hold all six
			        // pairs.
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("os", "1"));
			        nameValuePairs.add(new BasicNameValuePair("osv", androidVersion));
			        nameValuePairs.add(new BasicNameValuePair("d", deviceName));
			        nameValuePairs.add(new BasicNameValuePair("a", applicationID));
			        nameValuePairs.add(new BasicNameValuePair("av", applicationVersion));
			        nameValuePairs.add(new BasicNameValuePair("i", installCode));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			        httpclient.execute(httppost);
			    } catch (Exception e) {
			    }
			    httpclient.getConnectionManager().shutdown();
			    return "";
			}

	     protected void onPostExecute(final String feed) {

	     }
	}
	
    
    /**
     * Sends a GET request carrying the app ID, version and gPlayCode, and reads the first line of
     * the reply. The result is "fail" when any exception occurs before that line is read.
     */
    private class checkForUpdate extends AsyncTask<String, Void, String> {
	     protected String doInBackground(final String... args) {
			    String response = "fail";
			    try {
			        URL updateUrl = new URL("http://stats.publisher.example/app_resources/check_for_updates.php?app=" + applicationID + "&v=" + applicationVersion + "&gp=" + gPlayCode);
			        URLConnection conn = updateUrl.openConnection();
		            BufferedReader in = new BufferedReader(
		            new InputStreamReader(conn.getInputStream()));
		            try {
		            	// readLine returns null on an empty body; onPostExecute skips a null
		            	// result.
		            	response = in.readLine();
		            } finally {
		            	in.close();
		            }
			    } catch (Exception e) {
			    }
			    return response;
			}

	     protected void onPostExecute(final String result) {
	    	 if(result!=null){
				    	 // "fail" and "current" both mean no dialog; any other non-blank line is
				    	 // treated as a URI to open. For example, "current" shows nothing, and a
				    	 // line of spaces trims to length 0 and returns.
				    	 if (!result.contentEquals("fail") && !result.contentEquals("current")){
							 	if(result.trim().length() < 1){
							 		return;
							 	}
							 	AlertDialog.Builder builder = new AlertDialog.Builder(context);           	
								builder.setTitle("Update Available");
								builder.setCancelable(true);
								builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The server's line is used directly as the intent data,
										// so the handler is whatever app claims that URI.
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
										context.startActivity(goToMarket);
										return;
									}
								});
								
								builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										return;
									}
								});
								
								builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
									public void onCancel(DialogInterface dialog) {
										return;
									}
								});
								builder.setMessage("There is an update available for this app!  Download?");
								final AlertDialog alert = builder.create();
								alert.show();
						 }
	    	 }
	     }
	}
	
	/**
	 * Shows the rating prompt; only the positive button acts, opening the market details page for
	 * packageName, while the other button and cancel just dismiss it.
	 */
	private void ping_for_rate(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);           	
		builder.setTitle("Please Rate " + applicationName);
		builder.setCancelable(true);
		builder.setPositiveButton("Sure thing!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("market://details?id=" + packageName);   
				intent.setData(uri);   
				context.startActivity(intent);	
				return;
			}
		});
		
		builder.setNegativeButton("No way, loser!", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				return;
			}
		});
		
		builder.setMessage("Hi!  Thanks for using " + this.applicationName + ".  Would you please rate/comment it in the Android Market for me?  I'd love you forever.  Also, I update frequently, so leave suggestions in the market on how to improve the app.  Thanks!");
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns true if any handler's package name contains the market app's package; the loop keeps
	 * going after a match but the result does not change.
	 */
	public boolean hasGooglePlayMarket() { 
        List<ResolveInfo> rs = getMarketHandlers(); 
        boolean b = false;

        for (ResolveInfo r : rs) { 
                if (r.activityInfo.packageName.indexOf("com.android.vending") != -1){
                	b = true;
                }
        } 
		return b;
	} 
	
	/**
	 * Asks the package manager which activities can view a market search URI; flag 0 adds no match
	 * filtering.
	 */
	public List<ResolveInfo> getMarketHandlers() { 
	        PackageManager pm = context.getPackageManager(); 

	        Intent i = new Intent(); 
	        i.setAction(Intent.ACTION_VIEW); 
	        i.setData(Uri.parse("market://search?q=foo")); 
	        return pm.queryIntentActivities(i, 0); 

	}
}
