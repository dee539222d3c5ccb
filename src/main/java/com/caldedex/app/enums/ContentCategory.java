/*
 * Lists content categories with integer codes 0 to 4.
 */
package com.caldedex.app.enums;

public enum ContentCategory {

	GENERAL(0),
	ANNOUNCEMENT(1),
	SPORTS(2),
	NEWS(3),
	UPDATE_AVAILABLE(4);

	private final int code;

	ContentCategory(int code) {
		this.code = code;
	}

}
