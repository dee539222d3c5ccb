/*
 * Checks the main screen MainActivity shows: app start reading the stored device identity and
 * pinning a shortcut, the media page fragment with its Radio, News and TV tabs, the colours of
 * selected tabs, later intents reaching the same page, and the volume keys. Tabs are found by
 * exact title text inside the tab strip.
 */
package com.caldedex.app.media.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.GApplication;
import com.caldedex.app.HostTest;
import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.media.pro.MessageBody;
import com.caldedex.app.media.pro.R;
import com.caldedex.app.media.pro.dialogs.MediaViewPagerFragment;
import com.caldedex.app.view.GWebViewPager;
import com.caldedex.app.view.PagerTitleStrip;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends HostTest {

	/**
	 * The media page is the fragment added under the tag "tag-1-fragment".
	 */
	private static MediaViewPagerFragment mediaPage(Activity activity) {
		return (MediaViewPagerFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag("tag-1-fragment");
	}

	@Test
	public void appStartLoadsTheStoredIdentityAndOffersTheShortcut() throws Exception {
		GApplication app = (GApplication) RuntimeEnvironment.getApplication();
		// The first start is let finish before the stored identity is written, so it is the
		// restart below that reads it.
		settle();
		// The identity lives in the private "DEVICE" preferences under DEVICE_UUID, DEVICE_ID and
		// VIRTUAL_PHONE_NUMBER.
		app.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putString("DEVICE_UUID", "0f0e0d0c-0b0a-0908-0706-050403020100")
				.putString("DEVICE_ID", "1001").putString("VIRTUAL_PHONE_NUMBER", "7900001001").commit();
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		// Pinning support has to be switched on before the restart so the shortcut can be
		// requested there.
		shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);

		restartApp();

		assertEquals("1001", DeviceRegistrar.getInstance().deviceId);
		assertEquals("7900001001", DeviceRegistrar.getInstance().virtualPhoneNumber);
		assertNotNull(ImageFileCache.getInstance());
		assertEquals("caldedex_radio_shortcut", shortcuts.getPinnedShortcuts().get(0).getId());
	}

	@Test
	public void opensTheMediaPageWithItsTabsMiniPlayerAndLaunchExtras() throws Exception {
		Bundle extras = new Bundle();
		// A page_caller of 1 in the launch extras must reach the media page's arguments unchanged.
		extras.putInt("page_caller", 1);
		Activity activity = launchApp(extras).get();

		assertEquals("Caldedex Media", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		MediaViewPagerFragment page = mediaPage(activity);
		assertTrue(page.isAdded());
		assertEquals(1, page.getArguments().getInt("page_caller"));
		TextView radioTab = findTab(activity, "Radio");
		assertNotNull(findTab(activity, "News"));
		assertNotNull(findTab(activity, "TV"));
		// The selected tab is drawn in opaque white, 0xFFFFFFFF.
		assertEquals(0xFFFFFFFF, radioTab.getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_gWebMiniMediaPlayer).getVisibility());
		assertNotNull(activity.findViewById(R.id.id_gWebAdMob));
	}

	/**
	 * The tab is clicked through its parent, which holds the title, rather than through the text
	 * view itself.
	 */
	@Test
	public void tappingATabShowsItsPageAsActive() throws Exception {
		Activity activity = launchApp().get();

		((View) findTab(activity, "News").getParent()).performClick();
		waitFor(() -> true);

		assertEquals(1, ((GWebViewPager) activity.findViewById(R.id.id_gWebMediaViewPager)).getCurrentItem());
		assertEquals(0xFFFFFFFF, findTab(activity, "News").getCurrentTextColor());
		// Inactive tabs are white at alpha 0x99, which is 153 of 255 or about 60 percent opaque.
		assertEquals(0x99FFFFFF, findTab(activity, "Radio").getCurrentTextColor());
		assertEquals(View.VISIBLE, ((android.view.ViewGroup) findTab(activity, "News").getParent()).getChildAt(0).getVisibility());

		// A new strip bound to the same pager builds its own titles, so TV is found in it too.
		PagerTitleStrip strip = new PagerTitleStrip(activity);
		strip.setViewPager((GWebViewPager) activity.findViewById(R.id.id_gWebMediaViewPager));
		assertNotNull(findText(strip, "TV"));
	}

	@Test
	public void aLaterIntentReachesTheMediaPageAlreadyShown() throws Exception {
		ActivityController<? extends Activity> controller = launchApp();
		Fragment shown = mediaPage(controller.get());
		JSONObject body = new JSONObject().put("body", new JSONObject("{\"content\":{\"headline\":\"Storm warning\",\"summary\":\"Stay indoors\",\"type\":\"text\"}}"));

		// The new intent asks for page 1 and carries a remote message whose headline must appear
		// on screen.
		controller.newIntent(new Intent().putExtra("page_caller", 1).putExtra("page", 1)
				.putExtra("g_web_remote_message", new MessageBody(body))).resume();
		waitFor(() -> true);

		// Compared by identity: the intent must reach the fragment already shown, not a new one.
		assertTrue(shown == mediaPage(controller.get()));
		assertEquals("Storm warning", ((TextView) controller.get().findViewById(R.id.id_gWebNotificationContentHeadlineView)).getText().toString());

		// A second intent after a pause, this time for page 0, must also keep that same fragment.
		controller.pause().newIntent(new Intent().putExtra("page_caller", 1).putExtra("page", 0)).resume();
		waitFor(() -> true);
		assertTrue(shown == mediaPage(controller.get()));
	}

	@Test
	public void volumeKeysMoveTheMusicVolumeThroughTheBoundService() throws Exception {
		Activity activity = launchApp().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// The radio must be playing first, since the keys act through the bound service.
		waitFor(() -> service.get().isPlaying());

		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Each key press moves STREAM_MUSIC by one step: 5 up to 6, then back down to 5.
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Searches only inside the tab strip, so text with the same title elsewhere on screen is
	 * ignored.
	 */
	static TextView findTab(Activity activity, String title) {
		return findText((android.view.ViewGroup) activity.findViewById(R.id.id_gWebMediaViewPagerStrip), title);
	}

	/**
	 * Walks the tree depth-first and returns the first view whose whole text equals the title, or
	 * null; hidden views count too.
	 */
	public static TextView findText(android.view.ViewGroup group, String title) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && title.equals(((TextView) child).getText().toString())) return (TextView) child;
			if (child instanceof android.view.ViewGroup) {
				TextView found = findText((android.view.ViewGroup) child, title);
				if (found != null) return found;
			}
		}
		return null;
	}
}
