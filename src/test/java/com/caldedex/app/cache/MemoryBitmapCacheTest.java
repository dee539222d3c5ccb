/*
 * Checks MemoryBitmapCache's size-bounded eviction on a private instance, then clearing and
 * tearing down the shared instance.
 */
package com.caldedex.app.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.caldedex.app.HostTest;

import org.junit.Test;

public class MemoryBitmapCacheTest extends HostTest {

	/**
	 * A 10×10 ARGB_8888 bitmap takes 4 bytes per pixel, so 400 bytes, the unit the limit below is
	 * built from.
	 */
	private static Bitmap bitmap() {
		return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void keepsToItsByteLimitEvictingTheLeastRecentlyUsed() {
		MemoryBitmapCache cache = new MemoryBitmapCache();
		// 801 bytes fits two 400-byte bitmaps (800) but not three (1200).
		cache.setMaxSize(2 * 400 + 1);
		Bitmap first = bitmap(), second = bitmap(), third = bitmap();
		cache.put(first, "http://host/1.png", true);
		cache.put(second, "http://host/2.png", true);
		// Reading the first entry makes it the most recently used, which leaves the second as the
		// oldest.
		assertSame(first, cache.get("http://host/1.png", true));

		cache.put(third, "http://host/3.png", true);

		assertNull(cache.get("http://host/2.png", true));
		assertSame(first, cache.get("http://host/1.png", true));
		assertSame(third, cache.get("http://host/3.png", true));
	}

	@Test
	public void clearRecyclesTheKeptBitmaps() {
		MemoryBitmapCache cache = MemoryBitmapCache.ensureInstance();
		Bitmap kept = bitmap();
		cache.put(kept, "plain-key", false);
		assertNotNull(cache.get("plain-key", false));

		cache.clear();

		assertNull(cache.get("plain-key", false));
		assertTrue(kept.isRecycled());
		cache.destroy();
		assertNull(MemoryBitmapCache.getInstance());
	}
}
