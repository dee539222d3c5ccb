/*
 * Shows a grid of TV channels, reached only after the device is registered and its subscription is
 * checked, and offers payment when the subscription has expired. onResume checks runtime
 * permissions, then startRegistration either verifies the subscription right away or waits for
 * DeviceRegistrar to call back through showMessage and hideMessage. VerifySubscriptionTask feeds
 * handleSubscription, which updates the notice bar, may prepare the PayPal configuration, and then
 * starts LoadChannelsTask, whose JSON fills the channel list that the adapter shares. A tapped
 * channel is either cast to the current Cast session or opened in MediaPlayerActivity. A completed
 * payment goes through ProcessPaymentTask back into verification, and every background task
 * reports back only while the fragment is still added.
 */
package com.caldedex.app.media.pro.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.images.ServerApi;
import com.caldedex.app.listener.RecyclerTouchListener;
import com.caldedex.app.payment.SubscriptionInfo;
import com.caldedex.app.managers.TabManager;
import com.caldedex.app.util.TimeUtils;
import com.caldedex.app.view.FixedPaddingDecoration;
import com.caldedex.app.media.pro.ChannelInfo;
import com.caldedex.app.media.pro.ItemSource;
import com.caldedex.app.media.pro.MediaItem2;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.activity.MediaPlayerActivity;
import com.caldedex.app.media.pro.adapters.TvAdapter;
import com.caldedex.app.media.pro.controller.MiniController;
import com.caldedex.app.media.pro.MediaCategory;
import com.caldedex.app.media.pro.dialogs.MediaViewPagerFragment.PermissionType;
import com.caldedex.app.media.pro.callbacks.StatusListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StatusListener so DeviceRegistrar can report registration progress through
 * hideMessage and the outcome through showMessage. The listener is added in registerDevice and
 * onRequestPermissionsResult and removed in onDestroy.
 */
public class TvStationsFragment extends Fragment implements StatusListener {
    /**
     * Fetches one page of channels on a worker thread and gives the JSON to handleChannels on the
     * UI thread. Nothing here changes offset or hasMore, so each run requests 100 channels from
     * offset 0 with hasMore false.
     */
    private static class LoadChannelsTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Weak reference, so a pending request does not keep a destroyed fragment alive. The
         * result is dropped when the fragment is gone or isAdded() is false.
         */
        private WeakReference<TvStationsFragment> activityRef;
        private int offset = 0;
        private boolean hasMore = false;

