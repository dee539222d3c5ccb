/* Stand-in for the Google Cast SDK's MediaMetadata: typed key/value metadata and images of an item. */
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {

	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_TV_SHOW = 2;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 3;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
	public static final String KEY_ALBUM_TITLE = "com.google.android.gms.cast.metadata.ALBUM_TITLE";
	public static final String KEY_ALBUM_ARTIST = "com.google.android.gms.cast.metadata.ALBUM_ARTIST";
	public static final String KEY_TRACK_NUMBER = "com.google.android.gms.cast.metadata.TRACK_NUMBER";

	private final int mediaType;
	private final Bundle values = new Bundle();
	private final List<WebImage> images = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getMediaType() {
		return mediaType;
	}

	/**
	 * Any key takes any value type in this stub, unlike the Cast SDK, which throws
	 * IllegalArgumentException when a predefined key such as KEY_TITLE gets the wrong type.
	 */
	public void putString(String key, String value) {
		values.putString(key, value);
	}

	public void putInt(String key, int value) {
		values.putInt(key, value);
	}

	/** A value stored under the key with another type reads as its text. */
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public void addImage(WebImage image) {
		images.add(image);
	}

	public List<WebImage> getImages() {
		return images;
	}

	public boolean hasImages() {
		return !images.isEmpty();
	}
}
