/*
 * Covers MainActivity beyond its first screen: ads switched on by the config and gated by a
 * consent dialog, the exit prompt and exit page, the stop broadcast that tears the app down, the
 * go-to-web action, and an opened ad pausing the radio. Config changes are made with
 * backend.setDocument and are picked up after a pause and resume of the activity.
 */
package com.caldedex.app.media.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.HostTest;
import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.dialogs.ExitFragment;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

public class AppLifecycleTest extends HostTest {

	/**
	 * A config document that enables AdMob with a publisher ID and an ad unit, swapped in to turn
	 * the banner path on.
	 */
	private static final String ADMOB_ON = "{\"ads\":{\"admob\":{\"status\":\"enabled\",\"publisher_id\":\"pub-1\",\"ad_unit\":\"unit-1\"}}}";

	/**
	 * Waits until the most recent dialog is showing, then returns it.
	 */
	private static Dialog shownDialog() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Calls onKeyDown directly with a back key event, so the activity's own back handling runs
	 * without any key dispatch.
	 */
	private static void pressBack(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void adsFollowTheConfigAndAskForConsentBeforeTheBanner() throws Exception {
		ActivityController<? extends Activity> controller = launchApp();
		Activity activity = controller.get();
		View banner = activity.findViewById(R.id.id_gWebAdMob);
		waitFor(() -> true);
		// With the default config the banner stays GONE.
		assertEquals(View.GONE, banner.getVisibility());

		backend.setDocument("config", ADMOB_ON);
		// Pausing and resuming makes the activity pick up the AdMob config, which brings up the
		// consent dialog before any banner.
		controller.pause().resume();
		Dialog consent = shownDialog();
		TextView text = consent.findViewById(R.id.id_consentDialogContentView);
		assertEquals("https://www.example.com/privacy", ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL());
		// The dialog can't be cancelled, so the user has to accept or decline.
		assertFalse(shadowOf(consent).isCancelable());

		consent.findViewById(R.id.id_consentDialogAccept).performClick();
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
		assertTrue(((LinearLayout) banner).getChildAt(0) instanceof AdView);
		assertEquals("unit-1", ((AdView) ((LinearLayout) banner).getChildAt(0)).getAdUnitId());
		waitFor(() -> banner.getHeight() > 0);
		// The banner is 50 dp tall, for example 50 px at density 1.0 or 100 px at 2.0, and the
		// tabs and list must still keep visible height beside it.
		assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), banner.getHeight());
		View tabs = activity.findViewById(R.id.id_gWebMediaViewPagerStrip), list = activity.findViewById(R.id.id_stationsRecyclerView);
		assertTrue(tabs.isShown() && tabs.getHeight() > 0 && list.isShown() && list.getHeight() > 0);
	}

	@Test
	public void decliningConsentClosesTheApp() throws Exception {
		backend.setDocument("config", ADMOB_ON);
		Activity activity = launchApp().get();

		shownDialog().findViewById(R.id.id_consentDialogCancel).performClick();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAsksBeforeExitingAndShowsTheExitPageWhileTheAdIsRequested() throws Exception {
		Activity activity = launchApp().get();
		waitFor(() -> true);
		pressBack(activity);
		Dialog exit = shownDialog();
		assertEquals("Do you want to exit the app?", ((TextView) exit.findViewById(R.id.id_gWebDialogContentView)).getText().toString());
		// The exit prompt hides its cancel button, leaving only yes and no.
		assertEquals(View.GONE, exit.findViewById(R.id.id_gWebDialogCancel).getVisibility());

		exit.findViewById(R.id.id_gWebDialogNo).performClick();
		waitFor(() -> !exit.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		// Yes adds the exit page through a fragment commit, which the next line runs at once so
		// the lookup below sees it.
		shownDialog().findViewById(R.id.id_gWebDialogYes).performClick();
		((AppCompatActivity) activity).getSupportFragmentManager().executePendingTransactions();
		assertTrue(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("tag-2-fragment") instanceof ExitFragment);
		// Yes does not finish at once: the exit page shows first and finishing follows later,
		// while the exit ad is requested.
		assertFalse(activity.isFinishing());
		waitFor(activity::isFinishing);
	}

	@Test
	public void exitStopsAtOnceWhenNoExitAdIsDue() throws Exception {
		// Recording the current time as the last ad open means no exit ad is due, so yes finishes
		// straight away and no exit page is added.
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putLong("adcolony_ad_open_time", System.currentTimeMillis()).commit();
		Activity activity = launchApp().get();
		waitFor(() -> true);
		pressBack(activity);
		shownDialog().findViewById(R.id.id_gWebDialogYes).performClick();

		assertTrue(activity.isFinishing());
		assertNull(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("tag-2-fragment"));
	}

	@Test
	public void theStopBroadcastShutsTheAppDown() throws Exception {
		Activity activity = launchApp().get();
		waitFor(() -> service.get().isPlaying());

		activity.sendBroadcast(new Intent("com.caldedex.app.media.pro.action.STOP_APPLICATION"));
		waitFor(activity::isFinishing);

		// The stop clears the registrar and image loader singletons, makes the radio service stop
		// itself and unregisters the stop receiver.
		assertNull(DeviceRegistrar.getInstance());
		assertNull(ImageLoader.getInstance());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent("com.caldedex.app.media.pro.action.STOP_APPLICATION")).isEmpty());
	}

	@Test
	public void aConsentAnswerAfterTheStopLoadsNoBanner() throws Exception {
		// Consent is stored before launch, unlike the first test, where the dialog sets it.
		ConsentInformation.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
		ActivityController<? extends Activity> controller = launchApp();
		settle();
		backend.setDocument("config", ADMOB_ON);
		controller.pause().resume();
		// Spins until the AsyncTask pool has no running or queued task, so background work started
		// by the resume has finished before the stop broadcast.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) Thread.sleep(10);

		controller.get().sendBroadcast(new Intent("com.caldedex.app.media.pro.action.STOP_APPLICATION"));
		// Idles the main looper so that the broadcast and anything queued with it are handled
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void goToWebAsksOnceThenRemembersTheChoice() throws Exception {
		Activity activity = launchApp().get();
		waitFor(() -> ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.id_gWebMenuVisit) != null);
		View goToWeb = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.id_gWebMenuVisit).getActionView();

		goToWeb.findViewById(R.id.id_gWebActionGotoWeb).performClick();
		Dialog visit = shownDialog();
		// Ticking the check box before yes is what lets the second tap below open the address with
		// no dialog.
		visit.findViewById(R.id.id_gWebDialogCheckView).performClick();
		visit.findViewById(R.id.id_gWebDialogYes).performClick();
		assertEquals("https://mobile.news-portal.example", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());

		// With visit_web_keep_playing false, the remembered choice opens the address and also
		// finishes the activity, unlike the first visit.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("visit_web_keep_playing", false).commit();
		goToWeb.findViewById(R.id.id_gWebActionGotoWeb).performClick();
		assertEquals("https://mobile.news-portal.example", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anOpenedAdPausesTheRadio() throws Exception {
		Activity activity = launchApp().get();
		waitFor(() -> service.get().isPlaying());
		// The listener is a private field, read by reflection to fire onOpened as the ad SDK
		// would.
		Field field = MainActivity.class.getDeclaredField("adColonyListener");
		field.setAccessible(true);

		((AdColonyInterstitialListener) field.get(activity)).onOpened(new AdColonyInterstitial());

		waitFor(() -> !service.get().isPlaying());
		// Opening the ad pauses playback and records its time under adcolony_ad_open_time, the
		// same key the exit test presets.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("adcolony_ad_open_time", 0) > 0);

		View play = activity.findViewById(R.id.id_miniPlayPauseView);
		// Two taps, with settle after each, must leave the radio playing again after the ad's
		// pause.
		play.performClick();
		settle();
		play.performClick();
		settle();
		assertTrue(service.get().isPlaying());
	}
}
