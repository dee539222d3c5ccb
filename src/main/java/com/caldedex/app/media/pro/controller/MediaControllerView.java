/*
 * Builds an on-screen playback bar with play/pause, a seek bar, position and duration labels and a
 * loading spinner; it adds itself to an anchor ViewGroup and forwards user input to a
 * ControlsListener. setAnchorView must come first, because it inflates and binds the layout and
 * attaches the bar. show and hide then add or remove this view from the anchor. A weakly held
 * Handler drives two messages: MSG_REFRESH asks the listener for the position about once a second
 * while the bar is shown, and MSG_FADE hides it after a timeout. Position and duration come in
 * through setPosition and setCounterDuration, and setPlayState decides whether the bar may
 * auto-hide.
 */
package com.caldedex.app.media.pro.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.callbacks.ControlsListener;
import com.caldedex.app.util.TimeUtils;

import java.lang.ref.WeakReference;

public class MediaControllerView extends FrameLayout {

	private View controllerView;
	private ViewGroup anchorView;
	private TextView durationView;
	private ImageView endTimeInfiniteView;
	private ImageView playPauseButton;
	private FrameLayout playPauseHolder;
	private TextView positionView;
	private ProgressBar progressBar;
	private SeekBar seekBar;
	
	private ControlsListener eventListener;
	
	/**
	 * releaseViews sets this to null and nothing in this class recreates it, so after reset no
	 * fade or refresh messages are scheduled.
	 */
	private Handler handler = new MediaControllerHandler(this);

	/**
	 * True while the user drags the seek bar; it freezes updatePosition and stops the refresh loop
	 * from rescheduling itself.
	 */
	private boolean dragging = false;
	private boolean shown = false;
	
	/**
	 * Holds one of the STATE_ values; hide checks it so that paused or idle controls never
	 * auto-hide.
	 */
	private int playState = STATE_IDLE;
	private int counterDuration = 0;
	private int position = 0;
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (eventListener != null) {
				eventListener.onSeekChanged(seekBar, progress, fromUser);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Refreshes stop during a drag so that polled positions do not move the thumb under
			// the finger.
			dragging = true;
			
			if (handler != null) {
				handler.removeMessages(MSG_REFRESH);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The flag is cleared before updatePosition, which would otherwise return the stale
			// position without asking the listener; then the refresh loop restarts.
			dragging = false;
			updatePosition();
			if (handler != null) {
				handler.sendEmptyMessage(MSG_REFRESH);
			}
		}
	};
	
	private static final int MSG_FADE = 1;
	private static final int MSG_REFRESH = 2;

	/**
	 * Callers pass these raw values to setPlayState; any other value is stored but changes nothing
	 * on screen.
	 */
	private static final int STATE_PAUSED = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_IDLE = 2;

	private static class MediaControllerHandler extends Handler {
		/**
		 * The weak reference keeps pending delayed messages from holding a detached controller
		 * alive, and messages that arrive after it is collected are dropped.
		 */
		private final WeakReference<MediaControllerView> reference;

		MediaControllerHandler(MediaControllerView controllerView) {
			reference = new WeakReference<MediaControllerView>(controllerView);
		}

