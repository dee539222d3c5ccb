package com.caldedex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;

import com.caldedex.app.images.ServerApi;
import com.caldedex.app.media.pro.services.AudioService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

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
	/** The AudioService that launchApp created for the app to bind. */
	public static ServiceController<AudioService> service;

	@Before
	public void startBackend() throws Exception {
		backend = new ReplacementBackend();
		String url = backend.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerApi.SERVER_URL_KEY, url).commit();
		registerStreams();
	}

	@After
	public void endProcess() throws Exception {
		settle();
		backend.stop();
		clearSingletons();
	}

	private static void clearSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Field field = Class.forName(name).getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** A new start of the app's process, with what it stored kept: GApplication is created again. */
	public static void restartApp() throws Exception {
		settle();
		clearSingletons();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/**
	 * The system's part in a tap on the launcher icon: the app's bound service is created and its
	 * binder handed to bindService, then the manifest's launcher activity starts.
	 */
	public static ActivityController<? extends Activity> launchApp() throws Exception {
		return launchApp(null);
	}

	/** The same, with the extras a shortcut or notification adds to the launch intent. */
	public static ActivityController<? extends Activity> launchApp(Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.get().onBind(new Intent(app, AudioService.class)));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) launch.putExtras(extras);
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
	}

	/**
	 * The host's part for playback: Robolectric's MediaPlayer plays only the data sources it has
	 * been told of, so each stream of the replacement backend is registered.
	 */
	static void registerStreams() {
		String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(ServerApi.SERVER_URL_KEY, null);
		for (String path : new String[] {"/streams/harbour.aac", "/streams/harbour.mp3", "/streams/capital.mp3", "/streams/capital-backup.mp3",
				"/streams/prairie.mp3", "/streams/channel-one.m3u8", "/streams/channel-one.mp4", "/streams/sports-max.m3u8", "/streams/kids-corner.m3u8"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
	}

	/**
	 * The system's part in startActivityForResult: the activity the app started is run, and what
	 * it finishes with is handed back to the caller. Returns the started activity.
	 */
	public static Activity runStartedActivity(Activity caller) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		Activity callee = Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
		if (callee.isFinishing()) {
			shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		}
		return callee;
	}

	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger tap in the middle of a list row, as RecyclerTouchListener receives it. */
	public static void tapRow(RecyclerView list, int position) {
		View row = list.getLayoutManager().findViewByPosition(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's background work finish and hands its results to the main looper, so that no
	 * task outlives the test that started it.
	 */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.nanoTime() + 5000000000L;
		do {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.nanoTime() < end);
		shadowOf(Looper.getMainLooper()).idle();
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
