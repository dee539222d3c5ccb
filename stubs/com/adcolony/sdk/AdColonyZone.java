/* Stand-in for AdColony's AdColonyZone. */
package com.adcolony.sdk;

public class AdColonyZone {

	private final String zoneId;

	AdColonyZone(String zoneId) {
		this.zoneId = zoneId;
	}
}
