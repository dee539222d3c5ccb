/*
 * Holds decoded bitmaps in memory under a byte budget, which the constructor sets to a quarter of
 * the VM's maximum heap. currentSize is the running sum of row bytes times height for stored
 * bitmaps, and it is adjusted on every insert, replace and removal. Keys can be hashed into UUID
 * strings the same way ImageFileCache hashes file names. ensureInstance creates the shared
 * instance, and destroy recycles every bitmap and drops it.
 */
package com.caldedex.app.cache;

import android.graphics.Bitmap;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class MemoryBitmapCache {

	private static MemoryBitmapCache instance;
	/**
	 * The third argument, true, selects access order, so each get or put moves an entry to the end
	 * and iteration starts at the least recently used.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	private long currentSize = 0;
	private long maxSize = 1000000;

	private long sizeOf(Bitmap bitmap) {
		if(bitmap == null) {
			return 0;
		}

		// For example, a 100x100 ARGB_8888 bitmap has 400 bytes per row, giving 40000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public MemoryBitmapCache() {
		setMaxSize(Runtime.getRuntime().maxMemory() / 4);	// 25% of the total app memory
	}

	public static MemoryBitmapCache getInstance() {
		return instance;
	}

	private String toHashedKey(final String key) {
		try {
			final long keyHashCode = URLEncoder.encode(key, "UTF-8").hashCode();
			final UUID uuid = UUID.nameUUIDFromBytes(new UUID(keyHashCode, keyHashCode).toString().getBytes());

			return uuid.toString();
		} catch(Exception exception) {
			return null;
		}
	}

	public static MemoryBitmapCache ensureInstance() {
		if(instance == null) {
			instance = new MemoryBitmapCache();
		}

		return instance;
	}

	/**
	 * Removes entries from the least recently used end until the total drops below maxSize.
	 * Example: maxSize 1000 and current 1200, with the eldest entries at 150 and 100 bytes,
	 * removes both and leaves 950. Evicted bitmaps are not recycled.
	 */
	private void evictIfOverLimit() {
		if(currentSize <= maxSize) {
			return;
		}

		Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();

		while(iterator.hasNext()) {
			Map.Entry<String, Bitmap> entry = iterator.next();
			currentSize -= sizeOf(entry.getValue());
			iterator.remove();

			if(currentSize < maxSize) {
				break;
			}
		}

		System.gc();
	}

	public Bitmap get(String key, boolean isHashKey) {
		if(key == null) {
			return null;
		}

		try {
			if(isHashKey) {
				key = toHashedKey(key);

				if(key == null) {
					return null;
				}
			}

			if(cache.containsKey(key) == false) {
				return null;
			}

			// On this access-ordered map, get also marks the key as most recently used.
			return cache.get(key);
		} catch(NullPointerException ignore) {
			return null;
		}
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void put(Bitmap bitmap, String key, boolean isHashKey) {
		if(bitmap == null) {
			return;
		}

		if(key == null) {
			return;
		}

		// Any failure, including a null map after destroy, is swallowed, and the bitmap is then
		// not cached.
		try {
			if(isHashKey) {
				key = toHashedKey(key);

				if(key == null) {
					return;
				}
			}

			// When a key is replaced, the old bitmap's size is subtracted so it is not counted
			// twice.
			if(cache.containsKey(key)) {
				currentSize -= sizeOf(cache.get(key));
			}

			cache.put(key, bitmap);
			currentSize += sizeOf(bitmap);
			evictIfOverLimit();
		} catch (Throwable throwable) { }
	}

	public void clear() {
		if(cache != null) {
			Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
			Bitmap bitmap;

			while(iterator.hasNext()) {
				bitmap = iterator.next().getValue();

				// Recycling frees pixel memory, so callers still holding these bitmaps must not
				// draw them afterwards.
				if(bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}

				iterator.remove();
			}

			cache.clear();
			currentSize = 0;
		}
	}

	public void destroy() {
		clear();
		cache = null;
		instance = null;
	}

}
