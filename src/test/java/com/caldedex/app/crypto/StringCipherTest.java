/*
 * Checks StringCipher against a fixed ciphertext made by the server, a round trip with another
 * key, and its null results for bad input.
 */
package com.caldedex.app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.caldedex.app.HostTest;

import org.junit.Test;

public class StringCipherTest extends HostTest {

	@Test
	public void decryptsWhatTheServerEncrypts() {
		String url = "http://127.0.0.1:8080/tv/ch1.m3u8";
		assertEquals(url, StringCipher.decrypt("MTshImVubHJ3ZH1vbX9qdGN3ZWpvbjc1ajA7bm0idzBh", "YOUR_ACCESS_CODE"));
		String encrypted = StringCipher.encrypt(url, "key");
		assertNotEquals(url, encrypted);
		assertEquals(url, StringCipher.decrypt(encrypted, "key"));
	}

	/**
	 * A null text, a null or empty key, and text with characters outside the base64 alphabet all
	 * give null instead of an exception.
	 */
	@Test
	public void badInputGivesNull() {
		assertNull(StringCipher.decrypt(null, "key"));
		assertNull(StringCipher.encrypt("text", null));
		assertNull(StringCipher.encrypt("text", ""));
		assertNull(StringCipher.decrypt("!!not base64!!", "key"));
	}
}
