/*
 * Robolectric tests that drive AudioService through onStartCommand action intents, call and focus
 * callbacks, system broadcasts and player listener calls, then read its private fields by
 * reflection. playing() starts from live playback, while stalledOn() registers streams whose
 * preparation never finishes and waits for player state -79002. failCurrentStream() raises a
 * player error and idles the main looper six seconds, so the service's delayed reaction runs
 * before the next check.
 */
package com.caldedex.app.media.pro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldedex.app.HostTest;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.StatefulPlayer;
import com.caldedex.app.media.pro.receivers.RemoteControlReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

public class AudioServiceTest extends HostTest {

	private Activity activity;

	/**
	 * Also stores the launched activity, which later broadcasts and system-service lookups use, so
	 * it must run first.
	 */
	private AudioService playing() throws Exception {
		activity = launchApp().get();
		waitFor(() -> service.get().isPlaying());
		return service.get();
	}

	/**
	 * getDeclaredField sees only the runtime class, so renaming a field or moving it to a
	 * superclass fails here at run time, not at compile time.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Runs the main-looper tasks that fall due within the given seconds, so work the service has
	 * posted with a delay can happen.
	 */
	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Intent action(String name) {
		return new Intent("com.caldedex.app.media.pro.action." + name);
	}

	/** Streams that never get ready, so each attempt ends in the error the test raises. */
	private AudioService stalledOn(String... paths) throws Exception {
		// If server_url is unset, concatenation yields data sources beginning "null/streams/", so
		// the preference must be stored before this runs.
		String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("server_url", null);
		// Each stream gets a 600000 ms duration, and its preparation delay of -1 keeps an
		// asynchronous prepare from completing.
		for (String path : paths) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(600000, -1));
		activity = launchApp().get();
		// The null check comes first because the cast needs a player, and mediaPlayer must be a
		// StatefulPlayer.
		waitFor(() -> field(service.get(), "mediaPlayer") != null && ((StatefulPlayer) field(service.get(), "mediaPlayer")).getState() == -79002);
		return service.get();
	}

	private static void failCurrentStream(AudioService audio) throws Exception {
		shadowOf((MediaPlayer) field(audio, "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idleFor(6);
	}

	@Test
	public void aFailingStreamIsRetriedThenTheNextUrlPlays() throws Exception {
		AudioService audio = stalledOn("/streams/harbour.aac", "/streams/capital.mp3");
		String first = (String) field(audio, "currentUrl");

		// One error leaves currentUrl unchanged, so the same URL is retried. A second error moves
		// to another URL, and the last assertion checks that this URL became the player's data
		// source.
		failCurrentStream(audio);
		assertEquals(first, field(audio, "currentUrl"));
		failCurrentStream(audio);
		waitFor(audio::isPlaying);

		assertFalse(first.equals(field(audio, "currentUrl")));
		assertEquals(DataSource.toDataSource((String) field(audio, "currentUrl")), shadowOf((MediaPlayer) field(audio, "mediaPlayer")).getDataSource());
	}

	@Test
	public void aDeadMediaServerGetsANewPlayer() throws Exception {
		AudioService audio = playing();
		MediaPlayer dead = (MediaPlayer) field(audio, "mediaPlayer");

		// The identity check below requires a new MediaPlayer instance after
		// MEDIA_ERROR_SERVER_DIED, not the old one reused.
		shadowOf(dead).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idleFor(6);

		waitFor(audio::isPlaying);
		assertFalse(dead == field(audio, "mediaPlayer"));
	}

	@Test
	public void aStationWhoseStreamsAllFailGivesUpWithAnError() throws Exception {
		AudioService audio = stalledOn("/streams/harbour.aac", "/streams/harbour.mp3", "/streams/capital.mp3", "/streams/capital-backup.mp3");

		// At most eight failures are raised, stopping once lastError holds Integer 4. The bound
		// ends the loop if the service never gives up, and equals is false while the field is
		// null.
		for (int i = 0; i < 8 && !Integer.valueOf(4).equals(field(audio, "lastError")); i++) failCurrentStream(audio);

		assertEquals(4, field(audio, "lastError"));
		assertFalse(audio.isPlaying());
	}

	@Test
	public void theNotificationAndMediaSessionFollowThePlayer() throws Exception {
		AudioService audio = playing();
		String station = audio.getQueueManager().getRadioStation().getName();

		Notification notification = shadowOf(audio).getLastForegroundNotification();
		assertTrue(((NotificationManager) audio.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId())
				.getImportance() > NotificationManager.IMPORTANCE_NONE);
		// RemoteViews.apply inflates the custom layout, and the FrameLayout is only its parent, so
		// the title TextView can be read.
		View content = notification.contentView.apply(audio, new FrameLayout(audio));
		assertEquals(station, ((TextView) content.findViewById(R.id.id_notificationTitleView)).getText().toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.caldedex.app.media.pro.activity.MainActivity", tap.getComponent().getClassName());
		assertEquals(1, tap.getIntExtra("page", -1));
		MediaSessionCompat session = (MediaSessionCompat) field(audio, "mediaSession");
		assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

		audio.onStartCommand(action("TOGGLE_PLAYBACK"), 0, 2);
		waitFor(() -> session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
	}

	/**
	 * Drains every queued started-service intent and returns the last one, or null if none was
	 * queued. Afterwards, only services started later are seen.
	 */
	private static Intent lastStartedService() {
		Intent last = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) last = next;
		return last;
	}

	@Test
	public void mediaKeysBecomeServiceActions() throws Exception {
		AudioService audio = playing();
		RemoteControlReceiver receiver = new RemoteControlReceiver();

		// The receiver only queues a startService intent, so the test passes that intent to
		// onStartCommand itself.
		receiver.onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		Intent sent = lastStartedService();
		assertEquals("com.caldedex.app.media.pro.action.TOGGLE_PLAYBACK", sent.getAction());
		audio.onStartCommand(sent, 0, 2);
		waitFor(() -> !audio.isPlaying());

		// ACTION_UP then ACTION_DOWN are sent. Only the last queued intent is checked, so this
		// holds whether or not the up event also starts the service.
		receiver.onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
		receiver.onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
		sent = lastStartedService();
		assertEquals("com.caldedex.app.media.pro.action.PLAY", sent.getAction());
		audio.onStartCommand(sent, 0, 3);
		waitFor(audio::isPlaying);

		audio.onStartCommand(action("AUDIO_BECOMING_NOISY"), 0, 4);
		waitFor(() -> !audio.isPlaying());
	}

	@Test
	public void callsHeadsetsNetworkAndFocusPauseAndResumeAsTheyShould() throws Exception {
		AudioService audio = playing();

		audio.onCallEvent(TelephonyManager.CALL_STATE_RINGING, "", null);
		assertFalse(audio.isPlaying());
		audio.onCallEvent(TelephonyManager.CALL_STATE_IDLE, "", null);
		assertFalse(audio.isPlaying());

		audio.onStartCommand(action("TOGGLE_PLAYBACK"), 0, 2);
		waitFor(audio::isPlaying);
		// Headset state 0 means unplugged and pauses playback; state 1 means plugged and resumes
		// it.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitFor(() -> !audio.isPlaying());
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(audio::isPlaying);

		// A Wi-Fi network reported DISCONNECTED pauses playback; the same type reported CONNECTED
		// and available resumes it.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED)));
		waitFor(() -> !audio.isPlaying());
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		waitFor(audio::isPlaying);

		audio.onFocusLost(false);
		assertFalse(audio.isPlaying());
		audio.onFocusGained();
		waitFor(audio::isPlaying);

		// Losing focus with true drops music volume 7 to 0 rather than pausing. After a manual
		// pause, onFocusGained still restores 7.
		AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		audio.onFocusLost(true);
		assertEquals(0, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.onStartCommand(action("TOGGLE_PLAYBACK"), 0, 5);
		waitFor(() -> !audio.isPlaying());
		audio.onFocusGained();
		assertEquals(7, manager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aLongBufferingStallRestartsTheStream() throws Exception {
		AudioService audio = playing();
		MediaPlayer player = (MediaPlayer) field(audio, "mediaPlayer");

		// Buffering starts and never ends. At 4 s the service still reports buffering; by 6 s it
		// has restarted, so the player read again sits under 2000 ms.
		shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		idleFor(4);
		assertTrue(audio.isBuffering());
		idleFor(2);

		assertFalse(audio.isBuffering());
		assertTrue(((MediaPlayer) field(audio, "mediaPlayer")).getCurrentPosition() < 2000);
	}

	@Test
	public void theVolumeBroadcastAndBluetoothMetadataWork() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		AudioService audio = playing();
		AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		manager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		activity.sendBroadcast(action("VOLUME_CHANGE").putExtra("direction", KeyEvent.KEYCODE_VOLUME_UP));
		waitFor(() -> manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);

		Intent meta = null;
		// Keeps the last metachanged broadcast. If none was sent, meta stays null and the next
		// line throws NullPointerException.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.music.metachanged".equals(sent.getAction())) meta = sent;
		}
		assertEquals(audio.getQueueManager().getRadioStation().getName(), meta.getStringExtra("artist"));
		assertTrue(meta.getBooleanExtra("playing", false));
	}

	@Test
	public void exitFromTheNotificationClosesTheAppAndThenTheService() throws Exception {
		AudioService audio = playing();

		// EXIT finishes the activity while playback continues. Six idle seconds later, the service
		// has left the foreground and cleared mediaPlayer.
		audio.onStartCommand(action("EXIT"), 0, 2);
		waitFor(activity::isFinishing);
		assertTrue(audio.isPlaying());
		idleFor(6);

		assertTrue(shadowOf(audio).isForegroundStopped());
		assertEquals(null, field(audio, "mediaPlayer"));
	}
}
