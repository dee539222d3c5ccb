/*
 * Robolectric tests that start a Cast session on a fixed test device and check how the app follows
 * it. The toolbar's route button and its "Cast" label appear only while a session runs, and the
 * media pager's remote device switches between the TV and the phone. A tapped radio station or TV
 * channel is loaded on the session's remote media client instead of playing locally. Each test
 * launches the app through HostTest, waits for its UI and then drives the SessionManager. The
 * channel test borrows TvTabTest's permission list and tab opener so the TV grid loads without a
 * permission panel.
 */
package com.caldedex.app.media.pro.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.caldedex.app.HostTest;
import com.caldedex.app.media.pro.CastDeviceInfo;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MainScreenTest;
import com.caldedex.app.media.pro.dialogs.MediaViewPagerFragment;
import com.caldedex.app.media.pro.dialogs.TvTabTest;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.Inet4Address;
import java.net.InetAddress;

public class CastTest extends HostTest {

	/**
	 * Builds the test receiver each test casts to; its name is the text the device info and the
	 * mini player subtitle are checked against.
	 */
	private static CastDevice tv() throws Exception {
		return new CastDevice("device-7", "Living Room TV", (Inet4Address) InetAddress.getByAddress(new byte[] {127, 0, 0, 7}));
	}

	private static MediaViewPagerFragment mediaPage(Activity activity) {
		return (MediaViewPagerFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("tag-1-fragment");
	}

	private static String subtitle(Activity activity) {
		return ((TextView) activity.findViewById(R.id.id_miniSubtitle)).getText().toString();
	}

	/**
	 * Returns false both when no "Cast" text exists in the toolbar and when it exists but is
	 * hidden, so it can assert absence after a session ends.
	 */
	private static boolean castButtonShown(Toolbar toolbar) {
		TextView button = MainScreenTest.findText(toolbar, "Cast");
		return button != null && button.isShown();
	}

	@Test
	public void theCastButtonAndDeviceFollowTheSession() throws Exception {
		Activity activity = launchApp().get();
		Toolbar toolbar = activity.findViewById(R.id.app_toolbar);
		// The route item is added to the menu after launch, so the test waits for it to exist
		// before checking that it starts hidden with no session.
		waitFor(() -> toolbar.getMenu().findItem(R.id.id_gWebMediaRouteButton) != null);
		assertFalse(toolbar.getMenu().findItem(R.id.id_gWebMediaRouteButton).isVisible());
		SessionManager sessions = CastContext.getSharedInstance(activity).getSessionManager();

		sessions.startSession(tv());
		// Session listeners run as posted main-thread work, so the looper is drained before the
		// visibility and device checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(toolbar.getMenu().findItem(R.id.id_gWebMediaRouteButton).isVisible());
		assertTrue(castButtonShown(toolbar));
		CastDeviceInfo device = mediaPage(activity).getRemoteDevice();
		assertEquals("Living Room TV", device.getName());
		assertEquals(CastDeviceInfo.DeviceType.CHROMECAST, device.getType());
		// The true argument asks the session to stop casting on the receiver as well. After the
		// looper drains, the remote device falls back to the PHONE type.
		sessions.endCurrentSession(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(castButtonShown(toolbar));
		assertEquals(CastDeviceInfo.DeviceType.PHONE, mediaPage(activity).getRemoteDevice().getType());
	}

	@Test
	public void aTappedStationIsLoadedOnTheReceiverAndThePlayButtonTogglesIt() throws Exception {
		ActivityController<? extends Activity> controller = launchApp();
		Activity activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.id_stationsRecyclerView);
		// Local playback must already be running (the featured autoplay) and all three station
		// rows laid out before casting, so the session takes over a playing service.
		waitFor(() -> service.get().isPlaying() && list.getChildCount() == 3);
		RemoteMediaClient receiver = CastContext.getSharedInstance(activity).getSessionManager().startSession(tv()).getRemoteMediaClient();

		tapRow(list, 0);
		waitFor(() -> receiver.isPlaying());

		MediaInfo loaded = receiver.getMediaInfo();
		// The receiver gets the station's stream address, its id under a "station" object in the
		// custom data, and its name as the artist.
		assertTrue(loaded.getContentId().endsWith("/streams/harbour.aac"));
		assertEquals(101, loaded.getCustomData().getJSONObject("station").getLong("id"));
		// The artist text carries the frequency after the name, so splitting at " 99" keeps only
		// the name: "Harbour FM 99.7" gives "Harbour FM".
		assertEquals("Harbour FM", loaded.getMetadata().getString(MediaMetadata.KEY_ARTIST).split(" 99")[0]);
		assertEquals("Playing on Living Room TV", subtitle(activity));
		// Once the station goes to the receiver, the local playback service must have stopped
		// itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// The mini player's play/pause button now controls the receiver, and the subtitle changes
		// from "Playing on" to "Paused on".
		activity.findViewById(R.id.id_miniPlayPauseView).performClick();
		assertTrue(receiver.isPaused());
		assertEquals("Paused on Living Room TV", subtitle(activity));

		// Sleeps past the station list's 3-second guard against repeated taps, so the second tap
		// on the same row is not ignored.
		Thread.sleep(4100);
		tapRow(list, 0);
		waitFor(receiver::isPlaying);
		// The identity check requires the re-tap of the already loaded station to resume it
		// without loading a new MediaInfo.
		assertTrue(loaded == receiver.getMediaInfo());

		// After the activity is destroyed, the remote client still toggles from playing to paused.
		controller.pause().stop().destroy();
		receiver.togglePlayback();
		assertTrue(receiver.isPaused());
	}

	@Test
	public void aTappedChannelIsCastInsteadOfOpened() throws Exception {
		// Granting all TV permissions up front lets the TV grid load without its permission panel.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TvTabTest.PERMISSIONS);
		Activity activity = launchApp().get();
		RemoteMediaClient receiver = CastContext.getSharedInstance(activity).getSessionManager().startSession(tv()).getRemoteMediaClient();
		RecyclerView grid = TvTabTest.openTv(activity);

		tapRow(grid, 2);
		waitFor(receiver::isPlaying);

		assertTrue(receiver.getMediaInfo().getContentId().endsWith("/streams/kids-corner.m3u8"));
		assertEquals("Kids Corner", receiver.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_ARTIST));
		assertNotNull(receiver.getMediaInfo().getCustomData().getJSONObject("channel"));
		// In a session a channel tap must start no activity for result, so the video player stays
		// closed.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}
}
