package com.caldedex.app.media.pro.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.caldedex.app.AdConfig;
import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.cache.MemoryBitmapCache;
import com.caldedex.app.managers.TabManager;
import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.images.ServerApi;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.dialogs.AlertDialogFragment;
import com.caldedex.app.media.pro.dialogs.ConsentDialogFragment;
import com.caldedex.app.media.pro.dialogs.MediaViewPagerFragment;
import com.caldedex.app.media.pro.dialogs.TvStationsFragment;
import com.caldedex.app.media.pro.dialogs.VisitDialogFragment;
import com.caldedex.app.media.pro.controller.MiniController;
import com.caldedex.app.media.pro.services.AudioService;
import com.caldedex.app.util.JsonUtils;
import com.caldedex.app.view.DialogType;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
                                 implements AlertDialogFragment.AlertDialogClickListener,
                                            ConsentDialogFragment.ConsentDialogClickListener,
                                            VisitDialogFragment.VisitDialogListener {

    private MiniController miniController;
    private BroadcastReceiver stopReceiver;
    private FragmentManager fragmentManager;
    private TabManager pageManager;
    private ActionBar actionBar;
    private AdView adView;
    private JSONObject adColonyConfig;
    private LinearLayout adContainer;
    private Toolbar toolbar;
    private Bundle pageExtras;
    private Intent intent;
    private boolean largeScreen = false,
                    newIntentReceived = false;
    public boolean forcedPortrait = false;
    public DialogType pendingDialog = DialogType.UNKNOWN;

    private AdColonyInterstitialListener adColonyListener = new AdColonyInterstitialListener() {
        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            if (miniController != null) miniController.requestPause();
            ad.show();
        }

        @Override
        public void onRequestNotFilled(AdColonyZone reward) {
            stopApplication();
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            if (miniController != null) miniController.requestPause();
            // Remember when the ad was opened
            SharedPreferences adcolonyPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            if (adcolonyPrefs != null) {
                // This key must match the one read in shouldShowAdColony; the interval between
                // exit ads is measured from this moment.
                adcolonyPrefs.edit().putLong("adcolony_ad_open_time", System.currentTimeMillis()).apply();
            }
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            ad.destroy();
            stopApplication();
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            ad.destroy();
        }

        @Override
        public void onLeftApplication(AdColonyInterstitial ad) {
            ad.destroy();
            stopApplication();
        }
    };

    /**
     * This ad requires consent from user to collect data
     */
    private void loadAdMobBanner(final String adUnitId) {
        // The container is made visible whenever adView exists. After clearReferences, the
        // container is null and nothing loads.
        if (adUnitId == null || adContainer == null) return;
        if (adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId(adUnitId);
            adView.setAdSize( (largeScreen ? AdSize.SMART_BANNER : AdSize.BANNER) );
            if (adContainer != null) adContainer.addView(adView);
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);
        }
    }

    /** get conditions for starting a new activity for AdColony video */
    private boolean shouldShowAdColony(JSONObject config) {
        if (config == null) return false;
        String adStatus = config.optString("status"),
                recFreq = "min";
        boolean enabled = ((adStatus != null) && adStatus.equalsIgnoreCase("enabled"));
        if (enabled) {
            SharedPreferences adcolonyPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (adcolonyPrefs != null) {
                // No timestamp is stored on first run, so adOpenedMillis is 0 and the elapsed time
                // is the whole epoch; the ad is then due under any unit.
                long adOpenedMillis = adcolonyPrefs.getLong("adcolony_ad_open_time", 0l),
                     currentTimeMillis = System.currentTimeMillis(),
                     elapsedSeconds = (currentTimeMillis - adOpenedMillis) / 1000;
                int numTime = 30;
                JSONObject recurrenceInfo = config.optJSONObject("recurrence_interval");
                // Display ad once every minimum of 1/2 an hour
                if (recurrenceInfo != null) {
                    numTime = recurrenceInfo.optInt("time", 30);
                    recFreq = recurrenceInfo.optString("unit", "min");
                }
                // Worked example: config
                // {"status":"enabled","recurrence_interval":{"time":2,"unit":"hr"}} with the last
                // open 7,500 s ago gives elapsedMin 125 and elapsedHr 2, so the ad is due. With no
                // recurrence_interval the rule is 30 minutes.
                int elapsedSec = (int)elapsedSeconds,
                    elapsedMin = (int)(elapsedSeconds / 60),
                    elapsedHr = (int)elapsedSeconds / 3600;
                // Units are matched case-sensitively against "min", "hr" and "sec"; any other unit
                // means the ad is never shown.
                switch (recFreq) {
                    case "min":
                        return elapsedMin >= numTime;
                    case "hr":
                        return elapsedHr >= numTime;
                    case "sec":
                        return elapsedSec >= numTime;
                    default:
                        return false;
                }
            }
        }
        return enabled;
    }

    /** Apply configuration to this activity */
    private void applyAdConfig(final JSONObject config) {
        if (config == null) return;
        JSONObject admobConfig = config.optJSONObject("admob");
        // The section is replaced on every config load. Without an "adcolony" section the field is
        // null and the exit ad is skipped.
        if (adColonyConfig != null) adColonyConfig = null;
        adColonyConfig = config.optJSONObject("adcolony");
        if (admobConfig != null) setupConsent(admobConfig);
    }

    /** Load the app configuration in the background and pass its ads section to the activity */
    private static class AdConfigTask extends AsyncTask<Void, Void, JSONObject> {
        private WeakReference<MainActivity> activityRef;

        private AdConfigTask(MainActivity mainActivity) {
            activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject result = null;
            try {
                ServerApi api = ServerApi.getInstance();
                if (api != null) result = api.getConfig();
            } catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if ((result != null) && (activityRef != null)) {
                JSONObject adsConfig = result.optJSONObject("ads");
                if (adsConfig != null) {
                    MainActivity mainActivity = activityRef.get();
                    // Pass ad configuration to the activity
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        mainActivity.applyAdConfig(adsConfig);
                    }
                }
                // The reference is dropped after one delivery, but only when a result arrived.
                activityRef = null;
            }

        }
    }

    /** Show fragment if user requests from notification */
    private void showFragmentFromIntent(Intent mainIntent) {
        if (pageManager == null) return;
        if (fragmentManager == null) return;
        String pageTag,
               pageTitle = getString(R.string.app_name);

        int pageOrdinal = TabManager.Tab.MEDIA.ordinal();
        Fragment pageFragment = pageManager.getFragment(pageOrdinal);
        // Page tags follow "<ordinal>-fragment", and showFragment adds the "tag-" prefix. For
        // example, ordinal 2 is stored as "tag-2-fragment". onActivityResult and
        // onRequestPermissionsResult rebuild the same tag to find the media page.
        pageTag = String.valueOf(pageOrdinal) + "-fragment";
        if (mainIntent != null) {
            pageExtras = mainIntent.getExtras();
            if (pageExtras != null) {
                int pageCaller = pageExtras.getInt("page_caller", 0);
                // page_caller and page are used as enum ordinals. Values outside the enum ranges
                // throw ArrayIndexOutOfBoundsException.
                TabManager.Audience requestingAudience = TabManager.Audience.values()[pageCaller];
                if ((requestingAudience != null) && (requestingAudience == TabManager.Audience.NOTIFICATION
                        || requestingAudience == TabManager.Audience.USER)) {
                    pageOrdinal = pageExtras.getInt("page", TabManager.Tab.MEDIA.ordinal());
                    TabManager.Tab requestedTab = TabManager.Tab.values()[pageOrdinal];
                    if (requestedTab != null) {
                        pageTag = String.valueOf(pageOrdinal) + "-fragment";
                        String identifier = "tag-" + pageTag;
                        Fragment currentFragment = fragmentManager.findFragmentByTag(identifier);
                        /*
                         * Do not create a new instance of the requested fragment is already active instead
                         * just load the new uri
                         */
                        switch (requestedTab) {
                            case MEDIA:
                                if ((currentFragment instanceof MediaViewPagerFragment) && currentFragment.isAdded()) {
                                    pageFragment = currentFragment;
                                    ((MediaViewPagerFragment) pageFragment).restoreRemoteMessage(pageExtras);
                                } else {
                                    pageFragment = pageManager.getFragment(requestedTab.ordinal());
                                    pageFragment.setArguments(pageExtras);
                                }
                                break;
                            default:
                                // Only the media page exists, so it keeps its own tag.
                                pageTag = TabManager.Tab.MEDIA.ordinal() + "-fragment";
                                break;
                        }

                        // Clean up
                        mainIntent.removeExtra("page_caller");
                        mainIntent.removeExtra("page");
                    }
                }
            }
        }
        showFragment(pageTitle, pageTag, pageFragment);
    }

    /** Check if ad can be shown (based on various parameters) and show ad if checks pass */
    private boolean showAdColonyAd(JSONObject config) {
        boolean adShown = false;
        if (config != null) {
            String appID = config.optString("app_id");
            if (appID != null) {
                JSONArray zoneIDs = config.optJSONArray("zone_ids");
                if (zoneIDs != null) {
                    try {
                        String zoneID = JsonUtils.asArray(zoneIDs).optString(0);
                        if (zoneID != null) {
                            boolean hasAppZone = AdColony.configure(this, appID, zoneID);
                            if (hasAppZone) {
                                adShown = AdColony.requestInterstitial(zoneID, adColonyListener);
                            }
                        }
                    } catch (JSONException e) {}
                }
            }
        }

        return adShown;
    }

    /** Admob ad is by Google and requires consent from user to collect data */
    private void setupConsent(JSONObject config) {
        if (config == null) return;
        String adStatus = config.optString("status");
        boolean adEnabled = ((adStatus != null) && adStatus.equalsIgnoreCase("enabled"));
        if (adEnabled) {
            String pubID = config.optString("publisher_id");
            if (pubID == null) return;
            final String adUnitId,
                         adUnitFromServer = config.optString("ad_unit"),
                         pubIDs[] = { pubID };
            adUnitId = adUnitFromServer.isEmpty() ? AdConfig.DEFAULT_AD_UNIT_ID : adUnitFromServer;
            /**
             * Must request an update to canonical list of consent providers before starting ad
             */
            ConsentInformation consentInformation = ConsentInformation.getInstance(this);
            consentInformation.requestConsentInfoUpdate(pubIDs, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated
                    ConsentInformation consentInfo = ConsentInformation.getInstance(MainActivity.this);
                    // Only when this check passes can the user be asked. Otherwise the banner
                    // loads without asking.
                    if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                            case NON_PERSONALIZED:
                                loadAdMobBanner(adUnitId);
                                break;
                            // An unknown status shows the consent dialog and returns without
                            // loading. If the dialog cannot be committed, for example after the
                            // state is saved, the banner loads anyway.
                            case UNKNOWN:   // Show consent form and proceed according to selected preferences
                                try {
                                    showConsentDialog();
                                } catch (IllegalStateException e) {
                                    loadAdMobBanner(adUnitId);
                                }
                                return;
                            default:
                                break;
                        }
                    } else {
                        loadAdMobBanner(adUnitId);
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDesc) {
                    // User's consent status failed to update
                    loadAdMobBanner(adUnitId);
                }
            });
        } else {
            // A disabled status removes the banner and hides its container.
            if (adContainer != null) adContainer.removeView(adView);
            adView = null;
            if (adContainer != null) adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Clear unnecessary object references to avoid memory leak
     */
    private void clearReferences() {
        pageManager = null;
        actionBar = null;
        adView = null;
        adContainer = null;
        pageExtras = null;
        fragmentManager = null;
        intent = null;
        miniController = null;
        stopReceiver = null;
        toolbar = null;
    }

    /**
     * Setup variables for fragment management for this activity
     */
    private void initFragmentState() {
        pageManager = TabManager.getOrCreate(this);
        fragmentManager = getSupportFragmentManager();
        largeScreen = getResources().getBoolean(R.bool.is_large_screen);
    }

    /**
     * Find the views for this activity
     */
    private void bindViews() {
        adContainer = findViewById(R.id.id_gWebAdMob);
        miniController = findViewById(R.id.id_gWebMiniMediaPlayer);
        toolbar = findViewById(R.id.app_toolbar);
    }

    /** Register a BroadcastReceiver to intercept STOP_APPLICATION intents from other app components */
    private void registerStopReceiver() {
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action must match the string other components broadcast to close the app.
                if (intent != null && "com.caldedex.app.media.pro.action.STOP_APPLICATION".equals(intent.getAction())) {
                    stopApplication();
                }
            }
        };
        // Ignore failures while registering the receiver
        try {
            registerReceiver(stopReceiver, new IntentFilter("com.caldedex.app.media.pro.action.STOP_APPLICATION"));
        } catch (Exception e) {}
    }

    /**
     * Display an alert dialog when the back button or other exit functionality is selected
     * The "Cancel" button will return to the fragment and the "OK" button will close the app
     */
    private void showExitDialog() {
        // pendingDialog is set even when an existing dialog is reused, so the confirm callback
        // treats the click as an exit.
        if (fragmentManager == null) return;
        pendingDialog = DialogType.TYPE_EXIT;
        String dialogTag = "alertDialog";
        // Check to see whether a dialog of similar purpose is already displayed
        Fragment dialog = fragmentManager.findFragmentByTag(dialogTag);
        // Reuse the dialog instead of creating a new instance each time
        if (dialog != null) {
            Dialog localDialog = ((DialogFragment) dialog).getDialog();
            if (localDialog != null && !localDialog.isShowing()) {
                localDialog.setCancelable(true);
                localDialog.show();
            }
            return;
        }
        DialogFragment alertFragment = AlertDialogFragment.newInstance(R.string.do_you_want_to_exit_app, View.VISIBLE, View.GONE, View.VISIBLE);
        if (alertFragment == null) return;
        alertFragment.setCancelable(true);
        alertFragment.show(fragmentManager, dialogTag);
    }

    /** Show dialog fragment used to collect user consent on collection of their data by Ad Services */
    private void showConsentDialog() {
        if (fragmentManager == null) return;
        String dialogTag = "consentDialog";
        // Check to see whether a dialog of similar purpose is already displayed
        Fragment dialog = fragmentManager.findFragmentByTag(dialogTag);
        // Reuse the dialog instead of creating a new instance each time
        if (dialog != null) {
            Dialog localDialog = ((DialogFragment) dialog).getDialog();
            if (localDialog != null && !localDialog.isShowing()) {
                // The consent dialog is not cancelable because declining it exits the app, so
                // dismissing it without a choice is not offered.
                localDialog.setCancelable(false);
                localDialog.show();
            }
            return;
        }
        DialogFragment consentFragment = ConsentDialogFragment.newInstance();
        if (consentFragment == null) return;
        consentFragment.setCancelable(false);
        consentFragment.show(fragmentManager, dialogTag);
    }

    /**
     * Notify services that application should close and clean up all unused objects
     */
    private void stopApplication() {
        TabManager tabManager = TabManager.getInstance();
        DeviceRegistrar deviceRegistrar = DeviceRegistrar.getInstance();
        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageFileCache imageFileCache = ImageFileCache.getInstance();
        MemoryBitmapCache memoryBitmapCache = MemoryBitmapCache.getInstance();
        if (deviceRegistrar != null) deviceRegistrar.shutdown();
        // Notify services that playback should stop and service stopped
        if (miniController != null) {
            miniController.stopAudio();
        } else {
            Intent stopService = new Intent(this, AudioService.class);
            stopService(stopService);
        }
        if (tabManager != null) tabManager.reset();
        // The receiver must be unregistered before clearReferences nulls stopReceiver, or it could
        // no longer be removed. onDestroy unregisters it otherwise.
        unregisterStopReceiver();
        if (imageLoader != null) imageLoader.destroy();
        if (memoryBitmapCache != null) memoryBitmapCache.clear();
        if (imageFileCache != null) imageFileCache.clearAll();
        clearReferences();
        finish();
    }

    /**
     * Show a default fragment when this activity is created without passing it a fragment
     */
    private void showDefaultFragment() {
        if (fragmentManager == null) return;
        if (pageManager == null) return;
        int pageOrdinal = TabManager.Tab.MEDIA.ordinal();
        Fragment mediaFragment = pageManager.getFragment(pageOrdinal);
        if (intent != null) {
            // Pass any intent extras to fragment
            if (mediaFragment != null) {
                // Extras are passed only when present, so a launch without extras leaves the
                // fragment's arguments untouched.
                pageExtras = intent.getExtras();
                if (pageExtras != null) mediaFragment.setArguments(pageExtras);
            }
        }
        showFragment(getString(R.string.app_name), pageOrdinal + "-fragment", mediaFragment);
    }

    /**
     * Perform setup on the toolbar
     */
    private void setupToolbar() {
        if (toolbar != null) setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(getString(R.string.app_name));
        }
    }

    /**
     * Start visiting the app website
     */
    private void openWebsite() {
        try {
            Intent goToWebsiteIntent = new Intent(Intent.ACTION_VIEW);
            goToWebsiteIntent.setData(Uri.parse("https://mobile.news-portal.example"));
            startActivity(goToWebsiteIntent);
        } catch (ActivityNotFoundException e) {
            // Notify user no browser has been installed on this device
            Toast.makeText(this,
                    getString(R.string.error_occurred),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Function for handling unregistering BroadcastReceiver
     * This function prevents a potential exception arising from unregistering a receiver that has not been registered
     */
    private void unregisterStopReceiver() {
        if (stopReceiver != null) {
            try {
                unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException e) {}
        }
    }

    // Upon confirmation from user that app should stop
    @Override
    public void onPositiveClick(AlertDialogFragment dialog, int id) {
        if (dialog != null) dialog.dismiss();
        switch (pendingDialog) {
            case TYPE_EXIT:
            case TYPE_BLOCKED:
                // Exit flow: show the exit page, then request the ad. If the request fails the app
                // stops at once. Otherwise the listener callbacks stop it later, so pendingDialog
                // is not reset here. TYPE_BLOCKED takes the same path as TYPE_EXIT.
                if ((adColonyConfig != null) && shouldShowAdColony(adColonyConfig)) {
                    // Show the exit page and request an AdColony ad
                    int exitTabIndex = TabManager.Tab.EXIT.ordinal();
                    Fragment fragment = TabManager.getInstance().getFragment(exitTabIndex);
                    if (fragment != null) {
                        showFragment("", exitTabIndex + "-fragment", fragment);
                        if (!showAdColonyAd(adColonyConfig)) {
                            stopApplication();
                        }
                        return;
                    }
                }
                // Close the activity directly when an ad cannot be shown
                stopApplication();
                break;
            default:
                pendingDialog = DialogType.UNKNOWN;
                break;
        }

    }

    @Override
    public void onNegativeClick(AlertDialogFragment dialog, int id) {
        if (dialog != null) dialog.dismiss();
        pendingDialog = DialogType.UNKNOWN;
    }

    @Override
    public void onNeutralClick(AlertDialogFragment dialog, int id) {
        if (dialog != null) dialog.dismiss();
        pendingDialog = DialogType.UNKNOWN;
    }

    /**
     * Callback for the user giving consent in the consent dialog
     */
    @Override
    public void onAcceptClick(ConsentDialogFragment dialog, int id) {
        if (dialog != null) dialog.dismiss();
        // User consent
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // The status is set twice and ends as PERSONALIZED. The config reload that follows runs
        // setupConsent again, which now finds a known status and loads the banner.
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
        new AdConfigTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCancelClick(ConsentDialogFragment dialog, int id) {
        // Declining consent closes the app.
        if (dialog != null) dialog.dismiss();
        // Exit application
        stopApplication();
    }

    /**
     * Callback for the dialog that opens the website in a browser window
     */
    @Override
    public void onPositiveClick(VisitDialogFragment dialog, int id) {
        if (dialog != null) dialog.dismiss();
        // Open web page in a browser
        openWebsite();
    }

    @Override
    public void onNegativeClick(VisitDialogFragment dialog, int id) {
        // Declining still opens the website and then stops the app.
        if (dialog != null) dialog.dismiss();
        openWebsite();
        stopApplication();
    }

    /**
     * Change the activity title and replace the current fragment with a new one
     * @param title The title to display on this activity
     * @param tag The tag to provide this fragment transaction
     * @param f The fragment to replace the current fragment with
     */
    public void showFragment(CharSequence title, String tag, Fragment f) {
        // The title is set even when no fragment is given.
        setTitle(title);
        if (f == null) return;
        if (fragmentManager != null) {
            String fragmentTag = "tag-" + tag;
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                // If the same instance is already under this tag and the further check passes, no
                // transaction is made.
                if (fragment.equals(f) && fragment.isAdded()) return;
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.id_gWebContentFrame, f, fragmentTag)
                    .commit();
        }
    }

    /** Alter the mediaController volume setting */
    public void adjustVolume(int direction) {
        if (miniController != null) miniController.adjustVolume(direction);
    }

    /** Allow other objects to access the mini media controller defined in mainActivity's layout file */
    public MiniController getMiniController() {
        return miniController;
    }

    /**
     * Function for showing the "visit website" dialog to users
     * SharedPreferences shows whether "Don't show this again" option was checked in the dialog
     */
    public void showVisitDialog() {
        // Check user preferences for displaying dialog
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A remembered choice skips the dialog. Playback keeps going unless
        // "visit_web_keep_playing" was saved as false.
        if (appPrefs.getBoolean("visit_web_remember", false)) {
            boolean stopPlayback = !appPrefs.getBoolean("visit_web_keep_playing", true);
            // Automatically visit web page without showing dialog
            openWebsite();
            if (stopPlayback) stopApplication();
            return;
        }
        if (fragmentManager == null) return;
        pendingDialog = DialogType.TYPE_GO_TO_WEB;
        String dialogTag = "visitDialog";
        // Check to see whether a dialog of similar purpose is already displayed
        Fragment dialog = fragmentManager.findFragmentByTag(dialogTag);
        // Reuse the dialog instead of creating a new instance each time
        if (dialog != null) {
            Dialog localDialog = ((DialogFragment) dialog).getDialog();
            if (localDialog != null && !localDialog.isShowing()) {
                localDialog.show();
            }
            return;
        }
        DialogFragment visitDialogFragment = VisitDialogFragment.newInstance();
        if (visitDialogFragment == null) return;
        visitDialogFragment.setCancelable(false);
        visitDialogFragment.show(fragmentManager, dialogTag);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Results for 214 and 215 go to the media page only when it is found under its tag and
            // passes the check. Code 20 reaches the mini controller only on RESULT_OK. All other
            // codes are ignored.
            case 214:
            case 215:
                // Pass the result to the media fragment
                if (fragmentManager == null) return;
                String pageTag = String.valueOf(TabManager.Tab.MEDIA.ordinal()) + "-fragment";
                Fragment mediaFragment = fragmentManager.findFragmentByTag("tag-" + pageTag);
                if ((mediaFragment instanceof MediaViewPagerFragment) && mediaFragment.isAdded()) {
                    ((MediaViewPagerFragment) mediaFragment).onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 20:
                if (miniController == null) return;
                if (resultCode != RESULT_OK) return;
                miniController.onActivityResultOk();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        intent = getIntent();
        Resources resources = getResources();
        if (resources != null) {
            largeScreen = resources.getBoolean(R.bool.is_large_screen);
        }

        // Disable landscape orientation for smaller screens
        if (!largeScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            forcedPortrait = true;
        }

        // Find the views
        bindViews();

        // Setup the toolbar
        setupToolbar();

        // Get instance of fragments
        initFragmentState();

        // Show default fragment
        showDefaultFragment();

        // Attach a receiver to intercept requests to stop the application
        registerStopReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterStopReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The key code itself is passed as the direction, so the audio service receives
                // KEYCODE_VOLUME_UP or KEYCODE_VOLUME_DOWN.
                adjustVolume(KeyEvent.KEYCODE_VOLUME_UP);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed and leads to the exit dialog, never straight to finish.
                showExitDialog();
                return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // The intent is only stored here. onResume routes it, and the flag makes sure only a new
        // intent reroutes the page, not every resume.
        newIntentReceived = true;
        intent = newIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Permission results are forwarded to the media page in the same way as activity
            // results.
            case TvStationsFragment.READ_EXTERNAL_STORAGE_REQUEST_CODE:
            case TvStationsFragment.WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
            case TvStationsFragment.READ_SMS_REQUEST_CODE:
            case TvStationsFragment.READ_PHONE_STATE_REQUEST_CODE:
                if (fragmentManager == null) return;
                String pageTag = String.valueOf(TabManager.Tab.MEDIA.ordinal()) + "-fragment";
                Fragment mediaFragment = fragmentManager.findFragmentByTag("tag-" + pageTag);
                if ((mediaFragment instanceof MediaViewPagerFragment) && mediaFragment.isAdded()) {
                    ((MediaViewPagerFragment) mediaFragment).onRequestPermissionsResult(requestCode,
                            permissions, grantResults);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the page requested by a new intent
        if (newIntentReceived) {
            showFragmentFromIntent(intent);
            newIntentReceived = false;
        }
        // Retrieve ad configuration
        new AdConfigTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
