/*
 * Shows a yes/no dialog with a tick row. Each button is reported to the host through
 * VisitDialogListener, and the choice is stored as "visit_web_keep_playing" in default shared
 * preferences; the tick is stored as "visit_web_remember". The host must implement the listener,
 * or attaching throws a ClassCastException. onCreateView removes the title bar and binds the
 * views, then onStart sets the window width from the display width less a margin.
 */
package com.caldedex.app.media.pro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.util.DimensionUtils;

public class VisitDialogFragment extends DialogFragment
{
	/**
	 * Both callbacks get the dialog and the clicked button's view id; nothing here dismisses the
	 * dialog, so that is left to the host.
	 */
	public interface VisitDialogListener
	{
		void onNegativeClick(VisitDialogFragment dialog, int resourceId);
		void onPositiveClick(VisitDialogFragment dialog, int resourceId);
	}
	
	private boolean largeScreen = false;
	
	private CheckBox checkBox;
	
	private Context context;
	
	private DeviceRegistrar registrar;
	
	private Dialog dialog;
	
	private SharedPreferences preferences;
	
	private VisitDialogListener listener;
	
	private View rootView;
	
	private enum MessageType
	{
		TYPE_INT,
		TYPE_STRING
	}
	
	public static VisitDialogFragment newInstance()
	{
		VisitDialogFragment fragment = new VisitDialogFragment();
		
		Bundle args = new Bundle();
		
		args.putInt("message_type", MessageType.TYPE_INT.ordinal());
		
		args.putInt("negative_visibility", View.VISIBLE);

		args.putInt("neutral_visibility", View.GONE);

		args.putInt("positive_visibility", View.VISIBLE);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * In each button handler, the preference write follows the listener call, so a listener
	 * reading "visit_web_keep_playing" still sees the previous value.
	 */
	private void bindViews()
	{
		if (rootView == null)
		{
			return;
		}
		
		Button noButton = rootView.findViewById(R.id.id_gWebDialogNo);
		Button yesButton = rootView.findViewById(R.id.id_gWebDialogYes);
		
		noButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if (listener != null) 
				{
					listener.onNegativeClick(VisitDialogFragment.this, view.getId());
				}
				
				if (preferences != null)
				{
					preferences.edit().putBoolean("visit_web_keep_playing", false).apply();
				}
			}
		});
		
		yesButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if (listener != null) 
				{
					listener.onPositiveClick(VisitDialogFragment.this, view.getId());
				}
				
				if (preferences != null)
				{
					preferences.edit().putBoolean("visit_web_keep_playing", true).apply();
				}

			}
		});
		
		LinearLayout checkView = rootView.findViewById(R.id.id_gWebDialogCheckView);
		
		checkBox = checkView.findViewById(R.id.id_gWebDialogCheckBox);
		
		// Clears the default box first, then sets the rounded drawable: the theme-aware
		// getDrawable overload on M and up, the older one below.
		checkBox.setButtonDrawable(null);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{ 
			checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.rounded_checkbox_green, null));
		} else 
		{
			@SuppressWarnings("deprecation")
			Drawable vectorDrawable = getResources().getDrawable(R.drawable.rounded_checkbox_green);
			checkBox.setButtonDrawable(vectorDrawable);
		}
		
		// The whole row toggles the box and stores the new state: an unchecked box becomes checked
		// and stores true, and a checked box becomes unchecked and stores false.
		checkView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				if (checkBox == null)
				{
					return;
				}
				
				boolean remember = false;
				
				if (checkBox.isChecked() == false)
				{
					remember = true;
					checkBox.setChecked(true);
				}
				else
				{
					checkBox.setChecked(false);
				}
				
				if (preferences != null)
				{
					preferences.edit().putBoolean("visit_web_remember", remember).apply();
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The dialog is kept because onStart sizes its window; the title feature must be requested
		// before content is added to the window.
		dialog = getDialog();
		
		if (dialog != null)
		{
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		try
		{
			if (inflater != null)
			{
				rootView = inflater.inflate(R.layout.visit_dialog_layout, container, false);
				
				bindViews();
			}
		}
		catch (InflateException ignored) { }
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// This overload stores the application context, while the Context overload stores the
		// context it is given; onCreate uses it for preferences and onStart uses it for the
		// margin.
		context = activity.getApplicationContext();
		
		try
		{
			listener = (VisitDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement VisitDialogListener");
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		this.context = context;
		
		try
		{
			listener = (VisitDialogListener) context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement VisitDialogListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		registrar = DeviceRegistrar.getInstance();
		
		largeScreen = getResources().getBoolean(R.bool.is_large_screen);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		// Runs after the views are built. A missing registrar, dialog, display metrics or window
		// leaves the default size. The width is the display width minus DimensionUtils.dipToPx of
		// 32, or of 100 on large screens: if that returns 96 on a 1080-pixel-wide display, the
		// width is 984, and the height wraps the content.
		super.onStart();
		
		if (registrar == null)
		{
			return;
		}
		
		if (dialog == null)
		{
			return;
		}
		
		DisplayMetrics displayMetrics = registrar.getDisplayMetrics();
		
		if (displayMetrics == null)
		{
			return;
		}
		
		Window window = dialog.getWindow();
		
		if (window == null)
		{
			return;
		}
		
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		
		layoutParams.copyFrom(window.getAttributes());
		
		int margin = 32;
		
		if (largeScreen)
		{
			margin = 100;
		}
		
		layoutParams.width = displayMetrics.widthPixels - (int) DimensionUtils.dipToPx(margin, context);
		
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		
		window.setAttributes(layoutParams);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The button handlers check listener for null, so a click after destroy reaches no host.
		listener = null;
		rootView = null;
	}
}
