/*
 * Declares calls that show a status message and later hide it.
 */
package com.caldedex.app.media.pro.callbacks;

public interface StatusListener {
	void showMessage(String message);
	void hideMessage();
}