		@Override
		public void handleMessage(Message message) {
			MediaControllerView controllerView = reference.get();
			if (controllerView == null) {
				return;
			}
			switch (message.what) {
			case MSG_FADE:
				controllerView.hide();
				break;

			case MSG_REFRESH:
				int position = controllerView.updatePosition();
				if (!controllerView.dragging) {
					Message newMessage = obtainMessage(MSG_REFRESH);
					// Aligns the next refresh to the next multiple of 1000 of the position:
					// position 2300 gives a 700 ms delay. The loop does not reschedule while
					// dragging; onStopTrackingTouch restarts it.
					sendMessageDelayed(newMessage, 1000 - position % 1000);
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	public MediaControllerView(final Context context) {
		super(context);
	}
	
	private void bindViews(final View view) {
		if (view == null) {
			return;
		}
		durationView = view.findViewById(R.id.id_gWebMediaDurationView);
		endTimeInfiniteView = view.findViewById(R.id.id_myMediaPlayerEndTimeInfinite);
		playPauseButton = view.findViewById(R.id.id_gWebMediaButtonPlayPauseButton);
		playPauseHolder = view.findViewById(R.id.id_gWebMediaButtonPlayPauseHolder);
		positionView = view.findViewById(R.id.id_gWebMediaPositionTimeView);
		progressBar = view.findViewById(R.id.id_gWebMediaProgressBar);
		seekBar = view.findViewById(R.id.id_gWebMediaSeekBar);
		
		if (playPauseButton != null) {
			// The button only shows the icon, and clicks go to its holder, so the holder area is
			// the tap target.
			playPauseButton.setClickable(false);
			playPauseButton.setFocusable(false);
			playPauseButton.setFocusableInTouchMode(false);
		}
		
		if (playPauseHolder != null) {
			playPauseHolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (eventListener != null) {
						eventListener.onPlayPauseButtonClick(v);
					}
				}
			});
		}
		
		// Any exception here, including one from a missing progress or seek bar, is ignored so the
		// seek bar setup below still runs; getThumb needs API 16.
		try { // Set colors
			progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
			seekBar.getProgressDrawable().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				seekBar.getThumb().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_IN);
			}
		} catch (Exception e) {
		}
		
