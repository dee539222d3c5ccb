/*
 * Each backend call builds either a JSON body or a query string and hands it to request, which
 * opens a new connection on baseUrl plus the path, writes any body as UTF-8 and returns the reply
 * text only for status 200. Four of the calls start their body or query from identity(), which
 * holds the DeviceRegistrar's uuid and id. The public methods parse the reply into a JSONObject.
 * initialize must run before getInstance can read the setting. submitToken and
 * getActiveSubscription turn any failure into null, while the other calls throw.
 */
package com.caldedex.app.images;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.caldedex.app.DeviceRegistrar;
import com.caldedex.app.io.StreamUtils;
import com.caldedex.app.payment.SubscriptionInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's backend client: JSON over HTTP. The backend's address is the app setting
 * "server_url" in the default preferences; without it there is no backend and getInstance()
 * returns null. Every call blocks, so callers run it off the UI thread.
 */
public class ServerApi {

	public static final String SERVER_URL_KEY = "server_url";
	private static final int TIMEOUT_MS = 15000;
	/**
	 * This holds the application context, so the static field keeps no activity alive. It stays
	 * null until initialize runs, and until then getInstance returns null.
	 */
	private static Context context;

	private final String baseUrl;

	private ServerApi(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Calling getApplicationContext lets any context, such as an activity, be passed here.
	 */
	public static void initialize(Context appContext) {
		context = appContext.getApplicationContext();
	}

	/**
	 * The setting is read on every call and a new instance is built each time, so a changed
	 * address takes effect on the next call.
	 */
	public static ServerApi getInstance() {
		String url = context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_KEY, null);

		return url == null || url.isEmpty() ? null : new ServerApi(url);
	}

	public JSONObject registerDevice(String action) throws IOException, JSONException {
		// identity() supplies uuid and id, and action is added to that same object.
		JSONObject body = identity().put("action", action);
		DeviceRegistrar registrar = DeviceRegistrar.getInstance();

		// Without a registrar the body holds only the action, because identity() is then empty
		// too.
		if(registrar != null) {
			body.put("virtual_number", registrar.virtualPhoneNumber)
				.put("app_key", registrar.getAppKey())
				.put("package", registrar.getPackageName())
				.put("version", registrar.getAppVersionName())
				.put("platform", registrar.getPlatform())
				.put("platform_version", registrar.getPlatformVersion())
				.put("sdk", registrar.getSdkVersion())
				.put("country", registrar.getCountryIsoCode());
		}

		// A status other than 200, or an empty reply, arrives here as IOException from request. A
		// reply that is not JSON arrives as JSONException.
		return new JSONObject(request("POST", "/api/device", body));
	}

	/**
	 * Returns null when the backend cannot be reached or answers with something else than JSON.
	 */
	public JSONObject submitToken(String token, String tokenId) {
		// Every failure becomes null, so callers cannot tell an unreachable backend from a reply
		// that is not JSON.
		try {
			return new JSONObject(request("POST", "/api/device/token", identity().put("token", token).put("token_id", tokenId)));
		} catch(IOException | JSONException e) {
			return null;
		}
	}

	public JSONObject getConfig() throws IOException, JSONException {
		return new JSONObject(request("GET", "/api/config", null));
	}

	public JSONObject getRadioFeed() throws IOException, JSONException {
		return new JSONObject(request("GET", "/api/radio", null));
	}

	public JSONObject getNewsFeed() throws IOException, JSONException {
		return new JSONObject(request("GET", "/api/news", null));
	}

	public JSONObject getTelevisionChannels(int offset, int limit, boolean hasMore) throws IOException, JSONException {
		// The values are appended without encoding, which ints and booleans don't need; for
		// example, 20, 10, true gives "?offset=20&limit=10&more=true".
		return new JSONObject(request("GET", "/api/tv/channels?offset=" + offset + "&limit=" + limit + "&more=" + hasMore, null));
	}

	/**
	 * Returns null when the backend cannot be reached or answers with something else than JSON.
	 */
	public JSONObject getActiveSubscription() {
		try {
			JSONObject device = identity();

			// optString gives "" for a missing key, so without a registrar the query becomes
			// "?uuid=&id=". Uri.encode escapes characters such as & inside the values.
			return new JSONObject(request("GET", "/api/subscription?uuid=" + Uri.encode(device.optString("uuid"))
					+ "&id=" + Uri.encode(device.optString("id")), null));
		} catch(IOException | JSONException e) {
			return null;
		}
	}

	/**
	 * Reports a payment and returns the backend's verdict, e.g. "ok" or "max_dev_reached".
	 */
	public String getTransactionStatus(SubscriptionInfo info) throws IOException, JSONException {
		JSONObject body = identity()
			.put("provider", info.getProvider())
			.put("type", info.getType())
			.put("reference", info.getReference())
			.put("memo", info.getMemo())
			.put("payment_id", info.getPaymentId())
			.put("sale_id", info.getSaleId())
			.put("amount", info.getAmount())
			.put("currency", info.getCurrency());

		// A reply without "status" returns null here rather than throwing.
		return new JSONObject(request("POST", "/api/subscription/payment", body)).optString("status", null);
	}

	/**
	 * A new object is built on each call, so callers can add fields to it freely. It is empty when
	 * DeviceRegistrar.getInstance() returns null.
	 */
	private static JSONObject identity() throws JSONException {
		DeviceRegistrar registrar = DeviceRegistrar.getInstance();
		JSONObject device = new JSONObject();

		if(registrar != null) {
			device.put("uuid", registrar.deviceUuid).put("id", registrar.deviceId);
		}

		return device;
	}

	private String request(String method, String path, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");

		try {
			// Only the POST callers pass a body. With null, no output stream is opened and the
			// request carries no body.
			if(body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream output = connection.getOutputStream();
				output.write(body.toString().getBytes("UTF-8"));
				output.close();
			}

			// getResponseCode sends the request if it has not been sent yet, and it blocks for at
			// most the connect and read timeouts.
			int status = connection.getResponseCode();

			if(status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + path);
			}

			InputStream input = connection.getInputStream();
			// readStreamToString joins lines without separators and gives null for an empty
			// stream, as PartsTest checks.
			String reply = StreamUtils.readStreamToString(input);

			if(reply == null) {
				throw new IOException("empty reply for " + path);
			}

			return reply;
		} finally {
			// disconnect runs on success and on each throw, including the status and empty-reply
			// checks above.
			connection.disconnect();
		}
	}
}
