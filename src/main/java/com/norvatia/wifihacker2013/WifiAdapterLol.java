/*
 * Turns each WifiItem into a list row that shows SSID, BSSID and capabilities, with a color bar
 * for signal strength. Rows reuse convertView when given, and an item's ID is its position.
 */
package com.norvatia.wifihacker2013;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiAdapterLol extends BaseAdapter {
	private ArrayList<WifiItem> data;
	Context c;
	
	 WifiAdapterLol(ArrayList<WifiItem> data, Context c){
			this.data = data;
			this.c = c;
		}

		@Override
		public int getCount() {
			return data.size();		
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.wifi_item, null);
			}

			TextView tvWifiInfo = (TextView) v.findViewById(R.id.textView1);
			TextView tvWifiMAC = (TextView) v.findViewById(R.id.textView2);
			TextView tvWifiSecurity = (TextView) v.findViewById(R.id.textView3);
			View colorMeter = v.findViewById(R.id.colorView);

			WifiItem wx  = data.get(position);
			
			// wifiStrength holds the level as a decimal string, so removing the prefix leaves it
			// unchanged, and parseInt throws on anything non-numeric. For example, -55 gives
			// green, -70 yellow and -85 red; -60 counts as green and -80 as red, so every level
			// gets exactly one color.
			int wifiStrengthLevel = Integer.parseInt(wx.wifiStrength.replace("level: ", "").trim());
			if(wifiStrengthLevel >= -60){
				colorMeter.setBackgroundColor(Color.parseColor("#66cc00"));
			}
			if(wifiStrengthLevel < -60 && wifiStrengthLevel > -80){
				colorMeter.setBackgroundColor(Color.parseColor("#ffcc00"));
			}
			if(wifiStrengthLevel <= -80){
				colorMeter.setBackgroundColor(Color.parseColor("#990000"));
			}
			
			// These replace calls leave the plain scan values unchanged when the prefixes are
			// absent.
			tvWifiInfo.setText(wx.wifiSSID.replace("SSID: ", ""));
			tvWifiMAC.setText(wx.wifiMac.replace("BSSID: ", ""));
			tvWifiSecurity.setText(wx.wifiSecurity.replace("capabilities: ", ""));
			
			return v;
		}
}
