/*
 * Robolectric tests for the radio page: the featured grid and station list built from the backend
 * feed, the feed cached in preferences and reused when the server is down, and loader errors with
 * a reload button. They also cover playback through the mini player: autoplay, tapping a station,
 * play/pause, reopening from the service notification, flipping the artwork to the station info,
 * and calling the station's phone once CALL_PHONE is granted. Most tests first wait for the
 * three-row list and for the playback service to be playing, because autoplay starts right after
 * the feed loads. Station identity is read back from the service's queue manager and compared with
 * the mini player's texts.
 */
package com.caldedex.app.media.pro.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldedex.app.HostTest;
import com.caldedex.app.media.pro.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class RadioTabTest extends HostTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for three adapter items and three laid-out children, so later getChildAt calls for
	 * indexes 0 to 2 return rows.
	 */
	private static RecyclerView loadedList(Activity activity) throws Exception {
		RecyclerView list = activity.findViewById(R.id.id_stationsRecyclerView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
		return list;
	}

	/**
	 * Reports the resource id the view's background was inflated from, which tells the play icon
	 * from the pause icon.
	 */
	private static int drawableOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void listsTheFeaturedGridAndStationsAndCachesTheFeed() throws Exception {
		Activity activity = launchApp().get();
		RecyclerView list = loadedList(activity);
		RecyclerView grid = activity.findViewById(R.id.id_featuredRecyclerView);

		assertEquals(2, grid.getAdapter().getItemCount());
		assertEquals("Harbour FM 99.7", text(grid.getChildAt(0), R.id.id_menuTitle));
		assertEquals("Capital Talk 104.3", text(list.getChildAt(1), R.id.radioStationNameView));
		assertEquals("News and debate", text(list.getChildAt(1), R.id.radioStationSloganView));
		// The slogan view of the third station's row shows a phone number rather than a slogan.
		assertEquals("+15125550103", text(list.getChildAt(2), R.id.radioStationSloganView));
		// Loading the feed stores it as JSON text in the "cache_stations" preference, so a later
		// launch with a dead server can use it.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("cache_stations", "").contains("Prairie Country"));
	}

	@Test
	public void usesTheCachedFeedWhenTheServerIsDown() throws Exception {
		// Seeds the cache with one station, the same entry in both the featured and list arrays,
		// before the server is stopped and the app launched.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("cache_stations",
				"{\"featured\":[{\"ID\":\"7\",\"NAME\":\"Cached FM\",\"COUNTRY\":\"GH\",\"STREAM_URL\":\"http://h/c.mp3\"}],"
				+ "\"list\":[{\"ID\":\"7\",\"NAME\":\"Cached FM\",\"COUNTRY\":\"GH\",\"STREAM_URL\":\"http://h/c.mp3\"}]}").commit();
		backend.stop();
		Activity activity = launchApp().get();
		RecyclerView list = activity.findViewById(R.id.id_stationsRecyclerView);
		waitFor(() -> list.getChildCount() == 1);

		// The expected name ends in a space; the seeded entry has no fields beyond ID, NAME,
		// COUNTRY and STREAM_URL.
		assertEquals("Cached FM ", text(list.getChildAt(0), R.id.radioStationNameView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_gWebStationsView).getVisibility());
	}

	@Test
	public void showsTheLoaderErrorsWithAReloadButton() throws Exception {
		backend.stop();
		Activity activity = launchApp().get();
		// Lookups go through the stations view's parent; this page uses the lower-case "gweb"
		// loader ids, not the news page's ids.
		View radio = (View) activity.findViewById(R.id.id_gWebStationsView).getParent();
		waitFor(() -> "An error occurred".equals(text(radio, R.id.id_gwebLoadingStatus)));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.id_gwebReloadButton).getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the server already down, removing the network changes the status from the generic
		// error to the offline message on the next reload.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		radio.findViewById(R.id.id_gwebReloadButton).performClick();
		waitFor(() -> "No internet connection".equals(text(radio, R.id.id_gwebLoadingStatus)));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.id_gwebReloadButton).getVisibility());
	}

	@Test
	public void autoplaysAFeaturedStationThroughTheMiniPlayer() throws Exception {
		Activity activity = launchApp().get();
		loadedList(activity);
		waitFor(() -> service.get().isPlaying());

		String title = text(activity.getWindow().getDecorView(), R.id.id_miniTitle);
		// Autoplay may pick either featured station, so both titles are accepted and the actual
		// title is the failure message.
		assertTrue(title, title.equals("Harbour FM 99.7") || title.equals("Capital Talk 104.3"));
		assertEquals(R.drawable.ic_av_pause, drawableOf(activity.findViewById(R.id.id_miniPlayPauseView)));
		// Maps the shown title to the first word of the service's current station name, in lower
		// case, so the mini player and the service agree.
		assertEquals(title.startsWith("Harbour") ? "harbour" : "capital", service.get().getQueueManager().getRadioStation().getName().split(" ")[0].toLowerCase());
	}

	@Test
	public void aTappedStationPlaysAndThePlayButtonPausesAndResumes() throws Exception {
		ActivityController<? extends Activity> controller = launchApp();
		Activity activity = controller.get();
		RecyclerView list = loadedList(activity);
		waitFor(() -> service.get().isPlaying());

		tapRow(list, 2);
		// Row 2 is station id "103"; the wait also needs playback running again after the switch.
		waitFor(() -> service.get().isPlaying() && "103".equals(service.get().getQueueManager().getRadioStation().getId()));
		assertEquals("Prairie Country 92.1", text(activity.getWindow().getDecorView(), R.id.id_miniTitle));
		// The artwork for this station is the US flag drawable, compared by constant state because
		// the two are separate Drawable instances.
		assertEquals(activity.getResources().getDrawable(R.drawable.ic_flag_of_the_united_states_svg).getConstantState(),
				((ImageView) activity.findViewById(R.id.id_miniMetadataArtwork)).getDrawable().getConstantState());

		View button = activity.findViewById(R.id.id_miniPlayPauseView);
		button.performClick();
		waitFor(() -> !service.get().isPlaying());
		assertEquals(R.drawable.ic_av_play, drawableOf(button));
		button.performClick();
		waitFor(() -> service.get().isPlaying());
		assertEquals(R.drawable.ic_av_pause, drawableOf(button));

		// Simulates tapping the foreground notification: its content intent is delivered as a new
		// intent while the activity is paused, then the activity resumes and the looper runs two
		// seconds of queued work.
		controller.pause().newIntent(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent()).resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(4000); // the list ignores a tap within 3 s of the last one, by the wall clock
		tapRow(list, 0);
		waitFor(() -> service.get().isPlaying() && "101".equals(service.get().getQueueManager().getRadioStation().getId()));
	}

	@Test
	public void tappingTheArtworkFlipsToTheStationInfo() throws Exception {
		Activity activity = launchApp().get();
		loadedList(activity);
		waitFor(() -> service.get().isPlaying());
		ImageView info = activity.findViewById(R.id.id_miniMetadataArtwork);

		// Tapping the artwork shows the metadata view with an animation attached; tapping that
		// view hides it again and leaves the station name as the title.
		activity.findViewById(R.id.id_miniArtwork).performClick();

		assertEquals(View.VISIBLE, info.getVisibility());
		assertNotNull(info.getAnimation());
		info.performClick();
		assertEquals(View.INVISIBLE, info.getVisibility());
		String station = service.get().getQueueManager().getRadioStation().getName();
		assertEquals(station, text(activity.getWindow().getDecorView(), R.id.id_miniTitle));
	}

	@Test
	public void tappingTheStationInfoCallsItsPhoneOnlyWithThePermission() throws Exception {
		// A GSM phone type makes the device able to place calls, which the info tap relies on.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		Activity activity = launchApp().get();
		loadedList(activity);
		waitFor(() -> service.get().isPlaying());
		View info = activity.findViewById(R.id.id_miniTextInfoView);

		info.performClick();
		// Without CALL_PHONE the tap only starts the system permission request, and no call intent
		// follows it.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(44, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		info.performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		String phone = service.get().getQueueManager().getRadioStation().getPhone();
		// The dialled URI percent-encodes the leading plus, so a number "+1..." becomes
		// "tel:%2B1...".
		assertEquals("tel:" + phone.replace("+", "%2B"), call.getDataString());
		assertFalse(call.getDataString().isEmpty());
	}
}
