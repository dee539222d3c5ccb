/*
 * Tests the push path. deliver() wraps data extras in a Firebase MESSAGING_EVENT intent, runs
 * RemoteMessageService on it and polls up to three seconds for notification id 590, and article()
 * builds the JSON body. Tests that tap the notification pass its content intent's extras to
 * launchApp, then check the article card and the player it opens. The last test counts token
 * reports on the backend.
 */
package com.caldedex.app.media.pro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.GApplication;
import com.caldedex.app.HostTest;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.activity.MediaPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushMessageTest extends HostTest {

	/**
	 * For article("video", "en_GB"), the headline, summary and type "video" sit under locale key
	 * en_GB, and the image and video URLs are built from server_url. The headline carries <b>
	 * tags, and the tests expect "Storm warning" without them.
	 */
	private static String article(String type, String locale) {
		String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("server_url", null);
		return "{\"article\":{\"locale\":{\"" + locale + "\":{\"headline\":\"<b>Storm warning</b>\",\"summary\":\"Stay indoors\",\"type\":\"" + type + "\"}},"
				+ "\"image_url\":\"" + base + "/images/news.png\",\"article_url\":\"https://example.com/storm\","
				+ "\"video_url\":\"" + base + "/streams/channel-one.mp4\",\"timestamp\":1700000000}}";
	}

	/**
	 * Importance defaults to "high".
	 */
	private static Notification deliver(String type, String body) throws Exception {
		return deliver(type, "high", body);
	}

	private static Notification deliver(String type, String importance, String body) throws Exception {
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type).putExtra("importance", importance)
				.putExtra("execute_min", "0").putExtra("execute_max", "6").putExtra("body", body);
		Robolectric.buildService(RemoteMessageService.class, push).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls with real sleeps, so work done on other threads is seen. When nothing appears, the
		// loop runs its full three seconds and returns null, a wait each negative case below pays.
		long end = System.currentTimeMillis() + 3000;
		while (shadowOf(manager).getNotification(590) == null && System.currentTimeMillis() < end) Thread.sleep(20);
		return shadowOf(manager).getNotification(590);
	}

	@Test
	public void aNewsMessageShowsANotificationInTheLocaleOrEnglish() throws Exception {
		Notification notification = deliver("3", null, article("text", "en_GB"));

		assertEquals("Storm warning", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Stay indoors", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(notification.getLargeIcon());
	}

	@Test
	public void otherTypesAndBrokenMessagesShowNothing() throws Exception {
		// Type 1, an article only under fr_FR, and type 2 with unparseable JSON each give no
		// notification here.
		assertNull(deliver("1", article("text", "en_GB")));
		assertNull(deliver("3", article("text", "fr_FR")));
		assertNull(deliver("2", "{not json"));
		RemoteMessageService messages = Robolectric.buildService(RemoteMessageService.class).create().get();
		// Types null, "x" and "99" go straight to onMessageReceived with no assertion, so the test
		// only requires that they do not throw.
		for (String type : new String[] {null, "x", "99"}) {
			messages.onMessageReceived(new RemoteMessage(new Intent().putExtra("type", type).putExtra("body", article("text", "en_GB")).getExtras()));
		}
	}

	@Test
	public void tappingTheNotificationShowsTheArticleCardWhichOpensTheStory() throws Exception {
		Intent tapped = shadowOf(deliver("2", article("text", "en_GB")).contentIntent).getSavedIntent();
		// Launching with the tapped intent's extras must show the card and load its image from
		// image_url.
		Activity activity = launchApp(tapped.getExtras()).get();
		View card = activity.findViewById(R.id.id_gWebNotificationContentView);
		waitFor(() -> card.getVisibility() == View.VISIBLE
				&& ((ImageView) card.findViewById(R.id.id_gWebNotificationContentImageView)).getDrawable() != null);

		assertEquals("Storm warning", ((TextView) card.findViewById(R.id.id_gWebNotificationContentHeadlineView)).getText().toString());
		assertEquals("Stay indoors", ((TextView) card.findViewById(R.id.id_gWebNotificationContentSummaryView)).getText().toString());
		// A click starts an activity whose data is article_url, and it hides the card.
		card.performClick();
		assertEquals("https://example.com/storm", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(View.GONE, card.getVisibility());
	}

	@Test
	public void aVideoArticleOpensThePlayerWithItsVideo() throws Exception {
		Intent tapped = shadowOf(deliver("3", article("video", "en_GB")).contentIntent).getSavedIntent();
		Activity activity = launchApp(tapped.getExtras()).get();
		View card = activity.findViewById(R.id.id_gWebNotificationContentView);
		waitFor(() -> card.getVisibility() == View.VISIBLE);

		card.performClick();
		Activity player = runStartedActivity(activity);

		assertTrue(player instanceof MediaPlayerActivity);
		// The player gets source 6 and shows the headline with its tags removed.
		assertEquals(6, player.getIntent().getIntExtra("source", -1));
		TextView title = ((android.support.v7.app.AppCompatActivity) player).getSupportActionBar().getCustomView().findViewById(R.id.id_gWebActionPlayerTitleView);
		assertEquals("Storm warning", title.getText().toString());
	}

	@Test
	public void theTokenPairIsSentAtStartAndNotTwice() throws Exception {
		GApplication app = (GApplication) RuntimeEnvironment.getApplication();
		settle();
		// The process started before the backend setting was made: start again as a fresh install with it in place.
		backend.stop();
		startBackend();
		// commit() writes synchronously, so the stored token is gone before the restart.
		app.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit().clear().commit();
		restartApp();
		waitFor(() -> !app.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).getString("NOTIFICATION_TOKEN", "").isEmpty());

		assertEquals(1, backend.getTokens().size());
		assertEquals(app.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).getString("NOTIFICATION_TOKEN", ""), backend.getTokens().get(0).getString("token"));
		restartApp();
		// A second restart plus onNewToken still leaves one reported token, so the pair is not
		// sent again.
		Robolectric.buildService(RemoteMessageService.class).create().get().onNewToken("ignored");
		settle();
		assertEquals(1, backend.getTokens().size());
	}
}
