/* Stand-in for the consent SDK's ConsentStatus. */
package com.google.ads.consent;

public enum ConsentStatus {
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
