/*
 * Robolectric tests for the TV page. They cover device registration and the subscription notice
 * with its pay button, pay-per-view badges, and the chained permission requests that gate the
 * channel grid. They also test a tapped channel playing in MediaPlayerActivity and returning to
 * the mini player, the player's fallback from a failing stream address and its recovery after a
 * server-died error, and PayPal payments that count only when the backend confirms them. The
 * backend fake sets subscription state, documents and payment verdicts, and DeviceRegistrar's
 * singleton is read for the registration results. openTv and PERMISSIONS are shared with the cast
 * tests.
 */
package com.caldedex.app.media.pro.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.HostTest;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MediaPlayerActivity;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

public class TvTabTest extends HostTest {

	/**
	 * Order matters: index 0 is requested first under code 213 and index 1 next under code 212,
	 * and granting all four lets the grid load with no panel.
	 */
	public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	static View tvPage(Activity activity) {
		return (View) activity.findViewById(R.id.id_gWebTVView).getParent();
	}

	/**
	 * Selects pager page 2 and waits for three channel tiles to be both in the adapter and laid
	 * out, so getChildAt(0..2) returns a tile.
	 */
	public static RecyclerView openTv(Activity activity) throws Exception {
		((ViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).setCurrentItem(2);
		RecyclerView grid = activity.findViewById(R.id.id_gWebTVRecyclerView);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3 && grid.getChildCount() == 3);
		return grid;
	}

	private static String notice(Activity activity) {
		return ((TextView) activity.findViewById(R.id.id_gWebNoticeBarTextView)).getText().toString();
	}

	@Test
	public void registersThenShowsTheExpiredNoticeAndChannelsWithPpvBadges() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity activity = launchApp().get();
		RecyclerView grid = openTv(activity);

