package com.caldedex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.caldedex.app.images.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.ReplacementBackend;

/**
 * The host's part for job tests: the replacement backend on a loopback port with the app's
 * server setting pointed at it, waiting for the app's background work, and a fresh process
 * state (the app's and stand-ins' singletons) after each test, as a new app start would have.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	private static final String[] SINGLETONS = {
		"com.caldedex.app.DeviceRegistrar", "com.caldedex.app.database.DatabaseManager", "com.caldedex.app.cache.ImageFileCache",
		"com.caldedex.app.cache.MemoryBitmapCache", "com.caldedex.app.images.HttpClient", "com.caldedex.app.images.ImageLoader",
		"com.caldedex.app.managers.TabManager", "android.support.v7.media.MediaRouter", "com.google.firebase.iid.FirebaseInstanceId",
		"com.google.android.gms.cast.framework.CastContext", "com.google.ads.consent.ConsentInformation"};

	protected ReplacementBackend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new ReplacementBackend();
		String url = backend.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerApi.SERVER_URL_KEY, url).commit();
	}

	@After
	public void endProcess() throws Exception {
		backend.stop();
		for (String name : SINGLETONS) {
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Runs the main looper, where background results land, until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 10000000000L;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.nanoTime() > end) fail("condition not met in time");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
