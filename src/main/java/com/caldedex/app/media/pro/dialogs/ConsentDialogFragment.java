/*
 * Shows the cookie consent text with tappable links and forwards Cancel and Accept clicks to the
 * host, which must implement ConsentDialogClickListener. onAttach binds that host, and onCreate
 * fetches the registrar and the large-screen flag. onCreateView captures the dialog, removes its
 * title and inflates the layout, and setupViews fills in the text and wires the buttons. onStart
 * then sets the window width to the screen width less a dp margin. onDestroy drops the listener
 * and view.
 */
package com.caldedex.app.media.pro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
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

public class ConsentDialogFragment extends DialogFragment {
    /**
     * newInstance stores only the ordinal of a constant, so reordering the constants changes the
     * stored number.
     */
    private enum MessageType {
        TYPE_INT, TYPE_STRING
    }

    /*
     * Interface that defines callbacks to a calling Activity or Fragment
     */
    public interface ConsentDialogClickListener {
        void onAcceptClick(ConsentDialogFragment consentDialogFragment, int id); // used to detect click event on Accept Button

        void onCancelClick(ConsentDialogFragment consentDialogFragment, int id); // used to detect click event on Cancel Button
    }

    private Context context;
    private ConsentDialogClickListener listener;
    private Dialog dialog;
    private boolean largeScreen = false;
    private DeviceRegistrar registrar;
    private View rootView;

    public static ConsentDialogFragment newInstance() {
        ConsentDialogFragment fragment = new ConsentDialogFragment();
        Bundle args = new Bundle();
        args.putInt("message_type", MessageType.TYPE_INT.ordinal());
        args.putInt("negative_visibility", View.VISIBLE);
        args.putInt("neutral_visibility", View.GONE);
        args.putInt("positive_visibility", View.VISIBLE);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only after a successful inflation, since each lookup below needs rootView.
     */
    private void setupViews() {
        if (rootView != null) {
            TextView contentView = rootView.findViewById(R.id.id_consentDialogContentView);
            Button cancel = rootView.findViewById(R.id.id_consentDialogCancel);
            // Accept is looked up as a TextView, so the layout may use any TextView there; cancel
            // is assigned to a Button and must be one.
            TextView accept = rootView.findViewById(R.id.id_consentDialogAccept);

            // The resource text is HTML. From API 24 (N) the fromHtml overload that takes flags is
            // used in legacy mode, and older versions use the one-argument form; both yield a
            // Spanned.
            String html = getString(R.string.cookie_consent);
            //noinspection deprecation
            contentView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, null) : Html.fromHtml(html));
            contentView.setAutoLinkMask(Linkify.WEB_URLS);
        	// LinkMovementMethod makes the link spans in the text react to taps; without it they
        	// would render but not open.
        	contentView.setMovementMethod(LinkMovementMethod.getInstance());
            contentView.setLinksClickable(true);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is null once onDestroy() has run, so a click after that is dropped.
                    if (listener != null) {
                        listener.onCancelClick(ConsentDialogFragment.this, v.getId());
                    }
                }
            });

            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAcceptClick(ConsentDialogFragment.this, v.getId());
                    }
                }
            });
        }
    }

    // inflates the dialog layout without a title bar
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onStart, which skips sizing while it is null. The no-title feature has to be
        // requested before the dialog gets its content.
        dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (inflater != null) {
            try {
                // If inflation throws, rootView stays null, setupViews does nothing and null is
                // returned.
                rootView = inflater.inflate(R.layout.consent_dialog_layout, container, false);
                setupViews();
            } catch (InflateException e) {

            }
        }
        return rootView;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept rather than the activity; onStart uses it to convert the
        // margin to pixels.
        context = activity.getApplicationContext();
        try {
            // The host must implement ConsentDialogClickListener, otherwise attaching fails with a
            // ClassCastException naming the host.
            listener = (ConsentDialogClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConsentDialogClickListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assigned after the super call, so this context is the one kept for onStart.
        this.context = context;
        try {
            listener = (ConsentDialogClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ConsentDialogClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registrar = DeviceRegistrar.getInstance();
        // registrar and largeScreen are both needed by onStart(). If registrar is null there, sizing is
        // skipped.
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
            // Copying the current attributes keeps every window setting other than width and
            // height.
            params.copyFrom(window.getAttributes());
            // On a large screen the margin is 100 dp. For example, if that converts to 200 px on a
            // 1600 px wide screen, the window is 1400 px wide, and its height wraps the content.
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
        // Only the listener and view are cleared here; context, dialog and registrar keep their
        // values.
        listener = null;
        rootView = null;
    }
}
