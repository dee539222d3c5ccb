/*
 * One process-wide manager over the helper for gweb.db at schema version 1. The first getInstance
 * call fixes the context and error handler, and later calls ignore their arguments. Because each
 * open closes the previous handle, a caller must not keep using an older SQLiteDatabase after
 * anyone opens again.
 */
package com.caldedex.app.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite database manager holding a single open database;
 * opening a database closes the one opened before
 */
public class DatabaseManager {

	private static DatabaseManager instance = null;
	private DatabaseHelper helper = null;
	private SQLiteDatabase database = null;

	private DatabaseManager(Context context, DatabaseErrorHandler handler) {
		helper = new DatabaseHelper(context, "gweb.db", null, 1, handler);
	}

	public static DatabaseManager getInstance(Context context, DatabaseErrorHandler handler) {
		if(instance == null) {
			instance = new DatabaseManager(context.getApplicationContext(), handler);
		}

		return instance;
	}

	public SQLiteDatabase openReadable() {
		// Closing first means this manager holds at most one handle, readable or writable.
		close();

		if(helper != null) {
			database = helper.getReadableDatabase();
		}

		return database;
	}

	public SQLiteDatabase openWritable() {
		close();

		if(helper != null) {
			database = helper.getWritableDatabase();
		}

		return database;
	}

	public void close() {
		if(database != null) {
			database.close();
			database = null;
		}
	}

}