        private LoadChannelsTask(TvStationsFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Stays null when ServerApi has no instance or the request throws; handleChannels
            // turns null into the Error state, which offers the reload button.
            JSONObject results = null;
            try {
                ServerApi serverApi = ServerApi.getInstance();
                if (serverApi != null)
                    results = serverApi.getTelevisionChannels(this.offset, 100, this.hasMore);
            } catch (Exception e) { }

            return results;
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            // The reference is released after the first delivery. The isAdded check keeps
            // handleChannels from calling getString or touching views on a fragment that is no
            // longer attached.
            if (activityRef != null) {
                TvStationsFragment tvStations = activityRef.get();
                if (tvStations != null && tvStations.isAdded()) {
                    tvStations.handleChannels(results);
                }
                activityRef = null;
            }
        }
    }

    /**
     * Selects what showState puts in the loader panel: the error states show a label with the
     * reload button, while Loading and RegisteringDevice show a label with the spinner.
     */
    private enum ViewState {
        Error, ErrorInternet, ErrorRegistration, Loading, RegisteringDevice
    }

    /**
     * Grid column count on normal screens; bindViews uses 4 columns when the is_large_screen
     * resource is true.
     */
    private final static int CHANNEL_LIST_COL_COUNT = 3;
    /**
     * Padding in pixels applied on every side of each grid cell by FixedPaddingDecoration, from
     * API 21 on.
     */
    private static final int GRID_SPACING = 20;
    /**
     * Request codes for the two PayPal activities. onActivityResult accepts only these two and
     * treats 215 as a future-payment authorization.
     */
    private static final int PAYMENT_INTENT_CODE = 214;
    private static final int PAYPAL_FUTURE_PAYMENT_INTENT_CODE = 215;
    /**
     * Permission request codes used by the buttons in showPermissionRequest;
     * onRequestPermissionsResult handles all four the same way.
     */
    public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 210;
    public static final int READ_PHONE_STATE_REQUEST_CODE = 213;
    public static final int READ_SMS_REQUEST_CODE = 212;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 211;

    private LinearLayout loaderView = null;
    private ProgressBar progressBar = null;
    private ImageButton reloadButton = null;
    private TextView statusText = null;
    private LinearLayout noticeBar = null;
    private RelativeLayout tvView = null;
    private RecyclerView channelList = null;
    private LinearLayout payNowButton = null;
    private LinearLayout permissionLayout = null;

    /**
     * The same list instance is handed to TvAdapter in onCreate, so populateChannels clears and
     * refills it in place and then notifies the adapter. Assigning a new list here would leave the
     * adapter showing the old one.
     */
    private List<ChannelInfo> channels = null;
    private TvAdapter channelAdapter = null;

    private MainActivity activity = null;
    private View rootView = null;

    /**
     * Taken from MainActivity in onAttach; playMedia collapses it, and castMedia fills it with the
     * item being cast.
     */
    private MiniController miniController = null;
    /**
     * Found by fragment tag in onCreate. castMedia returns without casting when it is null,
     * because the target device comes from it.
     */
    private MediaViewPagerFragment mediaFragment = null;
    private PayPalConfiguration payPalConfig = null;

    /**
     * The "paypal" object from the subscription response, kept so startPayment can read price,
     * currency, item name and the future_payment block.
     */
    private JSONObject paymentConfig = null;

    private boolean isLargeScreen = false;
    private boolean isPortrait = false;
    /**
     * Set by showMessage when the registrar reports "success"; startRegistration then skips
     * straight to verification on later resumes.
     */
    private boolean deviceRegistered = false;
    private boolean subscriptionActive = false;
    /**
     * Keeps a second VerifySubscriptionTask from starting while one is running. It is set in
     * verifySubscription and cleared at the start of handleSubscription.
     */
    private boolean verifying = false;

    private int channelCount = 0;

    /**
     * Wall-clock millis of the last accepted channel tap; 0 means no tap yet, so the first tap
     * always goes through.
     */
    private long lastClickTime = 0;

    /**
     * Sends the payment outcome to the server while a modal progress dialog is shown, then passes
     * the server's status string to handleRegistrationResult.
     */
    private static class ProcessPaymentTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private WeakReference<TvStationsFragment> activityRef;
        private WeakReference<Context> contextRef;
        private WeakReference<SubscriptionInfo> paymentRef;

        private ProcessPaymentTask(SubscriptionInfo paymentData, Context context, Fragment fragment) {
            this.contextRef = new WeakReference<>(context);
            // The dialog is created in the constructor so that onPreExecute and onPostExecute act
            // on the same instance.
            this.progressDialog = new ProgressDialog(context, R.style.GTheme_Dialog);
            this.activityRef = new WeakReference<>((TvStationsFragment) fragment);
            this.paymentRef = new WeakReference<>(paymentData);
        }

        @Override
        protected String doInBackground(final String... params) {
            String results = null;
            // Stays null when the payment data reference has been cleared, when ServerApi is
            // missing, or when the call throws; handleRegistrationResult shows the generic error
            // for null.
            if (this.paymentRef != null) {
                SubscriptionInfo paymentData = this.paymentRef.get();
                if (paymentData != null) {
                    try {
                        ServerApi serverApi = ServerApi.getInstance();
                        if (serverApi != null)
                            results = serverApi.getTransactionStatus(paymentData);
                    } catch (Exception e) { }
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(final String results) {
            // The dialog is dismissed before the fragment check so it is not left on screen when
            // the fragment has gone.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            if (this.activityRef != null) {
                TvStationsFragment tvStations = this.activityRef.get();
                if (tvStations != null && tvStations.isAdded()) {
                    tvStations.handleRegistrationResult(results);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. Without a live context no dialog is
            // shown, but the request still runs.
            if (this.contextRef != null) {
                Context context = this.contextRef.get();
                if (context != null) {
                    this.progressDialog
                            .setMessage(
                            context
                                    .getResources()
                                    .getString(R.string.please_wait_your_payment_is_being_processed)
                    );
                    this.progressDialog.setCanceledOnTouchOutside(false);
                    this.progressDialog.show();
                }
            }
        }
    }

    /**
     * Asks the server for the device's active subscription and gives the JSON, or null, to
     * handleSubscription.
     */
    private static class VerifySubscriptionTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<TvStationsFragment> activityRef;

        private VerifySubscriptionTask(Fragment fragment) {
            this.activityRef = new WeakReference<>((TvStationsFragment) fragment);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // A RuntimeException during the request leaves this null, which handleSubscription
            // treats as a subscription that could not be verified.
            JSONObject results = null;
            try {
                ServerApi serverApi = ServerApi.getInstance();
                if (serverApi != null)
                    results = serverApi.getActiveSubscription();
            } catch (RuntimeException e) { }

            return results;
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            if (this.activityRef != null) {
                TvStationsFragment tvStations = this.activityRef.get();
                if (tvStations != null && tvStations.isAdded()) {
                    tvStations.handleSubscription(results);
                }
            }
        }
    }

    /**
     * Needs rootView from onCreateView and channelAdapter from onCreate, which runs first. It
     * looks up the loader, notice and TV views, wires the reload and payment clicks, and builds
     * the channel grid.
     */
    private void bindViews() {
        if (this.rootView != null) {
            this.loaderView = this.rootView.findViewById(R.id.id_gWebLoaderView);
            this.progressBar = this.loaderView.findViewById(R.id.id_gWebLoaderProgress);
            this.reloadButton = this.loaderView.findViewById(R.id.id_gWebLoaderReloadButton);
            this.statusText = this.loaderView.findViewById(R.id.id_gWebLoaderStatus);
            this.noticeBar = this.rootView.findViewById(R.id.id_gWebNoticeBar);
            this.tvView = this.rootView.findViewById(R.id.id_gWebTVView);
            this.payNowButton = this.tvView.findViewById(R.id.id_gWebPayNowButton);

            try {
                // Tinting the spinner is best effort; on failure the spinner keeps its default
                // color.
                this.progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            } catch(Exception e) {}

            // Reload starts the whole chain again, from registration or verification through to
            // the channel fetch, rather than only refetching channels.
            this.reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRegistration();
                }
            });

            // The notice bar and the pay button both go to startPayment, which does nothing until
            // handleSubscription has prepared a payment configuration.
            this.noticeBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPayment();
                }
            });

            this.payNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPayment();
                }
            });

            // Example: with is_large_screen true the grid gets 4 columns, otherwise 3.
            int colCount = CHANNEL_LIST_COL_COUNT;
            if (this.isLargeScreen) {
                colCount = 4;
            }
            Rect tablePadding = new Rect();
            // Below API 21 the cells get no padding; from API 21 each side gets GRID_SPACING,
            // which is 20.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                tablePadding.left = tablePadding.top = tablePadding.right = tablePadding.bottom = 0;
            }
            else  {
                tablePadding.top = GRID_SPACING;
                tablePadding.bottom = GRID_SPACING;
                tablePadding.right = GRID_SPACING;
                tablePadding.left = GRID_SPACING;
            }

            this.channelList = this.rootView.findViewById(R.id.id_gWebTVRecyclerView);
            // The activity set in onAttach serves as the context; onAttach runs before
            // onCreateView.
            this.channelList.setLayoutManager(new GridLayoutManager(this.activity, colCount));
            RecyclerView.ItemDecoration decoration = new FixedPaddingDecoration(this.activity, tablePadding);
            this.channelList.addItemDecoration(decoration);
            // Uses the adapter built in onCreate(Bundle) over the channels list.
            this.channelList.setAdapter(this.channelAdapter);
            this.channelList.addOnItemTouchListener(
                new RecyclerTouchListener(this.activity, new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // channels is null only after clearReferences has run in onDestroy.
                        if (channels == null)
                            return;

                        // ignore taps that follow the previous one within three seconds
                        if (lastClickTime > 0) {
                            // Integer division truncates to whole seconds. A tap 3.9 s after the
                            // last accepted one gives diff 3 and is dropped, while one at 4.0 s
                            // gives 4 and is accepted.
                            int diff = (int) ((System.currentTimeMillis() - lastClickTime) / 1000);
                            if (diff <= 3)
                                return;
                        }
                        // Only accepted taps move the timestamp, so dropped taps do not extend the
                        // waiting period.
                        lastClickTime = System.currentTimeMillis();

                        // The adapter shows this same list, so the grid position indexes it
                        // directly.
                        ChannelInfo channel = channels.get(position);
                        playChannel(channel);
                    }
                })
            );
        }
    }

    /**
     * Loads the item onto the current Cast session. It returns quietly when there is no session or
     * when the media fragment that supplies the target device is missing.
     */
    private void castMedia(MediaItem2 mediaItem2) {
        if (mediaItem2 == null || activity == null || this.mediaFragment == null)
            return;

        MediaInfo mediaInfo = mediaItem2.toMediaInfo();
        CastSession session = CastContext.getSharedInstance(this.activity).getSessionManager().getCurrentCastSession();
        if (session == null)
            return;

        // The mini controller is filled in before the load so it shows the item with a loading
        // subtitle while the receiver starts.
        if (this.miniController != null) {
            this.miniController.setSource(MediaCategory.TV);
            this.miniController.setTargetDevice(this.mediaFragment.getRemoteDevice());
            this.miniController.showSubtitle(getResources().getString(R.string.loading));
            this.miniController.setMediaInfo(mediaItem2.toMediaInfo());
            this.miniController.applySource();
        }

        // Start position passed to load; it becomes nonzero only when the item on the receiver is
        // a movie.
        long playPos = 0;
        try {
            RemoteMediaClient remoteClient =  session.getRemoteMediaClient();
            // The item already on the receiver is examined only while something is playing, paused
            // or buffering; otherwise the new item is loaded straight away.
            if ((remoteClient.isPlaying()
                    || remoteClient.isPaused()
                    || remoteClient.isBuffering())
            ) {
                MediaInfo remoteInfo = session.getRemoteMediaClient().getMediaInfo();
                if (remoteInfo != null) {
                    MediaMetadata remoteMetadata = remoteInfo.getMetadata();
                    int remoteMetaType = remoteMetadata.getMediaType();
                    int newMetaType = mediaInfo.getMetadata().getMediaType();
                    int idleReason = remoteClient.getIdleReason();

                    // playPos stays 0 unless the remote metadata type is MEDIA_TYPE_MOVIE.
                    if (remoteMetaType == MediaMetadata.MEDIA_TYPE_MOVIE) {
                        playPos = remoteClient.getApproximateStreamPosition();
                    }
                    // When the receiver already holds an item of the same metadata type and title
                    // (any case), it is not reloaded. play() may be called depending on player state,
                    // and the method returns.
                    if (remoteMetaType == newMetaType && remoteMetadata.getString(MediaMetadata.KEY_TITLE).equalsIgnoreCase(mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE))) {
                        int playerState = remoteClient.getPlayerState();
                        if (playerState == 3 || (playerState == 1 && idleReason != 4))
                            remoteClient.play();

                        return;
                    }
                }
            }

            // Loads with autoplay from playPos. Any exception in this block is caught, so a failed
            // cast leaves the mini controller as set above.
            remoteClient.load(
                    mediaInfo,
                    new MediaLoadOptions.Builder()
                            .setAutoplay(true)
                            .setPlayPosition(playPos)
                            .build());
        }
        catch(Exception e) { }
    }

    /**
     * Drops the views, activity, list, adapter and payment configuration. Because the instance is
     * retained, this runs only from onDestroy when the fragment is finally destroyed, not on
     * configuration changes.
     */
    private void clearReferences() {
        this.activity = null;
        this.channels = null;
        this.channelList = null;
        this.channelAdapter = null;
        this.loaderView = null;
        this.miniController = null;
        this.noticeBar = null;
        this.mediaFragment = null;
        this.payPalConfig = null;
        this.paymentConfig = null;
        this.permissionLayout = null;

        this.progressBar = null;
        this.reloadButton = null;
        this.rootView = null;

        this.tvView = null;
        this.statusText = null;
    }

    /**
     * A null response, from a failed or missing request, shows the Error state with the reload
     * button instead of the grid.
     */
    private void handleChannels(JSONObject response) {
        if (response != null) {
            populateChannels(response);
        }
        else showState(ViewState.Error);
    }

    /**
     * Stores the PayPal block, builds a PayPalConfiguration from it and starts PayPalService with
     * that configuration. startPayment needs both fields set here.
     */
    private void handlePaymentConfig(JSONObject paymentInfo) {
        if (paymentInfo == null)
            return;

        this.paymentConfig = paymentInfo;

        String clientId = paymentInfo.optString("client_id");
        String environment = paymentInfo.optString("environment");
        String paymentMerchant = paymentInfo.optString("merchant");
        JSONObject futurePaymentInfo = paymentInfo.optJSONObject("future_payment");

        // client_id arrives Base64-encoded and is decoded with the platform default charset before
        // being used as the client id.
        byte[] data = Base64.decode(clientId, Base64.DEFAULT);
        String credential = new String(data);
        // Any environment value other than "sandbox" in any case, including a missing one, selects
        // "live".
        String payEnvironment = "live";

        if (environment != null && environment.equalsIgnoreCase("sandbox"))
            payEnvironment = "sandbox";

        this.payPalConfig = new PayPalConfiguration()
                .environment(payEnvironment)
                .clientId(credential)
                .languageOrLocale(Locale.getDefault().toString())
                .merchantName(paymentMerchant);

        // The privacy and agreement URIs are added only when future_payment status is "enabled";
        // startPayment checks the same flag to choose the authorization flow.
        if (futurePaymentInfo != null) {
            String futurePaymentStatus = futurePaymentInfo.optString("status");
            if (futurePaymentStatus != null && futurePaymentStatus.equalsIgnoreCase("enabled")) {
                String uriPolicy =  futurePaymentInfo.optString("privacy_url");
                String uriAgreement =  futurePaymentInfo.optString("agreement_url");
                this.payPalConfig.merchantPrivacyPolicyUri(Uri.parse(uriPolicy))
                        .merchantUserAgreementUri(Uri.parse(uriAgreement));
            }
        }
        // The service is started on this.activity, so this path needs the fragment to still hold
        // its activity.
        Intent intent = new Intent(
                this.activity, PayPalService.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", this.payPalConfig);
        this.activity.startService(intent);
    }

    /**
     * Handles the server status after a payment. "ok" re-runs verification so the notice bar and
     * pay button reflect the new subscription. "max_dev_reached" and "original_no_subscr" get
     * specific messages, any other value or null gets the generic error, and these notices are not
     * clickable.
     */
    private void handleRegistrationResult(String result) {
        if (result == null) {
            showNotice(View.GONE, View.VISIBLE, R.drawable.ic_warning, getString(R.string.error_occurred), false);
            return;
        }

        if (result.equalsIgnoreCase("ok")) {
            verifySubscription();
        }
        else {
            String msg = getString(R.string.error_occurred);
            if (result.equalsIgnoreCase("max_dev_reached"))
                msg = getString(R.string.the_number_of_devices_allowed_has_been_utilized);
            else if (result.equalsIgnoreCase("original_no_subscr"))
                msg = getString(R.string.the_subscriber_device_has_expired);

            showNotice(View.GONE, View.VISIBLE, R.drawable.ic_warning, msg, false);
        }
    }

    /**
     * Reads the "subscription" object and its "status". Only "ACTIVE_SUBSCR", in any case, marks
     * the subscription active. A null result is invalid, while a response without a subscription
     * object is not marked invalid and keeps the previous subscriptionActive value.
     */
    private void handleSubscription(JSONObject result) {
        boolean invalid = result == null;
        this.verifying = false;
        String message =  getString(R.string.your_subscription_could_not_be_verified);
        boolean clickable = false;
        int imageId = R.drawable.ic_warning;
        JSONObject status = null;

        if (result != null) {
            status = result.optJSONObject("subscription");
            if (status != null) {
                String state = status.optString("status");
                if (state != null) {
                    this.subscriptionActive = state.equalsIgnoreCase("ACTIVE_SUBSCR");
                }
                else invalid = true;
            }
        }

        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
        // Copies the result onto the shared registrar so code outside this fragment can read the
        // subscription state.
        if (deviceRegistrar != null)
            deviceRegistrar.subscribed = this.subscriptionActive;

        // For an expired subscription the notice becomes clickable, and payment is prepared only
        // when payment_options.paypal has status "active" and the API level is at least 16.
        if (!invalid) {
            if (!this.subscriptionActive) {
                clickable = true;
                message =  getString(R.string.your_subscription_has_expired);

                JSONObject paymentObj = result.optJSONObject("payment_options");
                if (paymentObj != null) {
                    JSONObject payPalObj = paymentObj.optJSONObject("paypal");
                    if (payPalObj != null) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            String state = payPalObj.optString("status");
                            if (state != null && state.equalsIgnoreCase("active"))
                                handlePaymentConfig(payPalObj);
                        }
                    }
                }
            }
            else {
                message =  getString(R.string.your_subscription_is_active);

                if (status != null) {
                    // The expiry date is reformatted by TimeUtils and placed into the "will expire
                    // on" message, which replaces the plain active message.
                    String expires = status.optString("expiring_date");
                    if (expires != null) {
                        expires = TimeUtils.reformatDate(expires);
                        message = getString(R.string.your_subscription_will_expire_on, expires);
                    }
                }

                imageId = R.drawable.ic_check;
            }
        }

        // An invalid result always forces the warning icon and a non-clickable bar, whatever was
        // chosen above.
        showNotice(View.GONE, View.VISIBLE, ((invalid) ? R.drawable.ic_warning : imageId), message, ((invalid) ? false : clickable));
        if (this.payNowButton != null)
            this.payNowButton.setVisibility((this.subscriptionActive ? View.GONE : View.VISIBLE));

        // Channels are loaded whatever the outcome; the subscription flag only reaches the adapter
        // later, in populateChannels.
        this.loadChannels();
    }

    /**
     * Checks four permissions in a fixed order: phone state, receive SMS, read storage, write
     * storage. It shows the request panel for the first one missing and returns true only when all
     * are granted. Example: phone state granted and SMS denied shows the SMS panel and returns
     * false. Without an activity it returns false and shows nothing.
     */
    private boolean hasPermissions() {
        if (this.activity == null)
            return false;

        int phoneState = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_PHONE_STATE);
        int msgState = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECEIVE_SMS);
        int readDataState = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeDataState = ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (phoneState != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionRequest(PermissionType.READ_PHONE_STATE);
        }
        else if (msgState != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionRequest(PermissionType.TYPE_RECEIVE_SMS);
        }
        else if (readDataState != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionRequest(PermissionType.READ_EXTERNAL_STORAGE);
        }
        else if (writeDataState != PackageManager.PERMISSION_GRANTED) {
            this.showPermissionRequest(PermissionType.WRITE_EXTERNAL_STORAGE);
        }
        else return true;

        return false;
    }

    /**
     * The task runs on the thread-pool executor so it does not queue behind other AsyncTasks on
     * the serial executor.
     */
    private void loadChannels() {
        showState(ViewState.Loading);
        new LoadChannelsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Collapses the mini controller and opens MediaPlayerActivity with the TV source ordinal and
     * the item. The activity is started from the host activity, not from this fragment, with
     * request code 20.
     */
    private void playMedia(MediaItem2 mediaItem2) {
        if (this.activity == null)
            return;

        if (this.miniController != null)
            this.miniController.collapse();

        Intent mediaIntent = new Intent(this.activity, MediaPlayerActivity.class);
        mediaIntent.putExtra("source", MediaCategory.TV.ordinal());
        mediaIntent.putExtra("g_web_media", mediaItem2);
        this.activity.startActivityForResult(mediaIntent, 20);
    }

    /**
     * Clears the shared list in place and refills it. "channels" may be an array or a single
     * object; when it is neither, the list stays empty but the grid is still shown. If parsing
     * throws, entries already added stay, the adapter is not notified and the panels are not
     * switched.
     */
    private void populateChannels(JSONObject response) {
        if (this.channels == null)
            return;

        if (this.channels.size() > 0)
            this.channels.clear();

        try {
            JSONArray channelArray =  response.optJSONArray("channels");
            if (channelArray != null) {
                for (int index = 0; index < channelArray.length(); ++index) {
                    JSONObject channelObj = channelArray.getJSONObject(index);
                    this.channels.add(new ChannelInfo(channelObj));
                    ++this.channelCount;
                }
            }
            else {
                JSONObject channelObj = response.optJSONObject("channels");
                if (channelObj != null)
                    this.channels.add(new ChannelInfo(channelObj));
            }
            if (this.channelAdapter != null) {
                // The adapter gets the current subscription flag before redrawing, so the grid
                // reflects the latest verification.
                this.channelAdapter.setPpvEnabled(this.subscriptionActive);
                this.channelAdapter.notifyDataSetChanged();
            }

            // The permission panel and loader are hidden and the grid is shown only after a parse
            // without exceptions.
            if (this.permissionLayout != null)
                this.permissionLayout.setVisibility(View.GONE);

            if (this.loaderView != null)
                this.loaderView.setVisibility(View.GONE);

            if (this.tvView != null)
                this.tvView.setVisibility(View.VISIBLE);

        } catch (Exception e) { }
    }

    /**
     * Registers this fragment for registrar callbacks and sets the pending action to "none". The
     * outcome arrives later through showMessage.
     */
    private void registerDevice() {
        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
        if (deviceRegistrar != null) {
            deviceRegistrar.addListener(this);
            deviceRegistrar.setPendingAction("none");
        }
    }

    private void setNoticeVisibility(int visibility) {
        if (this.noticeBar != null)
            this.noticeBar.setVisibility(visibility);
    }

    /**
     * visibility drives the progress gauge and iconVisibility the icon. selectable makes the
     * bar clickable and selected, and a clickable bar starts payment.
     */
    private void showNotice(int visibility, int iconVisibility, int drawable, String message, boolean selectable) {
        if (this.noticeBar != null) {
            ProgressBar patienceGauge = this.noticeBar.findViewById(R.id.id_gWebNoticeBarProgressBar);
            ImageView iconView = this.noticeBar.findViewById(R.id.id_gWebNoticeBarIconView);
            TextView noticeText = this.noticeBar.findViewById(R.id.id_gWebNoticeBarTextView);

            patienceGauge.setVisibility(visibility);
            try {
                patienceGauge.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
            }
            catch (Exception e) {}

            iconView.setImageResource(drawable);
            iconView.setVisibility(iconVisibility);
            noticeText.setText(message);
            this.noticeBar.setClickable(selectable);
            this.noticeBar.setSelected(selectable);

            setNoticeVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the permission panel's title, text and button for the given type, then shows the panel
     * and hides the loader and grid. A type with no branch leaves empty texts and a null click
     * listener on the button.
     */
    private void showPermissionRequest(PermissionType type) {
        String subTitle = "";
        String title = "";
        String buttonNote = this.getString(R.string.allow);
        View.OnClickListener clickListener = null;

        // For the two unsupported-phone types the panel only informs: its OK button has an empty
        // listener.
        if (type == PermissionType.TYPE_PHONE || type == PermissionType.REQUIRE_SIM_CARD) {
            title = this.getString(R.string.not_supported);
            subTitle = this.getString(R.string.phone_emt_not_supported);
            buttonNote = this.getString(R.string.ok);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {}
            };
        }
        else if (type == PermissionType.READ_EXTERNAL_STORAGE) {
            title = this.getString(R.string.permission_head_storage);
            subTitle = this.getString(R.string.permission_storage);
            buttonNote = this.getString(R.string.allow);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request is made through the activity with the matching request code,
                    // which onRequestPermissionsResult groups with the other three.
                    ActivityCompat
                            .requestPermissions(activity, new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            };
        }
        else if (type == PermissionType.READ_PHONE_STATE) {
            title = getString(R.string.permission_head_phone);
            subTitle = getString(R.string.permission_phone);
            buttonNote = getString(R.string.allow);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat
                            .requestPermissions(activity, new String[]{
                                    Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
                }
            };
        }
        else if (type == PermissionType.WRITE_EXTERNAL_STORAGE) {
            title = getString(R.string.permission_head_storage_write);
            subTitle = getString(R.string.permission_storage_write);
            buttonNote = getString(R.string.allow);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat
                            .requestPermissions(activity, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            };
        }
        else if (type == PermissionType.TYPE_RECEIVE_SMS) {
            title = getString(R.string.permission_head_sms);
            subTitle = getString(R.string.permission_sms);
            buttonNote = getString(R.string.allow);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.RECEIVE_SMS}, READ_SMS_REQUEST_CODE);
                }
            };
        }

        if (this.rootView != null) {
            // The panel is looked up on each call and kept in the field so showState,
            // populateChannels and onRequestPermissionsResult can hide it later.
            this.permissionLayout = this.rootView.findViewById(R.id.id_gWebPermissionRequestLayout);
            TextView headView = this.permissionLayout.findViewById(R.id.id_gWebPermissionRequestLabel);
            TextView helpView = this.permissionLayout.findViewById(R.id.id_gWebPermissionRequestNotice);
            Button button = this.permissionLayout.findViewById(R.id.id_gWebPermissionRequestButton);
    
            headView.setText(title);
            helpView.setText(subTitle);
    
            if (button != null) {
                button.setText(buttonNote);
                button.setOnClickListener(clickListener);
            }

            if (this.permissionLayout != null)
                this.permissionLayout.setVisibility(View.VISIBLE);

            if (this.loaderView != null)
                this.loaderView.setVisibility(View.GONE);

            if (this.tvView != null)
                this.tvView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loader panel with the label for the state and either the spinner or the reload
     * button, never both. The grid and the permission panel are hidden even when the loader view
     * is missing.
     */
    private void showState(ViewState state) {
        int bar = View.GONE;
        int reload = View.GONE;
        int labelId = R.string.error_occurred;

        if (this.loaderView != null) {
            switch (state) {
                case Error: {
                    labelId = R.string.error_occurred;
                    reload = View.VISIBLE;
                } break;
                case Loading: {
                    labelId = R.string.fetching;
                    bar = View.VISIBLE;
                } break;
                case RegisteringDevice: {
                    labelId = R.string.registering;
                    bar = View.VISIBLE;
                } break;
                case ErrorInternet: {
                    labelId = R.string.no_internet_connection;
                    reload = View.VISIBLE;
                } break;

                case ErrorRegistration: {
                    labelId = R.string.your_device_could_not_be_registered_at_this_time;
                    reload = View.VISIBLE;
                } break;
            }
            
            if(this.progressBar != null){
                this.progressBar.setVisibility(bar);
            }

            if (this.reloadButton != null)
                this.reloadButton.setVisibility(reload);

            if (this.statusText != null)
                this.statusText.setText(labelId);

            this.loaderView.setVisibility(View.VISIBLE);
        }

        if (this.tvView != null)
            this.tvView.setVisibility(View.GONE);

        if (this.permissionLayout != null)
            this.permissionLayout.setVisibility(View.GONE);
    }

    /**
     * Returns until handlePaymentConfig has stored both configurations. When future_payment status
     * is "enabled" it uses "authorize", PayPalFuturePaymentActivity and code 215; otherwise
     * "sale", PaymentActivity and code 214.
     */
    private void startPayment() {
        if (this.paymentConfig == null || this.payPalConfig == null)
            return;

        int type = PAYMENT_INTENT_CODE;
        String action = "sale";
        boolean futurePayment = false;

        JSONObject futurePaymentInfo = this.paymentConfig.optJSONObject("future_payment");
        if (futurePaymentInfo != null) {
            String status = futurePaymentInfo.optString("status");
            if (status != null && status.equalsIgnoreCase("enabled")) {
                futurePayment = true;
                action = "authorize";
                type = PAYPAL_FUTURE_PAYMENT_INTENT_CODE;
            }
        }

        String customValue = null;
        try {
            DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
            if (deviceRegistrar != null) {
                // device details travel with the payment as Base64-encoded JSON
                JSONObject customInorMation = new JSONObject();
                customInorMation.put("id", deviceRegistrar.deviceId);
                customInorMation.put("uuid", deviceRegistrar.deviceUuid);
                customInorMation.put("package", deviceRegistrar.getPackageName());
                customInorMation.put("platform", deviceRegistrar.getPlatform());
                customInorMation.put("version", deviceRegistrar.getAppVersionName());
                // Base64.DEFAULT wraps the output with line breaks, so the custom field carries
                // the encoded JSON as the platform encoder produces it.
                customValue = Base64.encodeToString(customInorMation.toString().getBytes(), Base64.DEFAULT);
            }

            String title = this.paymentConfig.optString("item_name");
            String currency = this.paymentConfig.optString("currency_code");
            // The price is read as a string and parsed; for example "4.99" gives a BigDecimal of
            // 4.99 for the payment amount.
            Double price = Double.valueOf(this.paymentConfig.optString("price"));
            PayPalPayment payment = new PayPalPayment(
                    BigDecimal.valueOf(price),
                    currency,
                    title,
                    action);
            payment.custom(customValue);
    
            Intent intent = new Intent(this.activity, (futurePayment ? PayPalFuturePaymentActivity.class : PaymentActivity.class));
            intent.putExtra("com.paypal.android.sdk.paypalConfiguration", this.payPalConfig);
            intent.putExtra("com.paypal.android.sdk.payment", payment);
    
            // Started from the host activity with the chosen request code; the result is handled
            // by onActivityResult, which routes on that code.
            this.activity.startActivityForResult(intent, type);
        }  
        catch (JSONException e) { }
    }

    private void startRegistration() {
        // The loader shows Loading before either branch, so the grid stays hidden until channels
        // arrive.
        showState(ViewState.Loading);

        // A device registered during this fragment's life goes straight to verification. Otherwise
        // registerDevice only adds the listener and sets the pending action; it does not call
        // loadDevice().
        if (this.deviceRegistered) {
            this.verifySubscription();
        }
        else this.registerDevice();
    }

    /**
     * Skips when the fragment is detached or a check is already running. With no registrar it
     * shows Error, and with no network it shows ErrorInternet. Otherwise the notice bar shows its
     * spinner with the icon hidden while the task runs.
     */
    private void verifySubscription() {
        if (!isAdded() || this.verifying)
            return;

        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
        ViewState state = ViewState.Error;

        if (deviceRegistrar != null) {
            if (deviceRegistrar.isNetworkAvailable()) {
                this.verifying = true;
                showNotice(View.VISIBLE, View.GONE, 0, getString(R.string.verifying_your_subscription), false);
                new VerifySubscriptionTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            else state = ViewState.ErrorInternet;
        }
        showState(state);
    }

    /**
     * Inflates the layout and binds views. An InflateException skips bindViews and returns
     * whatever rootView holds. With the instance retained this runs again after each configuration
     * change, giving the new RecyclerView its own decoration and the existing adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater != null) {
            try {
                this.rootView = inflater.inflate(R.layout.g_media_tv_stations_list_view, container, false);
                this.bindViews();
            }
            catch (InflateException e) {}
        }
        return this.rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent dataIntent) {
        // Only the two payment request codes are handled; the future-payment flag comes from the
        // code itself.
        switch(requestCode) {
            case PAYMENT_INTENT_CODE:
            case PAYPAL_FUTURE_PAYMENT_INTENT_CODE: {
                this.handlePaymentResult(requestCode, responseCode, requestCode == PAYPAL_FUTURE_PAYMENT_INTENT_CODE, dataIntent);
            } break;
        }

    }

    /**
     * On RESULT_OK it takes either the payment confirmation or, for a future payment, the
     * authorization code, wraps them in SubscriptionInfo and sends them with ProcessPaymentTask
     * using the application context. Any other result code shows the generic error notice.
     */
    public void handlePaymentResult(int requestCode, int resultCode, boolean futurePayment, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            PaymentConfirmation confirmation = null;
            String authorizationCode = null;

            // Only one of the two values is filled: a single payment leaves authorizationCode
            // null, and a future payment leaves confirmation null.
            if (!futurePayment) {
                confirmation = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
            }
            else {
                PayPalAuthorization authorization = data.getParcelableExtra("com.paypal.android.sdk.authorization");
                if (authorization != null)
                    authorizationCode = authorization.getAuthorizationCode();
            }

            SubscriptionInfo paymentInfo = new SubscriptionInfo(confirmation, futurePayment, authorizationCode);
            new ProcessPaymentTask(paymentInfo, this.activity.getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            showNotice(View.GONE, View.VISIBLE, R.drawable.ic_warning,getString(R.string.error_occurred), false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for exactly one permission, so a single grant is expected in the
        // results.
        int grantResultsLength = grantResults.length;

        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_REQUEST_CODE:
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
            case READ_SMS_REQUEST_CODE:
            case READ_PHONE_STATE_REQUEST_CODE:

                // After a grant, hasPermissions runs again and shows the panel for the next
                // missing permission. Device loading starts only once all four are granted. A
                // denial shows the panel for the first missing permission again.
                if (grantResultsLength == 1 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!this.hasPermissions())
                        return;

                    DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
                    if (deviceRegistrar != null) {
                        if (this.permissionLayout != null)
                            this.permissionLayout.setVisibility(View.GONE);

                        if (this.tvView != null)
                            this.tvView.setVisibility(View.GONE);

                        // The loader is shown before loadDevice so registration progress has
                        // somewhere to appear; hideMessage later puts the RegisteringDevice label
                        // in it.
                        if (this.loaderView != null)
                            this.loaderView.setVisibility(View.VISIBLE);

                        // This fragment is added as a listener before loadDevice() is called, so the
                        // registration callbacks reach it.
                        deviceRegistrar.addListener(this);
                        deviceRegistrar.loadDevice();
                    }
                }
                else  this.hasPermissions();
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MainActivity) {
            this.activity = (MainActivity) activity;
            this.miniController = this.activity.getMiniController();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            this.activity = (MainActivity) context;
            this.miniController = this.activity.getMiniController();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(false);
        this.setRetainInstance(true);
        this.isLargeScreen = getResources().getBoolean(R.bool.is_large_screen);

        if (this.activity != null) {
            this.isPortrait = this.activity.forcedPortrait;
            String fragmentTag = String.valueOf(TabManager.Tab.MEDIA.ordinal()) + "-fragment";
            Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag("tag-" + fragmentTag);
            if (fragment instanceof MediaViewPagerFragment) {
                mediaFragment = (MediaViewPagerFragment) fragment;
            }
        }
        else this.isPortrait =  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The list and adapter are created here, before onCreateView runs bindViews, which
        // attaches this adapter to the grid.
        this.channels = new ArrayList<>();
        this.channelAdapter = new TvAdapter(this.activity, this.channels);
    }

    /**
     * Builds a MediaItem2 for the channel with its index in the list and a copy of the whole list,
     * then casts it when a connected Cast session exists or plays it locally otherwise. indexOf
     * relies on ChannelInfo equality and gives -1 for a channel not in the list.
     */
    public void playChannel(ChannelInfo channel) {
        if (this.channels == null)
            return;

        if (channel == null)
            return;
        
        int position = this.channels.indexOf(channel);
        // The item gets its own copy, so a later refresh that clears the shared list does not
        // empty the item's channel list.
        ArrayList<ChannelInfo> resultsList = new ArrayList<>(channels);

        if (this.activity != null) {
            CastSession session = CastContext.getSharedInstance(this.activity)
                    .getSessionManager()
                    .getCurrentCastSession();

            // When a cast session exists and isConnected() holds, the channel is cast instead of opened
            // locally.
            if (session != null && session.isConnected()) {
                // The cast path reuses and changes the mini controller's current item when there
                // is one, and creates a new item only when there is none.
                MediaItem2 mediaItem = null;
                if (this.miniController != null)
                    mediaItem = this.miniController.getMedia();

                if (mediaItem == null)
                    mediaItem = new MediaItem2();

                mediaItem.setItemSource(ItemSource.UNKNOWN.ordinal());
                mediaItem.setPosition(position);
                mediaItem.setTvChannel(channel);
                mediaItem.setTvChannels(resultsList);
                mediaItem.setMediaType(MediaItem2.MediaType.TV.ordinal());
                castMedia(mediaItem);
                return;
            }
        }

        MediaItem2 mediaItem = new MediaItem2();
        mediaItem.setItemSource(ItemSource.UNKNOWN.ordinal());
        mediaItem.setPosition(position);
        mediaItem.setTvChannel(channel);
        mediaItem.setTvChannels(resultsList);
        mediaItem.setMediaType(MediaItem2.MediaType.TV.ordinal());
        this.playMedia(mediaItem);
    }

    /**
     * Registrar callback with the registration outcome: only "success" counts as registered and
     * leads to verification; anything else, including null, shows ErrorRegistration with the
     * reload button.
     */
    @Override
    public void showMessage(String result) {
        this.deviceRegistered = result != null && result.equals("success");
        if (this.deviceRegistered) {
            this.verifySubscription();
        }
        else this.showState(ViewState.ErrorRegistration);
    }

    @Override
    public void hideMessage() {
        if (this.activity == null)
            return;

        this.activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                   showState(ViewState.RegisteringDevice);
                }
            }
        );
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources res = getResources();
        this.isLargeScreen = res.getBoolean(R.bool.is_large_screen);
        this.isPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!this.hasPermissions())
                return;
        }

        this.startRegistration();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
        if (deviceRegistrar != null)
            deviceRegistrar.removeListener(this);

        this.clearReferences();
    }
}
