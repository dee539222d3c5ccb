/* Stand-in for the PayPal SDK's PayPalService: keeps the configuration it is started with. */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";
	static PayPalConfiguration configuration;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only stores the configuration; the SDK's service also contacts PayPal.
		if (intent != null && intent.hasExtra(EXTRA_PAYPAL_CONFIGURATION)) configuration = intent.getParcelableExtra(EXTRA_PAYPAL_CONFIGURATION);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
