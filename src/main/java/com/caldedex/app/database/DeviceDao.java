/*
 * Reads and writes device rows through an already opened database handle and returns the newest
 * row as JSON.
 */
package com.caldedex.app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Data access object wrapper for the "device" table
 */
public class DeviceDao {

	private SQLiteDatabase database;

	public DeviceDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Returns -1 for any empty argument or no database, otherwise the insert's row id, which is
	 * also -1 on failure. A null argument throws NullPointerException, and a non-numeric deviceId
	 * throws NumberFormatException.
	 */
	public Long insertDevice(String deviceId, String deviceUUID, String phoneNumber) {
		if(deviceId.isEmpty() || deviceUUID.isEmpty() || phoneNumber.isEmpty() || database == null) return -1L;
		long id;

		ContentValues cv = new ContentValues();
		cv.put("DeviceID", Integer.valueOf(deviceId));
		cv.put("DeviceUUID", deviceUUID);
		cv.put("VirtualPhoneNumber", phoneNumber);

		// CONFLICT_REPLACE deletes any row sharing a unique DeviceID, UUID or number before
		// inserting this one.
		id = database.insertWithOnConflict("device", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		return id;
	}

	/**
	 * Returns null when the database is closed, the table is empty or the query throws; a JSON
	 * failure leaves a partly filled object.
	 */
	public JSONObject queryLatestDevice() {
		JSONObject jsonDevice = null;

		try {
			if (database != null && database.isOpen()) {
				// Columns are read by position, 1 to 3, matching the create order in
				// DatabaseHelper, so reordering that schema breaks these reads.
				Cursor cursor = database.rawQuery("SELECT * FROM device ORDER BY _id DESC LIMIT 0,1", null);

				if (cursor != null && cursor.getCount() > 0) {
					jsonDevice = new JSONObject();

					if (cursor.moveToFirst()) {
						try {
							jsonDevice.put("DeviceID", cursor.getInt(1));
							jsonDevice.put("DeviceUUID", cursor.getString(2));
							jsonDevice.put("VirtualPhoneNumber", cursor.getString(3));
						} catch (Exception ignore) { }
					}

					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
			}
		} catch(Exception ignore) { }
		
		return jsonDevice;
	}
	
}
