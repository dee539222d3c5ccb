/*
 * Stand-in for the PayPal SDK's PayPalFuturePaymentActivity. No payment service is reachable: it
 * answers unpaid (RESULT_CANCELED). Only a test's own call to answerNextWith makes the next consent
 * return that authorization; nothing here grants a subscription.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayPalFuturePaymentActivity extends Activity {

	public static final String EXTRA_RESULT_AUTHORIZATION = "com.paypal.android.sdk.authorization";
	private static PayPalAuthorization nextAuthorization;

	public static void answerNextWith(PayPalAuthorization authorization) {
		nextAuthorization = authorization;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (nextAuthorization != null) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_AUTHORIZATION, nextAuthorization));
		} else {
			setResult(RESULT_CANCELED);
		}
		nextAuthorization = null;
		finish();
	}
}
