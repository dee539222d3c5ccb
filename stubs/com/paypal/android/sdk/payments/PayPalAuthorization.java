/* Stand-in for the PayPal SDK's PayPalAuthorization: the code of a future-payment consent. */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPalAuthorization implements Parcelable {

	private final String authorizationCode;

	public PayPalAuthorization(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(authorizationCode);
	}

	public static final Creator<PayPalAuthorization> CREATOR = new Creator<PayPalAuthorization>() {
		public PayPalAuthorization createFromParcel(Parcel in) {
			return new PayPalAuthorization(in.readString());
		}

		public PayPalAuthorization[] newArray(int size) {
			return new PayPalAuthorization[size];
		}
	};
}
