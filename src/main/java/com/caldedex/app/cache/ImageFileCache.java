/*
 * Keeps one shared on-disk directory for cached images and maps keys to files in it. initialize
 * must run with a context before getInstance returns anything but null. The constructor picks a
 * folder on external storage when it is mounted, else the app's cache directory, and prunes old
 * files from a folder that already exists. getFile can turn any key into a UUID-form name that is
 * a valid file name. After release, getFile returns null until initialize runs again.
 */
package com.caldedex.app.cache;

import android.content.Context;
import android.os.Environment;

import com.caldedex.app.GApplication;
import com.caldedex.app.util.TimeUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.UUID;

public class ImageFileCache {

	private GApplication app;
	private File cacheDir;
	private static ImageFileCache instance;

	private ImageFileCache(Context context) {
		// initialize passes the application context, which must be a GApplication or this cast
		// throws.
		this.app = (GApplication) context;

		this.setCacheDirectory("cache_images");
	}

	public static ImageFileCache getInstance() {
		return instance;
	}

	public static ImageFileCache initialize(Context context) {
		if(instance == null) {
			instance = new ImageFileCache(context.getApplicationContext());
		}

		return instance;
	}

	/**
	 * URL-encodes the key, takes its 32-bit String hash, builds a UUID with that value in both
	 * halves, then name-hashes that UUID's text. Keys with equal String hashes therefore share a
	 * file name. Returns null only if encoding throws.
	 */
	private String toHashedName(final String key) {
		try {
			final long keyHashCode = URLEncoder.encode(key, "UTF-8").hashCode();
			final UUID uuid = UUID.nameUUIDFromBytes(new UUID(keyHashCode, keyHashCode).toString().getBytes());

			return uuid.toString();
		} catch(Exception exception) {
			return null;
		}
	}

	public File getFile(String name, boolean isHashKey) {
		if(cacheDir == null) {
			return null;
		}

		if(cacheDir.exists() == false) {
			return null;
		}

		if(isHashKey) {
			name = toHashedName(name);
		}

		// The returned File may not exist yet; callers check before reading.
		return name == null ? null : new File(cacheDir, name);
	}

	public void setCacheDirectory(String cacheDirectoryName) {
		// If storage is not mounted and app is null, cacheDir keeps its previous value.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "Gweb/" + cacheDirectoryName);
		} else if(app != null) {
			cacheDir = app.getCacheDir();
		}

		if(cacheDir != null) {
			if(cacheDir.exists() == false) { // create the directory if doesn't exists
				cacheDir.mkdirs();
			} else { // else delete all files that has long been saved
				deleteExpiredFiles();
			}
		}
	}

	public void deleteExpiredFiles() {
		if(cacheDir == null) { return; }
		File[] cacheFileNames = cacheDir.listFiles();
		if(cacheFileNames == null) { return; }

		long timeNow = System.currentTimeMillis();
		long daysDiff;

		for (File cacheFile : cacheFileNames) {
			// lastModified gives 0 for a file it cannot read, so the age is huge and the file is
			// deleted.
			daysDiff = TimeUtils.millisToDays(timeNow - cacheFile.lastModified()); // check if this file was last modified over n days ago

			// Files are removed only when strictly more than 15 days old, as counted by
			// TimeUtils.millisToDays.
			if(daysDiff > 15) {
				cacheFile.delete(); // delete the file
			}
		}
	}

	public void release() {
		app = null;
		cacheDir = null;

		instance = null;
	}

	public void clearAll() {
		if(cacheDir == null) { return; }
		File[] cacheFileNames = cacheDir.listFiles();
		if(cacheFileNames == null) { return; }

		for (File cacheFile : cacheFileNames) {
			// Delete results are ignored, and a non-empty subdirectory is not removed.
			cacheFile.delete();
		}
	}

}
