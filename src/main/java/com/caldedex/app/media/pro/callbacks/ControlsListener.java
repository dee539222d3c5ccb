package com.caldedex.app.media.pro.callbacks;

import android.view.View;
import android.widget.SeekBar;

public interface ControlsListener {
	void setVolume(int volume);
	/**
	 * Follows the SeekBar change callback: fromUser separates user drags from programmatic
	 * progress updates.
	 */
	void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser);
	void onPlayPauseButtonClick(View v);
	void onStopped();
}
