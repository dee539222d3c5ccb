/*
 * Requests and releases audio focus on the music stream, and turns the system's focus-change
 * callbacks into PlaybackListener calls. requestFocus and abandonFocus return true only when
 * AudioManager answers AUDIOFOCUS_REQUEST_GRANTED. The helper registers itself as the focus
 * listener, so onAudioFocusChange hears later changes until focus is abandoned.
 */
package com.caldedex.app.media.pro.audio;

import android.content.Context;
import android.media.AudioManager;

import com.caldedex.app.media.pro.callbacks.PlaybackListener;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private AudioManager audioManager;
	private PlaybackListener listener;
	
	public AudioFocusHelper(Context context, PlaybackListener listener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}
	
	public boolean requestFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, 
				AudioManager.AUDIOFOCUS_GAIN);
	}
	
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (listener != null) {
				listener.onFocusGained();
			}
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS:
		// Permanent and transient loss both report onFocusLost(false); only the duck case passes
		// true, and other codes are ignored.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (listener != null) {
				listener.onFocusLost(false);
			} else {
				return;
			}
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (listener != null) {
				listener.onFocusLost(true);
			} else {
				return;
			}
			break;
			
		default:
			return;
		}
	}

}
