/* Stand-in for the Google Cast SDK's CastDevice: the receiver a session is connected to. */
package com.google.android.gms.cast;

import java.net.Inet4Address;

public class CastDevice {

	private final String deviceId;
	private final String friendlyName;
	private final Inet4Address ipAddress;

	public CastDevice(String deviceId, String friendlyName, Inet4Address ipAddress) {
		this.deviceId = deviceId;
		this.friendlyName = friendlyName;
		this.ipAddress = ipAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public Inet4Address getIpAddress() {
		return ipAddress;
	}
}
