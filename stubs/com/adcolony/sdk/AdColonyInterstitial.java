/* Stand-in for AdColony's AdColonyInterstitial; the stand-in never fills one. */
package com.adcolony.sdk;

public class AdColonyInterstitial {

	public boolean show() {
		return false;
	}

	public boolean destroy() {
		return true;
	}
}
