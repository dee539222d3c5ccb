/*
 * Stand-in for the Cast framework's RemoteMediaClient: the media player of a Cast session. It keeps
 * the MediaInfo it is given, its player state and position, and tells its callbacks of changes.
 */
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {

	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;
	public static final int IDLE_REASON_NONE = 0;
	public static final int IDLE_REASON_CANCELED = 2;

	private final List<Callback> callbacks = new ArrayList<Callback>();
	private MediaInfo mediaInfo;
	private int playerState = PLAYER_STATE_IDLE;
	private int idleReason = IDLE_REASON_NONE;
	private long position;
	private long playingSince;

	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public int getPlayerState() {
		return playerState;
	}

	public int getIdleReason() {
		return idleReason;
	}

	public boolean isPlaying() {
		return playerState == PLAYER_STATE_PLAYING;
	}

	public boolean isPaused() {
		return playerState == PLAYER_STATE_PAUSED;
	}

	public boolean isBuffering() {
		return playerState == PLAYER_STATE_BUFFERING;
	}

	public long getApproximateStreamPosition() {
		return playerState == PLAYER_STATE_PLAYING ? position + SystemClock.elapsedRealtime() - playingSince : position;
	}

	/**
	 * The Cast SDK sends load, play, pause and stop to the receiver and returns a PendingResult.
	 * In this stub they change the state at once and run the callbacks before returning.
	 */
	public void load(MediaInfo info, MediaLoadOptions options) {
		mediaInfo = info;
		position = options.getPlayPosition();
		for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onMetadataUpdated();
		setState(options.getAutoplay() ? PLAYER_STATE_PLAYING : PLAYER_STATE_PAUSED, IDLE_REASON_NONE);
	}

	public void play() {
		if (mediaInfo != null) setState(PLAYER_STATE_PLAYING, IDLE_REASON_NONE);
	}

	public void pause() {
		if (mediaInfo != null) setState(PLAYER_STATE_PAUSED, IDLE_REASON_NONE);
	}

	public void togglePlayback() {
		if (isPlaying()) pause();
		else play();
	}

	public void stop() {
		if (mediaInfo != null) setState(PLAYER_STATE_IDLE, IDLE_REASON_CANCELED);
	}

	/** A null callback is ignored. */
	public void registerCallback(Callback callback) {
		if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
	}

	public void unregisterCallback(Callback callback) {
		callbacks.remove(callback);
	}

	private void setState(int state, int reason) {
		position = getApproximateStreamPosition();
		playingSince = SystemClock.elapsedRealtime();
		playerState = state;
		idleReason = reason;
		for (Callback callback : new ArrayList<Callback>(callbacks)) callback.onStatusUpdated();
	}

	public abstract static class Callback {
		public void onStatusUpdated() {
		}

		public void onMetadataUpdated() {
		}

		public void onQueueStatusUpdated() {
		}

		public void onPreloadStatusUpdated() {
		}

		public void onSendingRemoteMediaRequest() {
		}

		public void onAdBreakStatusUpdated() {
		}
	}
}
