/*
 * Records the outcome of a PayPal payment confirmation. If the payment was cancelled or cannot be
 * processed, only the provider, an empty memo and reference, the type "subscription" and planId as
 * the payment id are set. Otherwise the response id replaces the payment id and also becomes the
 * sale id. A "sale" intent switches the type to "manage", and amount and currency come from the
 * payment's JSON.
 */
package com.caldedex.app.payment;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONObject;

public class SubscriptionInfo {

	private String provider;
	private String type = "subscription";
	private String reference;
	private String memo;
	private String paymentId;
	private String saleId;
	private String currency;
	private String amount;

	public SubscriptionInfo(PaymentConfirmation confirm, boolean cancelled, String planId) {
		this.paymentId = planId;
		this.provider = "PayPal";
		this.memo = "";
		this.reference = "";

		if(cancelled == false) {
			// confirm must be non-null whenever cancelled is false, or this line throws.
			PayPalPayment payment = confirm.getPayment();

			if(payment.isProcessable()) {
				JSONObject confirmation = confirm.toJSONObject();

				if(confirmation != null) {
					JSONObject response = confirmation.optJSONObject("response");

					if(response != null) {
						// optString returns an empty string when id is missing, and that empty
						// string replaces planId.
						this.paymentId = response.optString("id");
						this.saleId = this.paymentId;

						String intent = response.optString("intent");

						// Any intent other than "sale" leaves the type as "subscription".
						if(intent != null && intent.equals("sale")) {
							this.type = "manage";
						}
					}
				}

				// Missing amount or currency_code keys give empty strings, not null.
				JSONObject amount = payment.toJSONObject();

				if(amount != null) {
					this.amount = amount.optString("amount");
					this.currency = amount.optString("currency_code");
				}
			}
		}
	}

	public String getProvider() {
		return provider;
	}

	public String getType() {
		return type;
	}

	public String getReference() {
		return reference;
	}

	public String getMemo() {
		return memo;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public String getSaleId() {
		return saleId;
	}

	public String getCurrency() {
		return currency;
	}

	public String getAmount() {
		return amount;
	}
}
