/* Stand-in for the PayPal SDK's PayPalPayment: amount, currency, description, intent and custom data. */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class PayPalPayment implements Parcelable {

	private final BigDecimal amount;
	private final String currencyCode, shortDescription, paymentIntent;
	private String custom;

	public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.shortDescription = shortDescription;
		this.paymentIntent = paymentIntent;
	}

	public PayPalPayment custom(String custom) {
		this.custom = custom;
		return this;
	}

	public String getPaymentIntent() {
		return paymentIntent;
	}

	/** A payment can be sent when it has a positive amount, a currency and a description. */
	public boolean isProcessable() {
		// Only the sign and a three-letter currency are checked; the PayPal SDK also validates the
		// currency code and the amount's decimal places.
		return amount != null && amount.signum() > 0 && currencyCode != null && currencyCode.length() == 3
				&& shortDescription != null && !shortDescription.isEmpty();
	}

	public JSONObject toJSONObject() {
		try {
			return new JSONObject().put("amount", amount.toPlainString()).put("currency_code", currencyCode)
					.put("short_description", shortDescription).put("intent", paymentIntent).putOpt("custom", custom);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(amount.toPlainString());
		out.writeString(currencyCode);
		out.writeString(shortDescription);
		out.writeString(paymentIntent);
		out.writeString(custom);
	}

	public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
		public PayPalPayment createFromParcel(Parcel in) {
			return new PayPalPayment(new BigDecimal(in.readString()), in.readString(), in.readString(), in.readString()).custom(in.readString());
		}

		public PayPalPayment[] newArray(int size) {
			return new PayPalPayment[size];
		}
	};
}
