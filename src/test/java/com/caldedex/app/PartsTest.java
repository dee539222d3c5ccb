/*
 * Exercises app parts one at a time: ImageLoader with its memory and file caches, LoadBitmapTask
 * on remote and content URIs, ImageFileCache expiry, the call-state and audio-focus listeners, the
 * viewability tracker over ViewSession entries, and small utilities. Network reads go to the
 * backend whose address HostTest stored under "server_url". The first test also opens a loopback
 * ServerSocket, which answers only when the test writes to it, to keep one image request in
 * flight.
 */
package com.caldedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.cache.MemoryBitmapCache;
import com.caldedex.app.images.ImageLoader;
import com.caldedex.app.images.LoadBitmapTask;
import com.caldedex.app.io.StreamUtils;
import com.caldedex.app.listener.CallStateListener;
import com.caldedex.app.media.pro.audio.AudioFocusHelper;
import com.caldedex.app.media.pro.callbacks.PlaybackListener;
import com.caldedex.app.util.BitmapUtils;
import com.caldedex.app.util.FileUtils;
import com.caldedex.app.util.InstallationId;
import com.norlerio.library.tracking.sdk.registry.entry.ViewEntry;
import com.norlerio.library.tracking.sdk.session.ViewSession;
import com.norlerio.library.tracking.sdk.walker.ViewState;
import com.norlerio.library.tracking.sdk.walker.ViewabilityTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PartsTest extends HostTest {

	@Test
	public void imageLoaderHidesAFailedImageAndLoadsFromTheFileCache() throws Exception {
		// HostTest stored the backend's address under this key before each test.
		String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("server_url", null);
		Activity activity = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
		ImageView missing = new ImageView(activity);
		ImageLoader loader = ImageLoader.getOrCreate();

		// When this image fails to load, the loader sets the view to GONE.
		loader.displayImage(missing, base + "/images/missing.png");
		waitFor(() -> missing.getVisibility() == View.GONE);

		// Port 0 picks a free port, and the backlog of 1 is enough for the one connection. The
		// test accepts that connection but replies only later, so this load stays pending.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String lateUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + slow.getLocalPort() + "/late.png";
		loader.displayImage(missing, lateUrl);
		// accept blocks until the loader's request for lateUrl connects, so the next displayImage
		// call is made while that request is still open.
		Socket late = slow.accept();
		// A newer request for the same view while the late one is pending. This image is the one
		// that makes the view visible again.
		loader.displayImage(missing, base + "/images/station.png");
		waitFor(() -> missing.getVisibility() == View.VISIBLE);
		// Answers the late request with HTTP/1.0 headers and a PNG. Closing the socket ends the
		// body, because no Content-Length is sent.
		late.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n".getBytes("UTF-8"));
		late.getOutputStream().write(Files.readAllBytes(new File("stubs/backend/data/images/channel.png").toPath()));
		late.close();
		slow.close();
		// The late bitmap still reaches the memory cache, even though the view has moved on to
		// another URL.
		waitFor(() -> MemoryBitmapCache.ensureInstance().get(lateUrl, false) != null);
		settle();
		// The view shows a 64-wide bitmap rather than the late reply's image, so an answer to an
		// older request does not replace the newer one.
		assertEquals(64, ((BitmapDrawable) missing.getDrawable()).getBitmap().getWidth());

		// The first load fetches over HTTP, and HttpClient.fetchBitmap writes the bytes to the
		// ImageFileCache file for this URL.
		assertNotNull(loader.loadBitmap(base + "/images/channel.png"));
		backend.stop();
		// With the backend stopped, this bitmap can only come from a cache, and it keeps the
		// 96-pixel width of the fetched image.
		Bitmap cached = loader.loadBitmap(base + "/images/channel.png");
		assertEquals(96, cached.getWidth());
		// news.png was never fetched, so with no backend and no cached copy the result is null.
		assertNull(loader.loadBitmap(base + "/images/news.png"));
	}

	@Test
	public void aBitmapTaskDecodesARemoteAndAContentUri() throws Exception {
		String base = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("server_url", null);
		// With a null resolver and target sizes of 0, the remote image comes back at its full
		// 96-pixel width.
		assertEquals(96, new LoadBitmapTask(LoadBitmapTask.Source.REMOTE, null, 0, 0) {}.execute(Uri.parse(base + "/images/channel.png")).get().getWidth());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 400x100 PNG is made in memory and served through the resolver shadow under a content
		// URI.
		Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri content = Uri.parse("content://com.caldedex.test/x.png");
		shadowOf(resolver).registerInputStream(content, new ByteArrayInputStream(png.toByteArray()));
		// The 64x32 target is 2:1 while the source is 4:1, yet the result is exactly 64x32, so the
		// task crops to the target's shape as well as scaling.
		Bitmap cropped = new LoadBitmapTask(LoadBitmapTask.Source.CONTENT, resolver, 64, 32) {}.execute(content).get();
		assertEquals(64, cropped.getWidth());
		assertEquals(32, cropped.getHeight());
	}

	@Test
	public void theFileCacheMapsUrlsAndDropsExpiredFiles() throws Exception {
		ImageFileCache cache = ImageFileCache.getInstance();
		File fresh = cache.getFile("http://h/a.png", true);
		File old = cache.getFile("http://h/b.png", true);
		// The same URL gives the same File, so each URL maps to one fixed path.
		assertEquals(fresh, cache.getFile("http://h/a.png", true));
		FileUtils.writeBytes(new byte[] {1}, fresh);
		FileUtils.writeBytes(new byte[] {2}, old);
		// The file is backdated 16 days. deleteExpiredFiles removes it, while the file written
		// just now survives.
		old.setLastModified(System.currentTimeMillis() - 16L * 24 * 3600 * 1000);

		cache.deleteExpiredFiles();
		assertTrue(fresh.exists());
		assertFalse(old.exists());
		// clearAll removes files whatever their age.
		cache.clearAll();
		assertFalse(fresh.exists());
	}

	/**
	 * Serves as both a Context and a CallEventListener, and keeps every packet it is given,
	 * including null.
	 */
	static class CallWatcher extends ContextWrapper implements CallStateListener.CallEventListener {
		final List<JSONObject> events = new ArrayList<JSONObject>();

		CallWatcher() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void onCallEvent(int state, String number, JSONObject packet) {
			events.add(packet);
		}
	}

	@Test
	public void callAndFocusListenersReportToTheirListeners() throws Exception {
		CallWatcher watcher = new CallWatcher();
		CallStateListener calls = new CallStateListener(watcher);
		// RINGING with a number must yield a packet whose call_data title is "Incoming call". The
		// IDLE that follows yields a null packet.
		calls.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "5551234");
		calls.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals("Incoming call", watcher.events.get(0).getJSONObject("call_data").getString("title"));
		// Checks only that the digits appear in incoming_number, not the exact string.
		assertTrue(watcher.events.get(0).getString("incoming_number").contains("555"));
		assertNull(watcher.events.get(1));

		final List<String> focus = new ArrayList<String>();
		// A dynamic proxy logs each PlaybackListener call as the method name followed by its first
		// argument, if any; for example, onFocusLost(true) becomes "onFocusLosttrue".
		PlaybackListener listener = (PlaybackListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PlaybackListener.class}, (proxy, method, args) -> focus.add(method.getName() + (args == null ? "" : args[0])));
		AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), listener);
		assertTrue(helper.requestFocus());
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		// LOSS maps to onFocusLost(false), LOSS_TRANSIENT_CAN_DUCK to onFocusLost(true), and GAIN
		// to onFocusGained, which takes no argument.
		assertEquals("[onFocusLostfalse, onFocusLosttrue, onFocusGained]", focus.toString());
	}

	@Test
	public void theTrackerReportsVisibleHiddenAndObstructedViews() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		FrameLayout root = new FrameLayout(activity);
		View shown = new View(activity), hidden = new View(activity), child = new View(activity);
		root.addView(shown);
		root.addView(hidden);
		root.addView(child);
		// hidden is GONE, so its entry should land among the hidden ids.
		hidden.setVisibility(View.GONE);
		activity.setContentView(root);
		ViewSession session = new ViewSession();
		ViewEntry entry = new ViewEntry("ad-1", shown);
		entry.getRefRegistry().add(child);
		session.register(entry);
		session.register(new ViewEntry("ad-2", hidden));
		// ad-3 uses the same view as ad-1 but is inactive, and the assertions below expect it in
		// neither list.
		ViewEntry inactive = new ViewEntry("ad-3", shown);
		inactive.setActive(false);
		session.register(inactive);
		ViewabilityTracker tracker = new ViewabilityTracker(session);

		// The id lists are read after refresh, which fills them from the session's entries.
		tracker.refresh();

		assertEquals("[ad-1]", tracker.getVisibleIds().toString());
		assertEquals("[ad-2]", tracker.getHiddenIds().toString());
		// takeId returns the id once and then null.
		assertEquals("ad-1", tracker.takeId(shown));
		assertNull(tracker.takeId(shown));
		// A child registered in ad-1's RefRegistry leads back to ad-1's id.
		assertEquals("[ad-1]", tracker.takeIdsForView(child).toString());
		// The content root is reported as ROOT_VIEW. The hidden view is UNDERLYING_VIEW until
		// setObstructed switches it to OBSTRUCTION_VIEW.
		assertEquals(ViewState.ROOT_VIEW, tracker.getViewState(root));
		assertEquals(ViewState.UNDERLYING_VIEW, tracker.getViewState(hidden));
		tracker.setObstructed();
		assertEquals(ViewState.OBSTRUCTION_VIEW, tracker.getViewState(hidden));
		tracker.reset();
		// reset empties the visible ids.
		assertTrue(tracker.getVisibleIds().isEmpty());
	}

	@Test
	public void utilitiesGiveWhatTheirCallersUse() throws Exception {
		// The same version number gives the same id. A new version gives a new id, which then
		// stays stable.
		String id = InstallationId.getInstallationId(RuntimeEnvironment.getApplication(), 1);
		assertEquals(id, InstallationId.getInstallationId(RuntimeEnvironment.getApplication(), 1));
		String upgraded = InstallationId.getInstallationId(RuntimeEnvironment.getApplication(), 2);
		assertFalse(upgraded.equals(id));
		assertEquals(upgraded, InstallationId.getInstallationId(RuntimeEnvironment.getApplication(), 2));

		Bitmap source = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
		// A 400x100 source scaled to fill 512x256 comes out at exactly 512x256, so the excess
		// width is cropped.
		Bitmap cropped = BitmapUtils.scaleCenterCrop(source, 512, 256);
		assertEquals(512, cropped.getWidth());
		assertEquals(256, cropped.getHeight());
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.png");
		FileUtils.saveBitmapAsPng(source, png);
		// A size of 0 decodes at the full 400 width. Asking for 100, which equals the source
		// height, keeps the height at 100.
		assertEquals(400, BitmapUtils.decodeSampledFile(png, 0).getWidth());
		assertEquals(100, BitmapUtils.decodeSampledFile(png, 100).getHeight());

		// Lines are joined without separators, so "a\nb\n" becomes "ab". An empty stream gives
		// null, not "".
		assertEquals("ab", StreamUtils.readStreamToString(new ByteArrayInputStream("a\nb\n".getBytes("UTF-8"))));
		assertNull(StreamUtils.readStreamToString(new ByteArrayInputStream(new byte[0])));
	}
}