		// With no subscription set on the backend, the notice reports an expired subscription and
		// the pay button is shown.
		assertEquals("Your subscription has expired. Tap to renew", notice(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_gWebPayNowButton).getVisibility());
		assertEquals("Channel One", ((TextView) grid.getChildAt(0).findViewById(R.id.id_gWebTvChannelName)).getText().toString());
		assertEquals("Kumasi, Ghana", ((TextView) grid.getChildAt(1).findViewById(R.id.id_gWebTvChannelSlogan)).getText().toString());
		// Only the second channel carries the pay-per-view badge while unsubscribed; an active
		// subscription hides it.
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.id_ppv_indicator).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.id_ppv_indicator).getVisibility());
		// Registration must have stored a virtual phone number beginning with "79" and left the
		// device unsubscribed.
		assertTrue(DeviceRegistrar.getInstance().virtualPhoneNumber.startsWith("79"));
		assertFalse(DeviceRegistrar.getInstance().subscribed);
	}

	@Test
	public void anActiveSubscriptionShowsItsExpiryAndHidesTheBadges() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		// The subscription is keyed by the device id DeviceRegistrar computes, set before launch
		// so registration finds it active.
		backend.setSubscription(DeviceRegistrar.getInstance().computeDeviceUuid(), "ACTIVE_SUBSCR", "2030-01-31 21:45:00");
		Activity activity = launchApp().get();
		RecyclerView grid = openTv(activity);

		// The backend timestamp must appear reformatted in the notice as day, short month name,
		// year, hours and minutes.
		assertTrue(notice(activity), notice(activity).startsWith("Your subscription will expire on") && notice(activity).contains("31 Jan 2030 21:45"));
		assertEquals(View.GONE, activity.findViewById(R.id.id_gWebPayNowButton).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.id_ppv_indicator).getVisibility());
		assertTrue(DeviceRegistrar.getInstance().subscribed);
	}

	@Test
	public void aSubscriptionThatCannotBeCheckedSaysSo() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		// A payment_options document that does not parse as JSON leads to the "could not be
		// verified" notice.
		backend.setDocument("payment_options", "not json");
		Activity activity = launchApp().get();
		openTv(activity);

		assertEquals("Your subscription could not be verified", notice(activity));
	}

	@Test
	public void asksForEachPermissionAndWaitsWhileOneIsDenied() throws Exception {
		Activity activity = launchApp().get();
		((ViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).setCurrentItem(2);
		View panel = tvPage(activity).findViewById(R.id.id_gWebPermissionRequestLayout);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("Phone permission needed", ((TextView) panel.findViewById(R.id.id_gWebPermissionRequestLabel)).getText().toString());

		panel.findViewById(R.id.id_gWebPermissionRequestButton).performClick();
		assertEquals(213, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(213, new String[] {PERMISSIONS[0]}, new int[] {PackageManager.PERMISSION_DENIED});
		// Denying the phone permission moves the pager back to page 0.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).getCurrentItem());

		((ViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).setCurrentItem(2);
		// Waits until the TV page is shown again, so the grant result reaches a visible page.
		waitFor(() -> activity.findViewById(R.id.id_gWebTVView) != null && tvPage(activity).isShown());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
		activity.onRequestPermissionsResult(213, new String[] {PERMISSIONS[0]}, new int[] {PackageManager.PERMISSION_GRANTED});
		// The panel is looked up again after the grant; it now asks for SMS, the second permission
		// in the chain.
		View shownPanel = tvPage(activity).findViewById(R.id.id_gWebPermissionRequestLayout);
		assertEquals("SMS permission needed", ((TextView) shownPanel.findViewById(R.id.id_gWebPermissionRequestLabel)).getText().toString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		// Code 212 answers the SMS request; with everything granted the channels load and the
		// panel is hidden.
		activity.onRequestPermissionsResult(212, new String[] {PERMISSIONS[1]}, new int[] {PackageManager.PERMISSION_GRANTED});
		RecyclerView grid = activity.findViewById(R.id.id_gWebTVRecyclerView);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
		assertEquals(View.GONE, shownPanel.getVisibility());
	}

	/** The system's part when the player's video surface appears. */
	private static void createSurface(Activity player) {
		// Robolectric creates no real surface, so each callback registered on the fake holder is
		// told the surface exists, which lets the player start.
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.findViewById(R.id.id_avPlayerSurfaceHolder)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(surface.getHolder());
	}

	/**
	 * Reads the activity's private mediaPlayer field by reflection, so renaming that field breaks
	 * these tests. The field is read again after an error because it may be replaced.
	 */
	private static MediaPlayer playerOf(Activity player) throws Exception {
		Field field = MediaPlayerActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(player);
	}

	@Test
	public void aTappedChannelPlaysInTheVideoPlayerAndBackReturnsToTheMiniPlayer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity activity = launchApp().get();
		RecyclerView grid = openTv(activity);

		tapRow(grid, 0);
		// Starting a channel collapses the mini player to zero height while the video player is in
		// front.
		waitFor(() -> activity.findViewById(R.id.id_gWebMiniMediaPlayer).getLayoutParams().height == 0);
		Activity player = runStartedActivity(activity);
		assertTrue(player instanceof MediaPlayerActivity);
		View bar = ((AppCompatActivity) player).getSupportActionBar().getCustomView();
		assertEquals("Channel One", ((TextView) bar.findViewById(R.id.id_gWebActionPlayerTitleView)).getText().toString());
		assertEquals("Always on", ((TextView) bar.findViewById(R.id.id_gWebActionPlayerSubTitleView)).getText().toString());
		createSurface(player);
		MediaPlayer mediaPlayer = playerOf(player);
		waitFor(mediaPlayer::isPlaying);
		String url = PreferenceManager.getDefaultSharedPreferences(activity).getString("server_url", null) + "/streams/channel-one.m3u8";
		assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer).getDataSource());

		// Back finishes the player with RESULT_OK. The mini player stays collapsed until that
		// result is delivered to the main activity, and the radio service resumes in between.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		assertTrue(player.isFinishing());
		View mini = activity.findViewById(R.id.id_gWebMiniMediaPlayer);
		assertEquals(0, mini.getLayoutParams().height);
		waitFor(() -> service.get().isPlaying());
		shadowOf(activity).receiveResult(player.getIntent(), Activity.RESULT_OK, shadowOf(player).getResultIntent());
		waitFor(() -> mini.getLayoutParams().height > 0);
	}

	@Test
	public void theVideoPlayerMovesOnFromAnAddressThatFailsOrAServerThatDies() throws Exception {
		String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("server_url", null);
		// Opening the channel's .m3u8 address throws, so within the 11 seconds idled below the
		// player must move on to the same channel's .mp4 address.
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/streams/channel-one.m3u8"), new IOException("unreachable"));
		// As on a device, a call the player's state does not allow throws IllegalStateException.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity activity = launchApp().get();
		tapRow(openTv(activity), 0);
		Activity player = runStartedActivity(activity);
		createSurface(player);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		MediaPlayer first = playerOf(player);
		assertTrue(first.isPlaying());
		assertEquals(DataSource.toDataSource(base + "/streams/channel-one.mp4"), shadowOf(first).getDataSource());

		// After a server-died error and 16 more seconds, a new MediaPlayer instance must be
		// playing.
		shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(playerOf(player).isPlaying());
		assertFalse(first == playerOf(player));
		// Launched with an empty intent, MediaPlayerActivity must not finish itself.
		assertFalse(Robolectric.buildActivity(MediaPlayerActivity.class, new Intent()).setup().get().isFinishing());
	}

	@Test
	public void payingThroughPayPalIsUnpaidUnlessConfirmedAndVerifiedByTheBackend() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Activity activity = launchApp().get();
		openTv(activity);

		activity.findViewById(R.id.id_gWebPayNowButton).performClick();
		Activity payment = runStartedActivity(activity);
		assertTrue(payment instanceof PaymentActivity);
		assertEquals("4.99", ((PayPalPayment) payment.getIntent().getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject().getString("amount"));
		// With no confirmation queued, the payment screen returns none, so the notice shows the
		// generic error and the device stays unsubscribed.
		waitFor(() -> "An error occurred".equals(notice(activity)));
		assertFalse(DeviceRegistrar.getInstance().subscribed);

		PaymentActivity.answerNextWith(new PaymentConfirmation(new PayPalPayment(new java.math.BigDecimal("4.99"), "USD", "TV", "sale"), "PAY-7"));
		// The PAY-7 confirmation reaches the backend, which answers that the device limit is
		// reached; the notice shows that message.
		backend.setPaymentVerdict("PAY-7", "max_dev_reached");
		activity.findViewById(R.id.id_gWebPayNowButton).performClick();
		runStartedActivity(activity);
		waitFor(() -> "The number of devices allowed has been utilized".equals(notice(activity)));
		assertEquals("PAY-7", backend.getPayments().get(0).getString("payment_id"));

		PaymentActivity.answerNextWith(new PaymentConfirmation(new PayPalPayment(new java.math.BigDecimal("4.99"), "USD", "TV", "sale"), "PAY-8"));
		backend.setPaymentVerdict("PAY-8", "ok");
		// This time the subscription is keyed by the deviceUuid field stored during registration,
		// and the "ok" verdict makes the device subscribed.
		backend.setSubscription(DeviceRegistrar.getInstance().deviceUuid, "ACTIVE_SUBSCR", "2030-01-31 11:00:00");
		activity.findViewById(R.id.id_gWebPayNowButton).performClick();
		runStartedActivity(activity);
		waitFor(() -> notice(activity).startsWith("Your subscription will expire on"));
		assertTrue(DeviceRegistrar.getInstance().subscribed);
	}
}