		if (seekBar != null) {
			// Progress runs from 0 to 1000 in thousandths of the duration, and setPosition scales
			// to this range.
			seekBar.setMax(1000);
			seekBar.setOnSeekBarChangeListener(seekBarListener);
		}
	}
	
	private void releaseViews() {
		if (handler != null) {
			handler.removeMessages(MSG_FADE);
			handler.removeMessages(MSG_REFRESH);
		}
		anchorView = null;
		durationView = null;
		eventListener = null;
		handler = null;
		endTimeInfiniteView = null;
		playPauseButton = null;
		playPauseHolder = null;
		positionView = null;
		progressBar = null;
		controllerView = null;
		seekBar = null;
	}
	
	private int updatePosition() {
		if (dragging) {
			return this.position;
		}
		
		// Returns the value setPosition last stored; if the listener calls setPosition during
		// onPositionRequested, that fresh value is what comes back.
		if (eventListener != null) {
			eventListener.onPositionRequested();
		}
		
		return this.position;
	}
	
	private View inflateControllerView() {
		View view = null;
		Context context = getContext();
		
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (inflater != null) {
				// Inflated with no parent; setAnchorView attaches it with match-parent layout
				// params.
				view = inflater.inflate(R.layout.g_media_av_controller_view, null);
			}
		}
		
		return view;
	}
	
	// === PUBLIC METHODS ===
	
	public void reset() {
		// Detaches the inflated layout, cancels pending messages and drops every view and listener
		// reference, so setAnchorView must run again to rebuild the views.
		removeAllViews();
		releaseViews();
	}
	
	public void setPlayState(int state) {
		playState = state;
		
		switch (state) {
		// Idle resets the display to zero and shows the open-ended duration icon; show(0) attaches
		// the bar without a fade timer.
		case STATE_IDLE:
			if (playPauseButton != null) {
				playPauseButton.setBackgroundResource(R.drawable.ic_av_play);
			}
			
			if (positionView != null) {
				positionView.setText(TimeUtils.formatDuration(0));
			}
			
			if (seekBar != null) {
				seekBar.setProgress(0);
				seekBar.setSecondaryProgress(0);
			}
			
			if (durationView != null) {
				durationView.setVisibility(View.GONE);
				durationView.setText(TimeUtils.formatDuration(0));
			}
			
			if (endTimeInfiniteView != null) {
				endTimeInfiniteView.setVisibility(View.VISIBLE);
			}
			show(0);
			break;

		case STATE_PAUSED:
			if (playPauseButton != null) {
				playPauseButton.setBackgroundResource(R.drawable.ic_av_play);
			}
			
			show(0);
			break;
			
		case STATE_PLAYING:
			if (playPauseButton != null) {
				playPauseButton.setBackgroundResource(R.drawable.ic_av_pause);
			}
			// Only the playing state uses a timed show, so the bar fades after 5 seconds.
			showDefault();
			break;

		default:
			return;
		}
	}

	public void setProgressVisible(boolean visible) {
		if (progressBar == null) {
			return;
		}
		// The spinner and the play/pause button swap places so that at most one is visible;
		// without a progress bar nothing changes.
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if (playPauseButton != null) {
			playPauseButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
	}
	
	public void hide() {
		// The controls stay visible while paused or idle
		if (playState == STATE_PAUSED || playState == STATE_IDLE) {
			return;
		}
		
		// Removing the bar from the anchor also ends the refresh loop; nothing happens if it is
		// already hidden or no anchor is set.
		if (shown && anchorView != null) {
			anchorView.removeView(this);
			if (handler != null) {
				handler.removeMessages(MSG_REFRESH);
			}
			shown = false;
			
			if (eventListener != null) {
				eventListener.onControlsVisibilityChanged(View.GONE);
			}
		}
	}
	
	public void show(int timeout) {
		// Without an anchor the view cannot be attached, but a positive timeout still schedules
		// messages.
		if (!shown && anchorView != null) {
			updatePosition();
			RelativeLayout.LayoutParams anchorLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			anchorView.addView(this, anchorLayoutParams);
			shown = true;
			
			if (eventListener != null) {
				eventListener.onControlsVisibilityChanged(View.VISIBLE);
			}
		}
		
		// A timeout of 0 or less leaves the bar up with no refresh loop. A positive one restarts
		// the fade timer and starts refreshing at once, so each repeat call extends the visible
		// time.
		if (timeout > 0 && handler != null) {
			handler.removeMessages(MSG_FADE);
			Message message = handler.obtainMessage(MSG_FADE);
			handler.sendEmptyMessage(MSG_REFRESH);
			handler.sendMessageDelayed(message, timeout);
		}
	}
	
	public boolean isShowing() {
		return shown;
	}
	
	public void showDefault() {
		show(5000);
	}
	
	// === OVERRIDES ===
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// Only setAnchorView sets controllerView, so a controller built in code binds its views
		// there instead.
		if (controllerView != null) {
			bindViews(controllerView);
		}
	}
	
	// === INHERITED METHODS ===
	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		// Trackball input reveals the bar for 5 seconds and consumes the event.
		show(5000);
		return true;
	}
	
	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}
	
	// === GETTERS/SETTERS ===
	
	public void setAnchorView(ViewGroup view) {
		anchorView = view;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Replaces any earlier inflated layout; if inflation fails, the anchor is stored but
		// nothing is shown.
		removeAllViews();
		controllerView = inflateControllerView();
		
		if (controllerView != null) {
			addView(controllerView, layoutParams);
			bindViews(controllerView);
			
			show(0);
		}
	}
	
	public void setCounterDuration(int duration) {
		this.counterDuration = duration;
		
		if (duration > 0) {
			if (endTimeInfiniteView != null) {
				endTimeInfiniteView.setVisibility(View.GONE);
			}
			if (durationView != null) {
				durationView.setVisibility(View.VISIBLE);
				durationView.setText(TimeUtils.formatDuration(duration));
			}
		} else {
			// A duration of zero or less means no known end; the duration label is hidden only
			// when the infinite icon exists.
			if (endTimeInfiniteView != null) {
				if (durationView != null) {
					durationView.setVisibility(View.GONE);
					durationView.setText(TimeUtils.formatDuration(0));
				}
				endTimeInfiniteView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (playPauseButton != null) {
			playPauseButton.setEnabled(enabled);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		
		// The child controls are toggled first, then the frame itself.
		super.setEnabled(enabled);
	}
	
	public void setEventListener(ControlsListener eventListener) {
		this.eventListener = eventListener;
	}
	
	public void setPosition(int position) {
		this.position = position;
		if (positionView != null) {
			positionView.setText(TimeUtils.formatDuration(position));
		}
		
		if (counterDuration > 0) {
			// Long math keeps position * 1000 from overflowing an int; position 45 of 180 gives
			// progress 250. With no duration the bar stays unchanged and only the label updates.
			long pos = 1000L * position / counterDuration;
			if (seekBar != null) {
				seekBar.setProgress((int) pos);
				seekBar.setSecondaryProgress(0);
			}
		}
	}

}
