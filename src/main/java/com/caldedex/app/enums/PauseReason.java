/*
 * Lists reasons for pausing, each paired with an integer code from 0 to 5.
 */
package com.caldedex.app.enums;

public enum PauseReason {

	UNKNOWN(0),
	AUDIO_FOCUS_LOSS(1),
	CALL_STATE_CHANGE(2),
	NETWORK_STATE_CHANGE(3),	
	USER_INITIATED(4),
	HEADSET_UNPLUGGED(5);
	
	private final int code;

	PauseReason(int code) {
		this.code = code;
	}
	
}
