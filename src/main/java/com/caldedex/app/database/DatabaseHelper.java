/*
 * Creates the single device table, where _id is the integer primary key and the device id, UUID
 * and virtual number are each unique. An upgrade only reruns the IF NOT EXISTS create, so existing
 * rows and columns are left untouched.
 */
package com.caldedex.app.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory, int version, DatabaseErrorHandler handler) {
		super(context, databaseName, cursorFactory, version, handler);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS device (_id INTEGER PRIMARY KEY UNIQUE, DeviceID INT(11) NOT NULL UNIQUE, DeviceUUID CHAR(36) NOT NULL UNIQUE, VirtualPhoneNumber CHAR(42) NOT NULL UNIQUE);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// An SQLException from the create is swallowed, so it does not abort opening the database.
		if(newVersion > oldVersion) {
			try {
				onCreate(database);
			} catch (SQLException ignore) { }
		}
	}

}
