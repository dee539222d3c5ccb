/* Stand-in for the Cast framework's CastOptions: the receiver id and media options. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {

	/**
	 * No getter for this id here, unlike the Cast SDK's getReceiverApplicationId.
	 */
	private String receiverApplicationId;
	private CastMediaOptions castMediaOptions;

	public static class Builder {
		private final CastOptions options = new CastOptions();

		public Builder setReceiverApplicationId(String id) {
			options.receiverApplicationId = id;
			return this;
		}

		public Builder setCastMediaOptions(CastMediaOptions mediaOptions) {
			options.castMediaOptions = mediaOptions;
			return this;
		}

		public CastOptions build() {
			return options;
		}
	}
}
