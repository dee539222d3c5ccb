/*
 * Stand-in for the Cast framework's IntroductoryOverlay: a full-screen panel over the activity
 * with the title text; a tap removes it. With setSingleTime it shows once per install.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IntroductoryOverlay {

	public interface OnOverlayDismissedListener {
		void onOverlayDismissed();
	}

	private final Activity activity;
	private String titleText;
	private int overlayColorRes;
	private boolean singleTime;
	private OnOverlayDismissedListener listener;
	private TextView view;

	private IntroductoryOverlay(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		SharedPreferences prefs = activity.getSharedPreferences("cast_intro", Activity.MODE_PRIVATE);
		if (view != null || (singleTime && prefs.getBoolean("shown", false))) return;
		prefs.edit().putBoolean("shown", true).apply();
		view = new TextView(activity);
		view.setText(titleText);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(0xFFFFFFFF);
		view.setBackgroundColor(activity.getResources().getColor(overlayColorRes));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove();
				if (listener != null) listener.onOverlayDismissed();
			}
		});
		((ViewGroup) activity.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void remove() {
		if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		view = null;
	}

	public static class Builder {
		private final IntroductoryOverlay overlay;

		/**
		 * The menu item is ignored, so nothing is highlighted, while the Cast SDK's overlay
		 * spotlights that item's view.
		 */
		public Builder(Activity activity, MenuItem menuItem) {
			overlay = new IntroductoryOverlay(activity);
		}

		public Builder setTitleText(String titleText) {
			overlay.titleText = titleText;
			return this;
		}

		public Builder setOverlayColor(int colorRes) {
			overlay.overlayColorRes = colorRes;
			return this;
		}

		public Builder setSingleTime() {
			overlay.singleTime = true;
			return this;
		}

		public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
			overlay.listener = listener;
			return this;
		}

		public IntroductoryOverlay build() {
			return overlay;
		}
	}
}
