/* Stand-in for the PayPal SDK's PayPalConfiguration: the merchant settings handed to its screens. */
package com.paypal.android.sdk.payments;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class PayPalConfiguration implements Parcelable {

	private String environment, clientId, languageOrLocale, merchantName;
	private Uri privacyPolicyUri, userAgreementUri;

	public PayPalConfiguration() {
	}

	private PayPalConfiguration(Parcel in) {
		environment = in.readString();
		clientId = in.readString();
		languageOrLocale = in.readString();
		merchantName = in.readString();
		privacyPolicyUri = in.readParcelable(Uri.class.getClassLoader());
		userAgreementUri = in.readParcelable(Uri.class.getClassLoader());
	}

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public PayPalConfiguration languageOrLocale(String languageOrLocale) {
		this.languageOrLocale = languageOrLocale;
		return this;
	}

	public PayPalConfiguration merchantName(String merchantName) {
		this.merchantName = merchantName;
		return this;
	}

	public PayPalConfiguration merchantPrivacyPolicyUri(Uri uri) {
		this.privacyPolicyUri = uri;
		return this;
	}

	public PayPalConfiguration merchantUserAgreementUri(Uri uri) {
		this.userAgreementUri = uri;
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(environment);
		out.writeString(clientId);
		out.writeString(languageOrLocale);
		out.writeString(merchantName);
		out.writeParcelable(privacyPolicyUri, flags);
		out.writeParcelable(userAgreementUri, flags);
	}

	public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
		public PayPalConfiguration createFromParcel(Parcel in) {
			return new PayPalConfiguration(in);
		}

		public PayPalConfiguration[] newArray(int size) {
			return new PayPalConfiguration[size];
		}
	};
}
