/*
 * Shows a message with up to three buttons and forwards each click to the host, which must
 * implement AlertDialogClickListener. newInstance packs the message resource ID and the three
 * button visibilities into the arguments. onCreate reads them back, and onCreateView inflates the
 * layout so that setupViews can apply them and wire the clicks. onAttach binds the host as
 * listener, and onStart widens the window using the dialog captured in onCreateView. onDestroy
 * drops every held reference.
 */
package com.caldedex.app.media.pro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.util.DimensionUtils;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * Each callback gets this fragment and the ID of the clicked button view, so one host can tell
	 * several dialogs and their buttons apart.
	 */
	public interface AlertDialogClickListener {
		void onNegativeClick(AlertDialogFragment dialog, int buttonID);
		void onNeutralClick(AlertDialogFragment dialog, int buttonID);
		void onPositiveClick(AlertDialogFragment dialog, int buttonID);
	}

	private Bundle arguments;
	private Context context;
	private AlertDialogClickListener listener;
	private Dialog dialog;
	private boolean largeScreen = false;
	private DeviceRegistrar registrar;
	private View rootView;

	/**
	 * Visibilities are View constants such as VISIBLE or GONE. The keys written here are the ones
	 * setupViews reads, so renaming a key on one side only makes that value fall back to its
	 * default.
	 */
	public static AlertDialogFragment newInstance(int noteResID, int negativeVisibility, int neutralVisibility, int positiveVisibility) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("note", noteResID);
		args.putInt("negative_visibility", negativeVisibility);
		args.putInt("neutral_visibility", neutralVisibility);
		args.putInt("positive_visibility", positiveVisibility);
		fragment.setArguments(args);
		return fragment;
	}

	private void setupViews() {
		if (rootView != null) {
			TextView contentView = rootView.findViewById(R.id.id_gWebDialogContentView);
			Button cancel = rootView.findViewById(R.id.id_gWebDialogCancel);
			Button no = rootView.findViewById(R.id.id_gWebDialogNo);
			Button yes = rootView.findViewById(R.id.id_gWebDialogYes);

			// These defaults hold when there are no arguments, and getInt gives the same ones for
			// any absent key: neutral hidden, negative and positive shown.
			int cancelVisibility = View.GONE, noVisibility = View.VISIBLE, yesVisibility = View.VISIBLE, noteRes = -1;

			if (arguments != null) {
				cancelVisibility = arguments.getInt("neutral_visibility", View.GONE);
				noVisibility = arguments.getInt("negative_visibility", View.VISIBLE);
				yesVisibility = arguments.getInt("positive_visibility", View.VISIBLE);
				noteRes = arguments.getInt("note", -1);
			}

			contentView.setText(noteRes);

			// The neutral argument drives the cancel button, negative drives no and positive
			// drives yes, and the click handlers below keep the same mapping.
			cancel.setVisibility(cancelVisibility);
			no.setVisibility(noVisibility);
			yes.setVisibility(yesVisibility);

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// listener is null once onDestroy() has run, so a click after that is dropped.
					if (listener != null) {
						listener.onNeutralClick(AlertDialogFragment.this, v.getId());
					}
				}
			});

			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onNegativeClick(AlertDialogFragment.this, v.getId());
					}
				}
			});

			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPositiveClick(AlertDialogFragment.this, v.getId());
					}
				}
			});
		}
	}

	// inflates the dialog layout without a title bar
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for onStart, which skips sizing while it is null. The no-title feature has to be
		// requested before the dialog receives its content view.
		dialog = getDialog();
		if (dialog != null) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (inflater != null) {
			try {
				// If inflation throws, rootView stays null, setupViews is skipped and null is
				// returned, so the dialog has no content.
				rootView = inflater.inflate(R.layout.alert_dialog_layout, container, false);
				setupViews();
			} catch (InflateException e) {

			}
		}
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context is kept rather than the activity; it is used to convert the
		// margin to pixels in onStart.
		context = activity.getApplicationContext();
		try {
			// The host must implement AlertDialogClickListener, otherwise attaching fails with a
			// ClassCastException naming the host.
			listener = (AlertDialogClickListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					                             + " must implement AlertDialogClickListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		try {
			listener = (AlertDialogClickListener) context;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement AlertDialogClickListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; setupViews, which runs later from onCreateView, uses this copy.
		arguments = getArguments();
		registrar = DeviceRegistrar.getInstance();
		// largeScreen only widens the margin used when onStart() sizes the window.
		largeScreen = getResources().getBoolean(R.bool.is_large_screen);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	// sizes the dialog window to the screen width minus a margin
	@Override
	public void onStart() {
		super.onStart();
		// If registrar, dialog or metrics is missing, the window keeps its default size.
		if (registrar == null) {
			return;
		}
		if (dialog == null) {
			return;
		}
		DisplayMetrics metrics = registrar.getDisplayMetrics();
		if (metrics == null) {
			return;
		}
		Window window = dialog.getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Copying the current attributes keeps every window setting other than the width and
			// height set below.
			params.copyFrom(window.getAttributes());
			// The margin is in dp and is converted for the current context. For example, if 32 dp
			// converts to 96 px on a 1080 px wide screen, the window becomes 984 px wide, and its
			// height wraps the content.
			int margin = 32;
			if (largeScreen) {
				margin = 100;
			}
			params.width = metrics.widthPixels - (int) DimensionUtils.dipToPx(margin, context);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destruction the fragment holds no arguments, context, dialog, host or view.
		arguments = null;
		context = null;
		dialog = null;
		listener = null;
		rootView = null;
	}
}
