package com.caldedex.app.media.pro.callbacks;

/**
 * setActive takes the new state as a flag, so one method covers both switching on and switching
 * off.
 */
public interface PlaybackListener {
	void setActive(boolean active);
	void release();
}
