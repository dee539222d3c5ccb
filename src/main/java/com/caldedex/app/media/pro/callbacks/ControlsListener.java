package com.caldedex.app.media.pro.callbacks;

import android.view.View;
import android.widget.SeekBar;

public interface ControlsListener {
	/**
	 * The controls were shown (View.VISIBLE) or hidden (View.GONE).
	 */
	void onControlsVisibilityChanged(int visibility);
	/**
	 * Follows the SeekBar change callback: fromUser separates user drags from programmatic
	 * progress updates.
	 */
	void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser);
	void onPlayPauseButtonClick(View v);
	/**
	 * The controls ask for the current position, which the listener hands back through setPosition.
	 */
	void onPositionRequested();
}
