/*
 * Drives MainActivity under Robolectric against a shadowed WifiManager whose scan results are set
 * before each test. setUp loads three networks at falling signal levels. Each test starts the
 * activity, drains the main looper so posted work runs, and reads results back through the list
 * adapter or the dialog that a row click opens. The first test also checks that a scan finishing
 * while the activity is paused does not reach the list until resume, and the second waits in real
 * time for the hack dialog to finish.
 */
package com.norvatia.wifihacker2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.WifiScanResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private WifiManager wifi;

	@Before
	public void setUp() {
		// Results are set on this instance's shadow, and the assertions below expect the activity
		// to read them.
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Levels -60, -70 and -80 give the three row colours asserted in the first test.
		scan("HomeNet", -60, "CafeNet", -70, "FarNet", -80);
	}

	/**
	 * Takes alternating SSID strings and Integer levels. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last level, and a wrong type throws
	 * ClassCastException. Each BSSID ends in the even pair index, so HomeNet, CafeNet and FarNet
	 * get 00, 02 and 04; from the sixth pair on, the suffix grows to three digits ("010").
	 */
	private void scan(Object... ssidsAndLevels) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < ssidsAndLevels.length; i += 2) {
			results.add(new WifiScanResultBuilder()
					.setWifiSsid(WifiSsid.fromBytes(((String) ssidsAndLevels[i]).getBytes()))
					.setBssid("00:11:22:33:44:0" + i)
					.setCapabilities("[WPA2-PSK-CCMP][ESS]")
					.setRssi((Integer) ssidsAndLevels[i + 1])
					.build());
		}
		// Replaces the whole result list, so a later call drops earlier networks, which the resume
		// check relies on.
		shadowOf(wifi).setScanResults(results);
	}

	/**
	 * Builds the row with no recycled view and checks the SSID, the BSSID, the fixed capabilities
	 * string and the colour view's solid background. The cast fails if that background is not a
	 * ColorDrawable.
	 */
	private static void assertRow(ListView list, int position, String ssid, String mac, String color) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(ssid, ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		assertEquals(mac, ((TextView) row.findViewById(R.id.textView2)).getText().toString());
		assertEquals("[WPA2-PSK-CCMP][ESS]", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
		assertEquals(Color.parseColor(color), ((ColorDrawable) row.findViewById(R.id.colorView).getBackground()).getColor());
	}

	@Test
	public void startListsScannedNetworksAndFollowsPauseAndResume() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Drains work posted during setup, including the scan handling and the toast, before
		// anything is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Scanning...", ShadowToast.getTextOfLatestToast());
		LinearLayout ads = (LinearLayout) activity.findViewById(R.id.adContainer);
		assertTrue(ads.getChildAt(0) instanceof AdView);

		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(3, list.getAdapter().getCount());
		assertRow(list, 0, "HomeNet", "00:11:22:33:44:00", "#66cc00");
		assertRow(list, 1, "CafeNet", "00:11:22:33:44:02", "#ffcc00");
		assertRow(list, 2, "FarNet", "00:11:22:33:44:04", "#990000");

		// While the activity is paused, a new single-network scan must not reach the list, so the
		// count stays at the three rows from setUp.
		controller.pause();
		scan("OtherNet", -50);
		wifi.startScan();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());

		// After resume, another scan delivers the same one-network result, and the list shrinks to
		// it.
		controller.resume();
		wifi.startScan();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		controller.pause().stop().destroy();
	}

	@Test
	public void tappingARowPlaysTheHackAndShowsAPassword() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// Position 1 is CafeNet, the second-strongest network from setUp.
		shadowOf(list).performItemClick(1);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("CafeNet", ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		TextView result = (TextView) dialog.findViewById(R.id.textView2);
		// Right after the click, the result line shows the hacking text because the outcome is not
		// there yet.
		assertEquals(activity.getString(R.string.hacking), result.getText().toString());
		ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progressBar1);
		// The outcome appears only after real time passes. The loop sleeps and drains the main
		// looper until the text starts with "Password: " or 15 seconds pass; on timeout the
		// asserts below fail instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!result.getText().toString().startsWith("Password: ") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(100, progress.getProgress());
		// The shown password must match the one held on the tapped item, and it must not be empty.
		WifiItem item = (WifiItem) list.getAdapter().getItem(1);
		assertEquals("Password: " + item.wifiPassword, result.getText().toString());
		assertTrue(item.wifiPassword.length() > 0);
	}
}
