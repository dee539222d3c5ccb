/* Stand-in for the PayPal SDK's PaymentConfirmation: the payment and PayPal's response to it. */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {

	private final PayPalPayment payment;
	private final String paymentId;

	public PaymentConfirmation(PayPalPayment payment, String paymentId) {
		this.payment = payment;
		this.paymentId = paymentId;
	}

	public PayPalPayment getPayment() {
		return payment;
	}

	public JSONObject toJSONObject() {
		try {
			// The state is always approved here; the SDK instead reports the state from PayPal's
			// response.
			return new JSONObject().put("response", new JSONObject().put("id", paymentId)
					.put("intent", payment.getPaymentIntent()).put("state", "approved"));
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
		out.writeParcelable(payment, flags);
		out.writeString(paymentId);
	}

	public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
		public PaymentConfirmation createFromParcel(Parcel in) {
			return new PaymentConfirmation((PayPalPayment) in.readParcelable(PayPalPayment.class.getClassLoader()), in.readString());
		}

		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
