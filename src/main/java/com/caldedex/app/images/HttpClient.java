package com.caldedex.app.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caldedex.app.cache.ImageFileCache;
import com.caldedex.app.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images. One instance serves every thread: the URL set by setUrl belongs to the
 * calling thread, so ImageLoader's pool threads do not see each other's URLs. A downloaded image
 * is kept in the ImageFileCache file the loaders read first.
 */
public class HttpClient {

	private static final int TIMEOUT_MS = 15000;
	private static HttpClient instance;
	private final ThreadLocal<String> url = new ThreadLocal<String>();

	public static synchronized HttpClient getInstance() {
		if(instance == null) {
			instance = new HttpClient();
		}

		return instance;
	}

	public void setUrl(String url) throws IOException {
		if(url == null || url.isEmpty()) {
			throw new IOException("no url");
		}

		this.url.set(url);
	}

	/**
	 * Returns null when the reply is not an image.
	 */
	public Bitmap fetchBitmap() throws IOException {
		String address = url.get();

		if(address == null) {
			throw new IOException("no url set");
		}

		byte[] data = download(address);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		ImageFileCache fileCache = ImageFileCache.getInstance();
		File file = fileCache != null ? fileCache.getFile(address, true) : null;

		if(bitmap != null && file != null) {
			FileUtils.writeBytes(data, file);
		}

		return bitmap;
	}

	private static byte[] download(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);

		try {
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
			}

			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;

			while((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

			input.close();
			return output.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
