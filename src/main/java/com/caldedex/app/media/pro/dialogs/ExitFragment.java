/*
 * Shows the exit layout with its indeterminate progress spinner recoloured, adds no options menu
 * and is not retained across configuration changes.
 */
package com.caldedex.app.media.pro.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import com.caldedex.app.media.pro.R;

public class ExitFragment extends Fragment {

	private View rootView;

	// tints the indeterminate progress spinner
	private void styleProgressBar() {
		if (rootView != null) {
			ProgressBar progressBar = rootView.findViewById(R.id.id_gwebExitProgressBar);
			if (progressBar != null) {
				try {
					// SRC_IN repaints the spinner's pixels in the fixed colour while keeping its
					// shape. Any failure, such as a missing indeterminate drawable, is ignored and
					// the spinner keeps its default colour.
					progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#385700"), PorterDuff.Mode.SRC_IN);
				}
				catch (Exception ignored) {

				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (inflater != null) {
			try {
				// If inflation throws, rootView stays null, no styling happens and null is
				// returned, so the fragment shows nothing.
				rootView = inflater.inflate(R.layout.g_media_exit_fragment, container, false);
				styleProgressBar();
			} catch (InflateException e) {

			}
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		setRetainInstance(false);
	}
}
