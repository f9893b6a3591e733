/*
 * Plain holder for one scanned network's display strings and its assigned password.
 */
package com.norvatia.wifihacker2013;

public class WifiItem {

	public String wifiSSID;
	public String wifiMac;
	public String wifiSecurity;
	public String wifiStrength;
	public String wifiPassword;
}
