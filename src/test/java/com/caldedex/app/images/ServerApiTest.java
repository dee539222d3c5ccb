/*
 * Drives ServerApi and HttpClient against the replacement backend that HostTest provides, whose
 * server URL is kept in the default preferences under SERVER_URL_KEY. The tests cover the echoed
 * token, the config and feeds, the subscription and payment replies, how each call fails, and
 * downloaded images landing in ImageFileCache.
 */
package com.caldedex.app.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.HostTest;
import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.media.pro.ChannelInfo;
import com.caldedex.app.payment.SubscriptionInfo;
import com.caldedex.app.util.JsonUtils;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.math.BigDecimal;

public class ServerApiTest extends HostTest {

	@Test
	public void sendsTheTokenAndReadsTheEcho() throws Exception {
		// The backend echoes both values under "result", so matching them shows the request
		// carried them.
		JSONObject token = ServerApi.getInstance().submitToken("tok", "tid").getJSONObject("result");
		assertEquals("tok", token.getString("token"));
		assertEquals("tid", token.getString("token_id"));
	}

	@Test
	public void servesTheFeeds() throws Exception {
		ServerApi api = ServerApi.getInstance();
		assertNotNull(api.getConfig().getJSONObject("ads").getJSONObject("adcolony"));
		// The counts match the documents the backend serves: two featured stations and three news
		// items.
		assertEquals(2, api.getRadioFeed().getJSONObject("result").getJSONArray("featured").length());
		assertEquals(3, api.getNewsFeed().getJSONArray("result").length());

		JSONArray channels = api.getTelevisionChannels(0, 2, false).getJSONArray("channels");
		assertEquals(2, channels.length());
		String url = new ChannelInfo(channels.getJSONObject(0)).getStreamSources().getUrls().get(0);
		// The port is not fixed, so only the host prefix and the stream path are checked.
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/streams/channel-one.m3u8"));
	}

	@Test
	public void readsTheSubscriptionAndThePaymentVerdict() throws Exception {
		DeviceRegistrar registrar = DeviceRegistrar.getInstance();
		registrar.deviceUuid = registrar.computeDeviceUuid();
		ServerApi api = ServerApi.getInstance();
		assertEquals("EXPIRED", api.getActiveSubscription().getJSONObject("subscription").getString("status"));

		PayPalPayment payment = new PayPalPayment(new BigDecimal("4.99"), "USD", "TV", "sale");
		assertEquals("not_verified", api.getTransactionStatus(new SubscriptionInfo(new PaymentConfirmation(payment, "PAY-1"), false, null)));
	}

	/**
	 * Malformed JSON surfaces as JSONException; with the backend stopped, the token and
	 * subscription calls return null while getConfig throws IOException; with no server URL
	 * stored, getInstance itself returns null.
	 */
	@Test
	public void failsAsTheCallersExpect() throws Exception {
		backend.setDocument("radio", "<html>not json</html>");
		try {
			ServerApi.getInstance().getRadioFeed();
			fail("a malformed reply must throw");
		} catch (JSONException expected) {
		}

		// The backend is stopped only after the malformed-reply check, which needs it to answer.
		backend.stop();
		assertNull(ServerApi.getInstance().submitToken("tok", "tid"));
		assertNull(ServerApi.getInstance().getActiveSubscription());
		try {
			ServerApi.getInstance().getConfig();
			fail("an unreachable backend must throw");
		} catch (IOException expected) {
		}

		// Removing the key comes last, since every call above goes through getInstance.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove(ServerApi.SERVER_URL_KEY).commit();
		assertNull(ServerApi.getInstance());
	}

	@Test
	public void downloadsImagesIntoTheFileCache() throws Exception {
		String url = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString(ServerApi.SERVER_URL_KEY, null) + "/images/station.png";
		HttpClient client = HttpClient.getInstance();
		client.setUrl(url);
		Bitmap bitmap = client.fetchBitmap();

		assertEquals(64, bitmap.getWidth());
		// A successful fetch also leaves the image in the file cache under its URL.
		assertTrue(ImageFileCache.getInstance().getFile(url, true).exists());
		client.setUrl(url.replace("station", "missing"));
		try {
			client.fetchBitmap();
			fail("a missing image must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void jsonHelpersTolerateTheirInputs() throws Exception {
		for (int i = 0; i < 20; i++) {
			// The bounds are passed high first, and every result across 20 draws must still lie in
			// 2 to 6 inclusive.
			int value = JsonUtils.randomBetween(6, 2);
			assertTrue(value >= 2 && value <= 6);
		}
		assertEquals("vz2", JsonUtils.asArray(new JSONArray().put("vz2")).optString(0));
	}
}
