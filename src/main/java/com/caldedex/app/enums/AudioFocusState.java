package com.caldedex.app.enums;

/**
 * Codes follow the declaration order, starting at 0.
 */
public enum AudioFocusState {

	UNKNOWN(0),
	FOCUSED(1),
	NO_FOCUS_CAN_DUCK(2),	// We don't have audio focus, but can play at a low volume ("ducking")
	NO_FOCUS_NO_DUCK(3);	// We don't have focus and can't duck

	private final int code;

	AudioFocusState(int code) {
		this.code = code;
	}
	
}
