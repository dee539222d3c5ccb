/*
 * Hosts a three-page pager (radio, news, TV) inside the main activity and tracks cast state around
 * it. onCreate builds the page adapter and looks up the cast context and session manager, and
 * onCreateView inflates the layout and binds the pager and title strip to that adapter. Between
 * onResume and onPause the fragment listens for cast state changes, which offer the cast intro
 * overlay, and for session events, which fill remoteDevice either with the connected receiver's
 * details or with a phone entry named after the local route. A pending remote message from the
 * arguments is parsed as JSON and shown as a clickable card on each resume. Activity and
 * permission results are forwarded to whichever page is current.
 */
package com.caldedex.app.media.pro.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.media.pro.CastDeviceInfo;
import com.caldedex.app.media.pro.MediaCategory;
import com.caldedex.app.media.pro.MessageBody;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.RadioStation;
import com.caldedex.app.media.pro.activity.MainActivity;
import com.caldedex.app.media.pro.activity.MediaPlayerActivity;
import com.caldedex.app.media.pro.adapters.PageAdapter;
import com.caldedex.app.media.pro.controller.MiniController;
import com.caldedex.app.view.GWebViewPager;
import com.caldedex.app.view.PagerTitleStrip;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaViewPagerFragment extends Fragment {
    public enum PermissionType {
        TYPE_PHONE, READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, TYPE_RECEIVE_SMS, REQUIRE_SIM_CARD
    }


    private boolean isLargeScreen = false;
    private GWebViewPager viewPager;
    private PagerTitleStrip titleStrip;
    private TextView gotoWebText;
    /**
     * Created once in onCreate. Because the instance is retained, it outlives view rebuilds until
     * onDestroy clears it.
     */
    private PageAdapter pagerAdapter;
    private View rootView;
    private MainActivity mainActivity;
    /**
     * Stored for other components through the accessors below. clearViews() nulls this field and
     * secondaryItems.
     */
    private List<RadioStation> items;
    private List<RadioStation> secondaryItems;
    private MenuItem visitMenuItem;
    private int retryCount = 0;

    /**
     * The overlay currently shown, if any. showCastIntro removes it before building another, and
     * its dismiss listener resets the field to null.
     */
    private IntroductoryOverlay castIntroHelper;
    /**
     * Set when the options menu is built. showCastIntro only proceeds while this is non-null and
     * visible.
     */
    private MenuItem mediaRouteMenuItem;
    /**
     * Created in onCreate only when attached to a MainActivity. castContext is set only in that
     * same branch, so this listener exists whenever castContext does.
     */
    private CastStateListener castListener;
    private SessionManager sessionManager;
    /**
     * The listener is held in one final field so the object registered in onResume() is the same one
     * unregistered in onPause(). A fresh instance on either side would leave the first one registered.
     */
    private final SessionManagerListener<CastSession> sessionManagerListener = new CastSessionListener();
    private CastContext castContext;
    /**
     * The last session reported by the listener. It is cleared on suspend, on resume failure, on
     * the end of this same session, and in onPause.
     */
    private CastSession castSession;
    private MiniController miniController;

    /**
     * The pending message taken from the arguments. A successful click on its card clears it, so
     * later resumes stop redisplaying it.
     */
    private MessageBody remoteMessage;
    /**
     * Describes the current playback target: a phone entry from updateDeviceType, or the
     * receiver's details from a started or resumed session. Callers get this same object through
     * getRemoteDevice.
     */
    private CastDeviceInfo remoteDevice;

    /**
     * The list order defines the page indices: 0 radio, 1 news, 2 TV. buildTitles and buildIcons
     * must list their entries in the same order. The reset to page 0 in onRequestPermissionsResult
     * lands on the stations page.
     */
    private List<Fragment> buildFragments() {
        List<Fragment> results = new ArrayList<>();
        results.add(new StationsFragment());
        results.add(new NewsFragment());
        results.add(new TvStationsFragment());
        return results;
    }

    private List<String> buildTitles() {
        List<String> results = new ArrayList<>();
        results.add(getResources().getString(R.string.pager_strip_radio));
        results.add(getResources().getString(R.string.pager_strip_news));
        results.add(getResources().getString(R.string.pager_strip_tv));
        return results;
    }

    private List<Integer> buildIcons() {
        List<Integer> results = new ArrayList<>();
        results.add(R.drawable.ic_radio);
        results.add(R.drawable.ic_news);
        results.add(R.drawable.ic_tv);
        return results;
    }

    /**
     * Nulls each reference listed, so the destroyed fragment holds none of them. mainActivity,
     * miniController, castListener, mediaRouteMenuItem and castIntroHelper are left as they are.
     */
    private void clearViews() {
        gotoWebText = null;
        visitMenuItem = null;
        castContext = null;
        castSession = null;
        items = null;
        remoteMessage = null;
        remoteDevice = null;
        pagerAdapter = null;
        secondaryItems = null;
        rootView = null;
        sessionManager = null;
        viewPager = null;
        titleStrip = null;
    }

    /**
     * Resets remoteDevice to the PHONE type, creating it if absent, and names it after the first
     * route whose playback type is local. If no local route exists, the previous name stays. It
     * uses mainActivity as its context, so onAttach must already have run. It is called from
     * onCreate and whenever a session fails, ends or is suspended.
     */
    private void updateDeviceType() {
        Context context = mainActivity;
        if (remoteDevice == null) {
            remoteDevice = new CastDeviceInfo();
        }
        this.remoteDevice.setType(CastDeviceInfo.DeviceType.PHONE);
        android.support.v7.media.MediaRouter router = android.support.v7.media.MediaRouter.getInstance(context);
        List<android.support.v7.media.MediaRouter.RouteInfo> routes = router.getRoutes();
        // Name the device after the first local route
        for (android.support.v7.media.MediaRouter.RouteInfo info : routes) {
            if (info.getPlaybackType() != android.support.v7.media.MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                continue;
            }
            if (remoteDevice != null) {
                remoteDevice.setName(info.getName());
            }
            break;
        }
    }


    /**
     * Keeps castSession and remoteDevice in step with the cast framework's session events. A
     * started or resumed session copies the receiver's address, id, friendly name and the
     * CHROMECAST type. Failures, suspension and the end of the held session clear castSession and
     * fall back to the phone entry.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionStarting(CastSession castSession) {

        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int reason) {
            updateDeviceType();
        }

        @Override
        public void onSessionResuming(CastSession castSession, String s) {

        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            // An existing remoteDevice is updated field by field rather than replaced, so callers
            // already holding it from getRemoteDevice see the change.
            MediaViewPagerFragment.this.castSession = castSession;
            if (MediaViewPagerFragment.this.castSession != null) {
                CastDevice device = MediaViewPagerFragment.this.castSession.getCastDevice();
                // A session without a device keeps castSession set but leaves remoteDevice as it
                // was.
                if (device == null) return;

                if (MediaViewPagerFragment.this.remoteDevice == null) {
                    MediaViewPagerFragment.this.remoteDevice = new CastDeviceInfo(device);
                } else {
                    MediaViewPagerFragment.this.remoteDevice.setAddress(device.getIpAddress());
                    MediaViewPagerFragment.this.remoteDevice.setDeviceId(device.getDeviceId());
                    MediaViewPagerFragment.this.remoteDevice.setName(device.getFriendlyName());
                    MediaViewPagerFragment.this.remoteDevice.setType(CastDeviceInfo.DeviceType.CHROMECAST);
                }
            }
        }

        @Override
        public void onSessionEnding(CastSession castSession) {

        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int i) {
            MediaViewPagerFragment.this.castSession = null;
            updateDeviceType();
        }

        @Override
        public void onSessionStarted(CastSession castSession, String i) {
            // These are the same steps as onSessionResumed. A null session is still stored, which
            // clears the field, and then the method returns early.
            MediaViewPagerFragment.this.castSession = castSession;
            if (MediaViewPagerFragment.this.castSession == null) return;
            CastDevice device = MediaViewPagerFragment.this.castSession.getCastDevice();
            if (device == null) return;

            if (MediaViewPagerFragment.this.remoteDevice == null) {
                MediaViewPagerFragment.this.remoteDevice = new CastDeviceInfo(device);
            } else {
                MediaViewPagerFragment.this.remoteDevice.setAddress(device.getIpAddress());
                MediaViewPagerFragment.this.remoteDevice.setDeviceId(device.getDeviceId());
                MediaViewPagerFragment.this.remoteDevice.setName(device.getFriendlyName());
                MediaViewPagerFragment.this.remoteDevice.setType(CastDeviceInfo.DeviceType.CHROMECAST);
            }
        }

        @Override
        public void onSessionEnded(CastSession castSession, int reason) {
            // Only the session currently held is dropped. An end event for any other session is
            // ignored, while onSessionResumeFailed and onSessionSuspended clear unconditionally.
            if (castSession == MediaViewPagerFragment.this.castSession) {
                MediaViewPagerFragment.this.castSession = null;
                updateDeviceType();
            }
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int i) {
            MediaViewPagerFragment.this.castSession = null;
            updateDeviceType();
        }
    }


    /**
     * Uses whatever pagerAdapter holds at this point; it is built in onCreate(Bundle). Pager and strip
     * both start at index 0.
     */
    private void setupViewPager() {
        // rootView is null when inflation failed. In that case nothing is bound and viewPager
        // stays unset.
        if (rootView == null) return;
        viewPager = rootView.findViewById(R.id.id_gWebMediaViewPager);
        titleStrip = rootView.findViewById(R.id.id_gWebMediaViewPagerStrip);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        titleStrip.setViewPager(viewPager);
        titleStrip.setCurrentItem(0);
    }

    /**
     * Removes any overlay still shown. Then, only while the cast button item exists and is
     * visible, it builds a new overlay anchored on that item. setSingleTime lets the cast
     * framework show it only once. The build is posted to a Handler on the calling thread's
     * looper, so it runs after the current menu or state callback returns.
     */
    private void showCastIntro() {
        boolean visible = true;

        if (castIntroHelper != null) {
            castIntroHelper.remove();
        }

        if (this.mediaRouteMenuItem == null || !this.mediaRouteMenuItem.isVisible()) {
            visible = false;
        }

        if (visible) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MediaViewPagerFragment.this.castIntroHelper = new IntroductoryOverlay
                                                                          .Builder(MediaViewPagerFragment.this.mainActivity, MediaViewPagerFragment.this.mediaRouteMenuItem)
                                                                          .setTitleText(MediaViewPagerFragment.this.getString(R.string.introducing_cast))
                                                                          .setOverlayColor(R.color.colorPrimaryDark)
                                                                          .setSingleTime()
                                                                          .setOnOverlayDismissedListener(new IntroductoryOverlay.OnOverlayDismissedListener() {
                                                                              @Override
                                                                              public void onOverlayDismissed() {
                                                                                  // Clearing the field here means the next
                                                                                  // showCastIntro has nothing to remove.
                                                                                  MediaViewPagerFragment.this.castIntroHelper = null;
                                                                              }
                                                                          })
                                                                          .build();
                    MediaViewPagerFragment.this.castIntroHelper.show();
                }
            });
        }
    }

    /**
     * Parses the message body as JSON and fills the notification card from it. The expected shape
     * is a root object with image_url and article_url, plus a content object with headline,
     * summary and type. For example, type "video" makes a click open the media player, while
     * "text" opens article_url through ACTION_VIEW. If the body, the content object or the card
     * view is missing, nothing is shown. An unparsable body throws a JSONException, which is
     * swallowed, so nothing is shown either.
     */
    private void showRemoteMessage() {
        if (remoteMessage == null) return;
        if (rootView == null) return;
        try {
            String body = remoteMessage.getBody();
            String imageUrl = null;
            String headline = null;
            String summary = null;
            String type = null;
            String articleUrl = null;
            if (body != null) {
                JSONObject rootObject = new JSONObject(body);
                JSONObject contentObject = rootObject.optJSONObject("content");

                if (contentObject != null) {
                    // Headline and summary fall back to empty strings, so Html.fromHtml always
                    // receives a non-null string.
                    headline = contentObject.optString("headline", "");
                    summary = contentObject.optString("summary", "");
                    // optString without a fallback yields an empty string for a missing key. An
                    // empty type matches neither branch below, so the card gets a null click
                    // listener.
                    type = contentObject.optString("type");
                    // article_url and image_url are read from the root object, not from content.
                    articleUrl = rootObject.optString("article_url");

                    final CardView notificationView = rootView.findViewById(R.id.id_gWebNotificationContentView);
                    if (notificationView != null) {
                        notificationView.requestDisallowInterceptTouchEvent(false);
                    }

                    if (notificationView != null) {
                        ImageView notificationImageView = notificationView.findViewById(R.id.id_gWebNotificationContentImageView);
                        TextView notificationHeadlineView = notificationView.findViewById(R.id.id_gWebNotificationContentHeadlineView);
                        TextView notificationSummaryView = notificationView.findViewById(R.id.id_gWebNotificationContentSummaryView);
                        // get the image url
                        imageUrl = rootObject.optString("image_url");
                        // An empty image_url hides the image view. A non-empty one is loaded only
                        // when the shared loader is available.
                        if (!imageUrl.isEmpty()) {
                            final ImageLoader loader = ImageLoader.getOrCreate();
                            if (loader != null) {
                                loader.displayImage(notificationImageView, imageUrl);
                            }
                        } else {
                            notificationImageView.setVisibility(View.GONE);
                        }

                        if (notificationHeadlineView != null) {
                            notificationHeadlineView.setText(Html.fromHtml(headline));
                        }

                        if (notificationSummaryView != null) {
                            notificationSummaryView.setText(Html.fromHtml(summary));
                        }

                        // The card is made visible before its click action is chosen. A handled
                        // click hides the card again and clears remoteMessage.
                        notificationView.setVisibility(View.VISIBLE);
                        if (type != null) {
                            View.OnClickListener listener = null;
                            if (type.equalsIgnoreCase("text")) {
                                // The URL is copied into a final local so the anonymous listener
                                // can capture it.
                                final String finalArticleUrl = articleUrl;
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // If no activity handles the URL, the exception is
                                        // swallowed and the card and remoteMessage stay as they
                                        // are, so the card returns on the next resume.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalArticleUrl)));
                                            v.setVisibility(View.GONE);
                                            remoteMessage = null;
                                        } catch (ActivityNotFoundException ignored) {
                                        }
                                    }
                                };
                            } else if (type.equalsIgnoreCase("video")) {
                                listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // openMediaPlayer puts remoteMessage into its intent, so
                                        // it must run before the field is cleared two lines below.
                                        openMediaPlayer();
                                        v.setVisibility(View.GONE);
                                        remoteMessage = null;
                                    }
                                };
                            }
                            notificationView.setOnClickListener(listener);
                        }
                    }
                }

            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Pauses the mini controller, then starts the player with request code 20. It passes the
     * REMOTE category's ordinal as "source" and the pending message as an extra. Because the
     * activity starts it, the result is delivered to MainActivity. Without mainActivity, nothing
     * happens.
     */
    private void openMediaPlayer() {
        if (mainActivity == null) return;
        if (miniController != null) {
            miniController.pause();
        }
        Intent intent = new Intent(mainActivity, MediaPlayerActivity.class);
        intent.putExtra("source", MediaCategory.REMOTE.ordinal());
        intent.putExtra("g_web_remote_message", remoteMessage);
        mainActivity.startActivityForResult(intent, 20);
    }

    /**
     * Returns the new root view. If inflation fails, it returns whatever rootView already held,
     * which is null on first creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater != null) {
            try {
                rootView = inflater.inflate(R.layout.g_media_view_pager, container, false);
                setupViewPager();
            } catch (InflateException ignored) {
            }
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewPager != null && pagerAdapter != null) {
            // Forward the result to the page currently shown
            Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
            boolean isTV = f instanceof TvStationsFragment;
            // Only codes 214 and 215 are forwarded, and only while the TV page is current. All
            // other codes stop here.
            switch (requestCode) {
                case 214:
                case 215:
                    if (isTV) {
                        ((TvStationsFragment) f).onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Routing follows the page that is current when the result arrives, not the page that made
        // the request. If the user moved to another kind of page meanwhile, the result is not
        // forwarded.
        if (viewPager != null && pagerAdapter != null) {
            Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
            boolean isNews = f instanceof NewsFragment;
            boolean isTV = f instanceof TvStationsFragment;

            // The storage codes go to the news or the TV page, whichever is shown. The SMS and
            // phone state codes go only to the TV page.
            switch (requestCode) {
                case TvStationsFragment.READ_EXTERNAL_STORAGE_REQUEST_CODE:
                case TvStationsFragment.WRITE_EXTERNAL_STORAGE_REQUEST_CODE:
                    if (isNews) {
                        ((NewsFragment) f).onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                    if (isTV) {
                        ((TvStationsFragment) f).onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                    break;
                case TvStationsFragment.READ_SMS_REQUEST_CODE:
                case TvStationsFragment.READ_PHONE_STATE_REQUEST_CODE:
                    if (isTV) {
                        ((TvStationsFragment) f).onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                    break;
                default:
                    break;
            }
            // A single denied permission sends the pager back to the first page
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                viewPager.setCurrentItem(0, true);
            }
        }
    }

    /**
     * This overload and the Context one set the same two fields. The support library's
     * onAttach(Context) calls this overload for activity hosts, so both may run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            // The mini controller is read once at attach and not refreshed afterwards.
            miniController = mainActivity.getMiniController();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            miniController = mainActivity.getMiniController();
        }
    }

    /**
     * Runs once per retained instance, so the adapter, cast lookups and argument message survive
     * configuration changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.setRetainInstance(true);

        isLargeScreen = getResources().getBoolean(R.bool.is_large_screen);

        // The adapter is given the activity's fragment manager, not this fragment's child manager.
        this.pagerAdapter = new PageAdapter(getActivity().getSupportFragmentManager());
        this.pagerAdapter.setFragments(buildFragments());
        this.pagerAdapter.setTitles(buildTitles());
        this.pagerAdapter.setIds(buildIcons());

        // Runs before any session callback, so remoteDevice starts out as a phone entry.
        updateDeviceType();

        if (mainActivity != null) {

            // Any state other than NO_DEVICES_AVAILABLE asks for the intro overlay. showCastIntro
            // itself checks that the cast button is visible.
            castListener = new CastStateListener() {
                @Override
                public void onCastStateChanged(int state) {
                    if (state != CastState.NO_DEVICES_AVAILABLE) {
                        showCastIntro();
                    }
                }
            };
            this.castContext = CastContext.getSharedInstance(mainActivity);
            // Without a cast context, sessionManager stays null and onResume() and onPause() register nothing.
            if (this.castContext != null) {
                this.sessionManager = castContext.getSessionManager();
            }
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The message is only stored here. It is shown from onResume() once the view exists.
            this.remoteMessage = arguments.getParcelable("g_web_remote_message");
        }
    }

    /**
     * Inflates the menu and turns the visit item into a custom action view whose text opens the
     * visit flow. It then installs the cast route button and offers the intro.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater != null) {
            inflater.inflate(R.menu.media_menu, menu);
            visitMenuItem = menu.findItem(R.id.id_gWebMenuVisit);
            if (visitMenuItem != null) {
                visitMenuItem.setActionView(R.layout.action_bar);
                View view = visitMenuItem.getActionView();
                if (view != null) {
                    gotoWebText = view.findViewById(R.id.id_gWebActionGotoWeb);
                    gotoWebText.setOnClickListener(gotoWebClickListener);
                }
            }

            // If either exception below is caught, mediaRouteMenuItem keeps its previous value and
            // no intro is offered.
            try {
                mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(mainActivity.getApplicationContext(),
                        menu,
                        R.id.id_gWebMediaRouteButton);
                showCastIntro();
            } catch (IllegalStateException ignored) {
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Prefers the activity's visit dialog. Only when not attached to a MainActivity does it open a
     * fixed web address with ACTION_VIEW. It does nothing if no app can handle that address.
     */
    private View.OnClickListener gotoWebClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainActivity != null) {
                mainActivity.showVisitDialog();
            } else {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://mobile.portal.example")));
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    };

    public void setItems(List<RadioStation> items) {
        this.items = items;
    }

    public List<RadioStation> getItems() {
        return items;
    }

    public void setSecondaryItems(List<RadioStation> secondaryItems) {
        this.secondaryItems = secondaryItems;
    }

    public List<RadioStation> getSecondaryItems() {
        return secondaryItems;
    }

    /**
     * Replaces the pending message from a new bundle and tries to show it at once, whereas
     * onCreate only stores it. A bundle without the key sets remoteMessage to null, which drops
     * any earlier message. Before onCreateView, display waits for onResume.
     */
    public void restoreRemoteMessage(Bundle arguments) {
        if (arguments == null) return;
        remoteMessage = arguments.getParcelable("g_web_remote_message");
        if (remoteMessage != null) {
            showRemoteMessage();
        }
    }


    /**
     * Returns the same object that the session callbacks keep changing in place. It is null before
     * onCreate and after onDestroy.
     */
    public CastDeviceInfo getRemoteDevice() {
        return remoteDevice;
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    /**
     * Asks the strip to rebuild its tabs for the new configuration. Nothing happens before the
     * view is set up.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (titleStrip != null) {
            titleStrip.populateTabs();
        }
    }

    /**
     * Registers the cast listeners that onPause() removes; the two must stay paired. Also redisplays any
     * pending remote message each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (castContext != null) {
            castContext.addCastStateListener(castListener);
        }

        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);
        }

        // Runs on every resume, so an unconsumed message reappears each time. It needs rootView,
        // which onCreateView has set by this point unless inflation failed.
        showRemoteMessage();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (castContext != null) {
            castContext.removeCastStateListener(castListener);
        }

        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }

        // Dropped here; the next session callback after onResume() stores it again.
        castSession = null;
    }

    /**
     * Runs once, when the retained instance is finally destroyed. The adapter and strip release
     * their contents first, because clearViews afterwards drops the only references to them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pagerAdapter != null) {
            pagerAdapter.clear();
        }

        if (titleStrip != null) {
            titleStrip.release();
        }
        clearViews();
    }
}
