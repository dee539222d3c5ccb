/*
 * Stand-in for the PayPal SDK's PaymentActivity. No payment service is reachable: it answers
 * unpaid (RESULT_CANCELED). Only a test's own call to answerNextWith makes the next payment return
 * that confirmation; nothing here grants a subscription.
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	private static PaymentConfirmation nextConfirmation;

	public static void answerNextWith(PaymentConfirmation confirmation) {
		nextConfirmation = confirmation;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (nextConfirmation != null && getIntent().hasExtra(EXTRA_PAYMENT)) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, nextConfirmation));
		} else {
			setResult(RESULT_CANCELED);
		}
		nextConfirmation = null;
		finish();
	}
}
