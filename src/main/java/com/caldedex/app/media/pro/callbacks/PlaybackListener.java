package com.caldedex.app.media.pro.callbacks;

/**
 * Audio focus changes: onFocusLost tells whether playing on at a lower volume ("ducking") is
 * allowed.
 */
public interface PlaybackListener {
	void onFocusLost(boolean canDuck);
	void onFocusGained();
}
