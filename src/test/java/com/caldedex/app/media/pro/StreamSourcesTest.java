/*
 * Checks how StreamSources reads stream JSON: the order it takes the keys in, which entries it
 * drops, and that TV URLs are decrypted with AdConfig.accessCode while the other categories pass
 * them through.
 */
package com.caldedex.app.media.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caldedex.app.AdConfig;
import com.caldedex.app.crypto.StringCipher;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import com.caldedex.app.HostTest;

import org.junit.Test;

public class StreamSourcesTest extends HostTest {

	@Test
	public void readsTheKeysInTheirFixedOrderAndSkipsEmptyUrls() throws Exception {
		// HLS lists a valid entry, one with an empty url and a null; AAC is a single object rather
		// than an array.
		JSONObject streams = new JSONObject("{\"HLS\":[{\"url\":\"http://h/a.m3u8\",\"content_type\":\"application/x-mpegURL\"},"
				+ "{\"url\":\"\",\"content_type\":\"x\"},null],\"AAC\":{\"url\":\"http://h/b.aac\",\"content_type\":\"audio/aac\"}}");

		StreamSources sources = new StreamSources(new JSONArray().put(streams));

		// AAC comes out before HLS despite the JSON order, the empty and null entries are dropped,
		// and the content types stay parallel to the URLs.
		assertEquals(Arrays.asList("http://h/b.aac", "http://h/a.m3u8"), sources.getUrls());
		assertEquals(Arrays.asList("audio/aac", "application/x-mpegURL"), sources.getContentTypes());
		assertEquals(Arrays.asList("http://h/b.aac", "http://h/a.m3u8"), new StreamSources(streams.toString(), MediaCategory.RADIO).getUrls());
	}

	@Test
	public void decryptsTvUrlsOnlyAndNeedsACategory() throws Exception {
		String secret = StringCipher.encrypt("http://h/tv.m3u8", AdConfig.accessCode).trim();
		// The leading plain string in the HLS array is skipped, which leaves only the encrypted
		// entry.
		JSONArray tv = new JSONArray().put(new JSONObject().put("HLS", new JSONArray().put("x").put(new JSONObject().put("url", secret))));

		assertEquals(Arrays.asList("http://h/tv.m3u8"), new StreamSources(tv, MediaCategory.TV).getUrls());
		assertEquals(Arrays.asList(secret), new StreamSources(tv, MediaCategory.RADIO).getUrls());
		// With no category, no URL is read at all.
		assertTrue(new StreamSources(tv, null).getUrls().isEmpty());
		assertEquals(Arrays.asList("audio/mpeg"), new StreamSources("http://h/plain.mp3").getContentTypes());
	}
}
