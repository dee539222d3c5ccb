/*
 * Wraps MediaPlayer so its current lifecycle phase can be queried. The overridden control methods
 * record the new phase after the platform call returns. The player also registers itself as its
 * own listener, so prepared, info, error and completion events update the phase too, and each
 * event is then forwarded to the ItemListener. That listener is held through a weak reference so
 * the player does not keep it alive. If a platform call throws, the state keeps its previous
 * value.
 */
package com.caldedex.app.media.pro;

import android.media.MediaPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.caldedex.app.media.pro.callbacks.ItemListener;

public class StatefulPlayer extends MediaPlayer implements
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnInfoListener,
	MediaPlayer.OnPreparedListener {

	private WeakReference<ItemListener> owner;
	// state codes: -79000 idle, -79001 data source set, -79002 preparing, -79003 prepared,
	// -79004 buffering, -79005 playing, -79006 paused, -79007 stopped, -79008 error,
	// -79009 completed, -79010 released
	private int state;
	
	public StatefulPlayer(ItemListener itemListener) {
		owner = new WeakReference<ItemListener>(itemListener);
		state = -79000;
		setOnBufferingUpdateListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnInfoListener(this);
		setOnPreparedListener(this);
	}

	public int getState() {
		return state;
	}

	public boolean isIdle() {
		return state == -79000;
	}

	public boolean isDataSourceSet() {
		return state == -79001;
	}

	public boolean isStopped() {
		return state == -79007;
	}

	public boolean isPaused() {
		return state == -79006;
	}

	public boolean isPreparing() {
		return state == -79002;
	}

	public boolean isPrepared() {
		return state == -79003;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percentLoaded) {
		if (owner != null) {
			ItemListener itemListener = owner.get();
			if (itemListener != null) {
				// The cast holds because the constructor registers these callbacks on this
				// instance.
				itemListener.onBufferingUpdate((StatefulPlayer) mediaPlayer, percentLoaded);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		state = -79009;
		if (owner != null) {
			ItemListener itemListener = owner.get();
			if (itemListener != null) {
				itemListener.onCompletion((StatefulPlayer) mediaPlayer);
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		state = -79008;
		if (owner != null) {
			ItemListener itemListener = owner.get();
			if (itemListener != null) {
				itemListener.onError((StatefulPlayer) mediaPlayer, what, extra);
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		switch (what) {
			case MEDIA_INFO_BUFFERING_START:
				state = -79004;
				break;
			// The end of buffering moves to playing only if playback is running; otherwise the
			// state stays at the buffering code.
			case MEDIA_INFO_BUFFERING_END:
				if (isPlaying()) {
					state = -79005;
				}
				break;
		}
		if (owner != null) {
			ItemListener itemListener = owner.get();
			if (itemListener != null) {
				itemListener.onInfo((StatefulPlayer) mediaPlayer, what, extra);
			}
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		state = -79003;
		if (owner != null) {
			ItemListener itemListener = owner.get();
			if (itemListener != null) {
				itemListener.onPrepared((StatefulPlayer) mediaPlayer);
			}
		}
	}

	@Override
	public void pause() {
		super.pause();
		state = -79006;
	}

	@Override
	public void prepare() throws IOException {
		super.prepare();
		state = -79003;
	}

	@Override
	public void prepareAsync() {
		super.prepareAsync();
		// Marks preparing; onPrepared later moves the state to prepared.
		state = -79002;
	}

	@Override
	public void release() {
		super.release();
		state = -79010;
	}

	@Override
	public void reset() {
		super.reset();
		state = -79000;
	}

	@Override
	public void setDataSource(String path) throws IOException {
		super.setDataSource(path);
		state = -79001;
	}

	@Override
	public void start() {
		super.start();
		// Records playing only when isPlaying confirms it; otherwise the previous state is kept.
		if (isPlaying()) {
			state = -79005;
		}
	}

	@Override
	public void stop() {
		super.stop();
		state = -79007;
	}
	
}
