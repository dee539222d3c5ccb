/*
 * Stand-in for the consent SDK's ConsentInformation. No ad server is reachable, so the user's
 * location is unknown (treated as in the EEA) and the status is the one the app set, kept on the
 * device; UNKNOWN until the app sets one.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

	private static ConsentInformation instance;
	private final SharedPreferences prefs;

	private ConsentInformation(Context context) {
		prefs = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
	}

	public static synchronized ConsentInformation getInstance(Context context) {
		if (instance == null) instance = new ConsentInformation(context.getApplicationContext());
		return instance;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onConsentInfoUpdated(getConsentStatus());
			}
		});
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return true;
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus status) {
		prefs.edit().putString("status", status.name()).apply();
	}
}
