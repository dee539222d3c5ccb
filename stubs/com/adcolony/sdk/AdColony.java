/*
 * Stand-in for the AdColony SDK. No ad network is reachable here: configuration is accepted for a
 * non-empty app and zone id, and every interstitial request is reported as not filled.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {

	private static final Set<String> zones = new HashSet<String>();

	public static boolean configure(Activity activity, String appId, String... zoneIds) {
		if (activity == null || appId == null || appId.isEmpty() || zoneIds.length == 0) return false;
		for (String zone : zoneIds) if (zone == null || zone.isEmpty()) return false;
		zones.addAll(Arrays.asList(zoneIds));
		return true;
	}

	public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
		if (!zones.contains(zoneId) || listener == null) return false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onRequestNotFilled(new AdColonyZone(zoneId));
			}
		});
		return true;
	}
}
