/*
 * Replacement for the app's backend server, which cannot be had here. A small HTTP server on a
 * loopback port, started in-process by the start command and the tests. It serves the ads config,
 * radio, news and TV feeds and the images from the data files beside it ("{base}" in them becomes
 * this server's address), encrypts TV stream URLs the way StreamSources decodes them, registers
 * devices, echoes push tokens, records payment reports and answers subscriptions from its own
 * records: a device has no active subscription unless a test sets one.
 */
package backend;

import com.caldedex.app.AdConfig;
import com.caldedex.app.crypto.StringCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementBackend implements HttpHandler {

	private final File dataDir;
	private final Map<String, String> documents = new HashMap<String, String>();
	private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> subscriptions = new HashMap<String, JSONObject>();
	private final Map<String, String> paymentVerdicts = new HashMap<String, String>();
	private final List<JSONObject> tokens = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> payments = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private String baseUrl;
	private int nextDeviceId = 1001;

	/** dataDir holds config.json, radio.json, news.json, tv.json, payment_options.json and images/. */
	public ReplacementBackend(File dataDir) {
		this.dataDir = dataDir;
	}

	public ReplacementBackend() {
		this(new File("stubs/backend/data"));
	}

	/** Starts on a free loopback port and returns the base URL. */
	public synchronized String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		return baseUrl;
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** Replaces a data document (config, radio, news, tv, payment_options) with the given JSON. */
	public synchronized void setDocument(String name, String json) {
		documents.put(name, json);
	}

	public synchronized void setSubscription(String uuid, String status, String expiringDate) throws JSONException {
		subscriptions.put(uuid, new JSONObject().put("status", status).put("expiring_date", expiringDate));
	}

	/** The answer to a later report of this payment id, e.g. "ok" or "max_dev_reached". */
	public synchronized void setPaymentVerdict(String paymentId, String verdict) {
		paymentVerdicts.put(paymentId, verdict);
	}

	public synchronized void blockDevice(String uuid) throws JSONException {
		device(uuid).put("status", "Blocked");
	}

	public List<JSONObject> getTokens() {
		return new ArrayList<JSONObject>(tokens);
	}

	public List<JSONObject> getPayments() {
		return new ArrayList<JSONObject>(payments);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		int status = 200;
		byte[] body;
		String type = "application/json";

		try {
			String method = exchange.getRequestMethod();
			JSONObject in = "POST".equals(method) ? new JSONObject(new String(read(exchange.getRequestBody()), "UTF-8")) : null;

			if (path.startsWith("/images/")) {
				File file = new File(new File(dataDir, "images"), new File(path).getName());
				if (!file.isFile()) throw new IllegalArgumentException("no image " + path);
				body = Files.readAllBytes(file.toPath());
				type = "image/png";
			} else if (path.equals("/api/config") || path.equals("/api/radio") || path.equals("/api/news")) {
				body = utf8(document(path.substring(5)));
			} else if (path.equals("/api/tv/channels")) {
				body = utf8(channels(Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("limit"))).toString());
			} else if (path.equals("/api/device") && in != null) {
				body = utf8(register(in).toString());
			} else if (path.equals("/api/device/token") && in != null) {
				tokens.add(in);
				body = utf8(new JSONObject().put("result", new JSONObject().put("token", in.optString("token")).put("token_id", in.optString("token_id"))).toString());
			} else if (path.equals("/api/subscription")) {
				body = utf8(subscription(query.get("uuid")).toString());
			} else if (path.equals("/api/subscription/payment") && in != null) {
				body = utf8(new JSONObject().put("status", payment(in)).toString());
			} else {
				status = 404;
				body = utf8("{\"error\":\"not found\"}");
			}
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = utf8("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
		}

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String document(String name) throws IOException {
		String json = documents.get(name);
		if (json == null) json = new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()), "UTF-8");
		return json.replace("{base}", baseUrl);
	}

	private JSONObject channels(int offset, int limit) throws IOException, JSONException {
		JSONArray all = new JSONObject(document("tv")).getJSONArray("channels");
		JSONArray page = new JSONArray();
		for (int i = offset; i < all.length() && i < offset + limit; i++) {
			JSONObject channel = all.getJSONObject(i).getJSONObject("channel");
			JSONArray streams = channel.optJSONArray("streams");
			for (int s = 0; streams != null && s < streams.length(); s++) {
				JSONObject stream = streams.getJSONObject(s);
				for (String key : toList(stream.names())) {
					JSONArray entries = stream.optJSONArray(key);
					if (entries == null) entries = new JSONArray().put(stream.getJSONObject(key));
					for (int e = 0; e < entries.length(); e++) {
						JSONObject entry = entries.getJSONObject(e);
						entry.put("url", StringCipher.encrypt(entry.getString("url"), AdConfig.accessCode));
					}
				}
			}
			page.put(new JSONObject().put("channel", channel));
		}
		return new JSONObject().put("channels", page);
	}

	private synchronized JSONObject register(JSONObject in) throws JSONException {
		String uuid = in.optString("uuid");
		if (uuid.isEmpty() || uuid.equals("null")) {
			JSONObject pending = new JSONObject().put("status", "pending");
			if (!"complete".equals(in.optString("action"))) pending.put("action", "GENERATE_UUID");
			return new JSONObject().put("device", pending);
		}
		return new JSONObject().put("device", new JSONObject(device(uuid).toString()));
	}

	private JSONObject device(String uuid) throws JSONException {
		JSONObject device = devices.get(uuid);
		if (device == null) {
			int id = nextDeviceId++;
			byte[] key = new byte[16];
			random.nextBytes(key);
			StringBuilder hex = new StringBuilder();
			for (byte b : key) hex.append(String.format("%02x", b));
			String info = java.util.Base64.getEncoder().encodeToString(new JSONObject().put("public_key", hex.toString()).toString().getBytes());
			device = new JSONObject().put("status", "active").put("xl_id", String.valueOf(id))
					.put("makasa_number", "79" + String.format("%08d", id)).put("info", info);
			devices.put(uuid, device);
		}
		return device;
	}

	private synchronized JSONObject subscription(String uuid) throws IOException, JSONException {
		JSONObject subscription = uuid == null ? null : subscriptions.get(uuid);
		if (subscription == null) subscription = new JSONObject().put("status", "EXPIRED").put("expiring_date", "");
		return new JSONObject().put("subscription", subscription).put("payment_options", new JSONObject(document("payment_options")));
	}

	private synchronized String payment(JSONObject in) {
		payments.add(in);
		String verdict = paymentVerdicts.get(in.optString("payment_id"));
		return verdict == null ? "not_verified" : verdict;
	}

	private static List<String> toList(JSONArray names) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; names != null && i < names.length(); i++) list.add(names.getString(i));
		return list;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static byte[] utf8(String text) throws IOException {
		return text.getBytes("UTF-8");
	}
}
